/*
 * Scans an int array once for its largest or smallest element; an empty array returns the starting
 * value, Integer.MIN_VALUE or Integer.MAX_VALUE.
 */
package ufpa.math;

/**
 * Extremes of integer vectors.
 */
public class MatrixOld {

	public static int getMaximumValueOfVector(int[] x) {
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < x.length; i++)
			max = Math.max(max, x[i]);
		return max;
	}

	public static int getMinimumValueOfVector(int[] x) {
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < x.length; i++)
			min = Math.min(min, x[i]);
		return min;
	}
}
