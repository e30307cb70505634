/*
 * Compares float vectors and matrices element by element within a relative tolerance, and stops
 * the run through End.throwError when a value leaves a closed interval.
 */
package ufpa.asr.util;

/**
 * Comparisons within a small tolerance, and range checks that end the run on failure.
 */
public class CheckValues {

	private static final double m_dTOLERANCE = 1E-4;

	private static boolean areValuesEqual(float a, float b) {
		// The tolerance is absolute below magnitude 1 and relative above it: 100000 vs 100009
		// passes (limit 10.0009), 100000 vs 100011 fails.
		return Math.abs(a - b) <= m_dTOLERANCE * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
	}

	public static boolean areVectorsEqual(float[] a, float[] b) {
		// A null or a length mismatch falls back to a reference test, so two nulls are equal and
		// any other such pair is not.
		if (a == null || b == null || a.length != b.length)
			return a == b;
		for (int i = 0; i < a.length; i++) {
			if (!areValuesEqual(a[i], b[i]))
				return false;
		}
		return true;
	}

	public static boolean areMatricesEqual(float[][] a, float[][] b) {
		if (a == null || b == null || a.length != b.length)
			return a == b;
		for (int i = 0; i < a.length; i++) {
			if (!areVectorsEqual(a[i], b[i]))
				return false;
		}
		return true;
	}

	public static void checkIntervalAndExitOnError(double value, double min, double max, String name) {
		if (value < min || value > max)
			End.throwError(name + " = " + value + " is outside the interval [" + min + ", " + max + "].");
	}
}
