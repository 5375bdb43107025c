package arrays;

public final class ArrayRangeCheck {

    private ArrayRangeCheck() {
    }

    public static void checkEnd(int end, int size) {
        if (end > size) {
            throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + size + ").");
        }
    }
}
