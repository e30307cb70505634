package ufpa.math;

/**
 * Matrix helpers.
 */
public class Matrix {

	/**
	 * Fills the full symmetric matrix from its lower triangle, whose row j holds j+1 values.
	 */
	public static void Tri2DMat(double[][] lowerTriangle, double[][] full) {
		for (int j = 0; j < lowerTriangle.length; j++) {
			for (int k = 0; k <= j; k++) {
				full[j][k] = lowerTriangle[j][k];
				full[k][j] = lowerTriangle[j][k];
			}
		}
	}
}
