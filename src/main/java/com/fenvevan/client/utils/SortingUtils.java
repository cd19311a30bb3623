/*
 * Sorts Vectors and Object arrays with a recursive quicksort, ordering elements by a supplied
 * Comparer or by DefaultComparer.
 */
package com.fenvevan.client.utils;

import java.util.Vector;

/**
 * Sorting helpers for vectors and object arrays.
 */
public class SortingUtils {
    /**
     * Every element must be Comparable, or the cast throws ClassCastException.
     */
    protected static class DefaultComparer implements Comparer {
        public int compare(Object o1, Object o2) {
            return ((Comparable) o1).compareTo(o2);
        }
    };

    /**
     * Sorts ar[left..right] ascending, not stably. The middle element is the pivot and its slot
     * becomes a hole. Each element the pivot compares greater than is moved into the hole, and the
     * hole advances one place. Afterwards left..j-1 hold smaller elements and j+1..right hold the
     * rest. For {3,1,2} the pivot 1 moves nothing, so j stays 0. The right part {3,2} is then
     * sorted, and 1 drops into slot 0.
     */
    private static void quickSort(Comparer comparer, Object ar[], int left, int right) {
        int middle = ((right - left) >> 1) + left;
        Object pivot = ar[middle];

        // The slot at 'j' is the hole that the pivot finally fills
        ar[middle] = ar[left];
        int j = left;

        for (int i = left + 1; i <= right; i++) {
            if (comparer.compare(pivot, ar[i]) > 0) {
                ar[j] = ar[i];
                j++;
                ar[i] = ar[j];
            }
        }

        // A range of one element is already sorted, so recursion runs only for two or more; the
        // pivot is written afterwards because neither call touches slot j.
        if (j - left > 1) quickSort(comparer, ar, left, j - 1);
        if (right - j > 1) quickSort(comparer, ar, j + 1, right);

        ar[j] = pivot;
    }

    public static void sort( Comparer comparer, Vector vector ) {
        if ( vector != null ) {
            int count = vector.size();
            if ( count <= 1 ) {
                return;
            }

            Object[] ar = new Object[count];

            // Sorting a copy and refilling the same Vector keeps the caller's reference pointing
            // at the sorted contents.
            vector.copyInto( ar );
            quickSort( comparer, ar, 0, count - 1 );
            vector.removeAllElements();

            for ( int index = 0; index < count; index++ ) {
                vector.addElement(ar[index]);
            }
        }
    }

    public static void sort( Comparer comparer, Object[] ar ) {
        if ( ar != null ) {
            int count = ar.length;
            if ( count <= 1 ) {
                return;
            }
            quickSort( comparer, ar, 0, count - 1 );
        }
    }

    public static void sort(Vector vector) {
        sort( new DefaultComparer(), vector );
    }

    public static void sort(Object[] ar) {
        sort( new DefaultComparer(), ar );
    }
}
