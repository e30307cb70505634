/*
 * Checks DSP's static helpers against small inputs whose results are worked out by hand, plus a
 * wavelet file read and an endpoint trim on synthetic data.
 */
package ufpa.dsp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DSPTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstDifferenceStartsFromThePreviousBlocksSample() {
		// The previous block's last sample is 1, so the results are 3-1=2, 5-3=2 and 4-5=-1.
		assertArrayEquals(new float[] { 2, 2, -1 }, DSP.firstDifference(new float[] { 3, 5, 4 }, 1), 0f);
	}

	@Test
	public void scaleVectorMapsTheLargestMagnitudeToTheScaleAndTruncates() {
		// 2000 is the largest magnitude and maps to 32767; 5 gives 81.9, truncated to 81, and 1000
		// gives 16383.5, truncated to 16383.
		assertArrayEquals(new int[] { -32767, 81, 16383 }, DSP.scaleVector(new int[] { -2000, 5, 1000 }, 32767));
	}

	@Test
	public void energiesAndSpectrumAreUnnormalisedSums() {
		// Each square is 2.5e9, more than int can hold, so the sum of 5e9 shows a wider
		// accumulator.
		assertEquals(5e9, DSP.calculateEnergy(new int[] { 50000, 50000 }), 0);
		// (0)^2 + 2^2 + 3^2 = 13, with no division by the length of 3.
		assertEquals(13.0, DSP.MSE(new double[] { 1, 2, 3 }, new double[] { 1, 0, 0 }), 0);
		// For 1, 0, -1, 0 the DFT bins are 0, 2, 0, 2, with no 1/N scaling.
		assertArrayEquals(new double[] { 0, 2, 0, 2 }, DSP.DFTMagnitude(new double[] { 1, 0, -1, 0 }), 1e-9);
	}

	@Test
	public void readWaveletFileLaysOutEachFeaturesCoefficientsLevelByLevel() throws Exception {
		// Two features; level lengths 2, 2, 4 and 8 coefficients in all, so L = 2.
		File data = tmp.newFile(), params = tmp.newFile();
		Files.writeString(data.toPath(), "0.5 1.5\n10 11\n20 21 22 23\n");
		Files.writeString(params.toPath(), "2 2 4 8\n");
		// Each line holds both features' coefficients for one level, first feature first; level
		// count 2 keeps 1+1+2 values per feature, and count 1 keeps 1+1.
		assertArrayEquals(new double[][] { { 0.5, 10, 20, 21 }, { 1.5, 11, 22, 23 } },
				DSP.readWaveletFile(data.getPath(), params.getPath(), 2));
		assertArrayEquals(new double[][] { { 0.5, 10 }, { 1.5, 11 } },
				DSP.readWaveletFile(data.getPath(), params.getPath(), 1));
	}

	@Test
	public void estimateEndPointsKeepsTheLoudFramesAndOneFrameEachSide() {
		// 20 frames of 4 samples, quiet except frames 8 to 11.
		int[] wave = new int[80];
		for (int i = 0; i < wave.length; i++)
			wave[i] = (i / 4 >= 8 && i / 4 < 12 ? 1000 : 1) * (i % 2 == 0 ? 1 : -1);
		int[] trimmed = DSP.estimateEndPoints(wave, 4);
		assertEquals(6 * 4, trimmed.length);
		// Frames 7 through 12 are kept: the four loud frames plus one on each side, giving 24
		// samples.
		assertArrayEquals(java.util.Arrays.copyOfRange(wave, 7 * 4, 13 * 4), trimmed);
	}
}
