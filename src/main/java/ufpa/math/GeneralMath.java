package ufpa.math;

/**
 * Vector helpers.
 */
public class GeneralMath {

	public static float calculateEuclidianDistance(float[] a, float[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return (float) Math.sqrt(sum);
	}

	/** A new vector holding 1/x of each element. */
	public static float[] invertVector(float[] x) {
		float[] out = new float[x.length];
		for (int i = 0; i < x.length; i++)
			out[i] = 1.0f / x[i];
		return out;
	}
}
