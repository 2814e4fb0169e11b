/*
 * Grid of ints with point and region access by width.
 */
package app.storage;

public interface IntMatrix {
    int getValue(int x, int y, int width);

    void setValue(int index, int value);

    int[] getValues();

    void fill(int x, int y, int width, int value);
}
