/*
 * Checks the Gaussian mixture code against values worked out by hand. The log probability of a
 * frame, under diagonal and full covariances, is compared with explicit density formulas. A
 * mixture must survive a binary stream round trip and a trip through HTK text read by MMFParser.
 * Splitting and discarding Gaussians must leave the expected weights. The minimum duration of
 * transition matrices and the log-zero rules of LogDomainCalculator are checked as well.
 */
package ufpa.asr.hmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cymeria.mmf.sintatica.MMFParser;
import cymeria.mmf.sintatica.StateInfo;
import ufpa.asr.util.ASRError;
import ufpa.math.LogDomainCalculator;

public class MixtureOfGaussianPDFsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two diagonal Gaussians in two dimensions, with the weights w0 and w1 given by the caller.
	 */
	private static MixtureOfGaussianPDFs mixture(float w0, float w1) {
		return new MixtureOfGaussianPDFs(new GaussianPDF[] {
				new DiagonalCovarianceGaussianPDF(new float[] { 0f, 1f }, new float[] { 1f, 4f }),
				new DiagonalCovarianceGaussianPDF(new float[] { 2f, -1f }, new float[] { 0.5f, 0.5f }) },
				new float[] { w0, w1 }, true);
	}

	/**
	 * The product of one-dimensional normal densities is the density of a Gaussian with a diagonal
	 * covariance.
	 */
	private static double density(float[] x, float[] mean, float[] var) {
		double p = 1;
		for (int i = 0; i < x.length; i++)
			p *= Math.exp(-(x[i] - mean[i]) * (x[i] - mean[i]) / (2 * var[i])) / Math.sqrt(2 * Math.PI * var[i]);
		return p;
	}

	@Test
	public void logProbabilityOfAFrameIsTheWeightedSumOfTheGaussianDensities() {
		float[] x = { 0.5f, 0.2f };
		// The mixture density is the weight-scaled sum of its Gaussians; the code under check
		// returns its natural log.
		double expected = 0.7 * density(x, new float[] { 0f, 1f }, new float[] { 1f, 4f })
				+ 0.3 * density(x, new float[] { 2f, -1f }, new float[] { 0.5f, 0.5f });
		assertEquals(Math.log(expected), mixture(0.7f, 0.3f).calculateLogProbability(x), 1e-5);

		// a full covariance [[2, 1], [1, 2]]: inverse [[2, -1], [-1, 2]] / 3, determinant 3
		GaussianPDF full = new GaussianPDF(new float[] { 1f, 0f }, new float[][] { { 2f, 1f }, { 1f, 2f } });
		// The cross term -2·d0·d1 is +0.2 because d0 is negative, so q = (0.5 + 0.2 + 0.08) / 3 =
		// 0.26.
		double q = (2 * 0.25 + 2 * 0.5 * 0.2 + 2 * 0.04) / 3; // d = (-0.5, 0.2)
		// The log density in n = 2 dimensions is -0.5·(n·log 2π + log det + q).
		assertEquals(-0.5 * (2 * Math.log(2 * Math.PI) + Math.log(3) + q), full.calculateLogProbabilityAsDouble(x), 1e-6);
		assertTrue(full.isCovarianceOk());
		// The matrix [[1, 2], [2, 1]] has determinant -3, so it is not positive definite and must
		// be rejected.
		assertTrue(!new GaussianPDF(new float[] { 1f, 0f }, new float[][] { { 1f, 2f }, { 2f, 1f } }).isCovarianceOk());
	}

	@Test
	public void streamRoundTripKeepsDiagonalAndFullGaussians() throws Exception {
		// A one-Gaussian mixture with a full covariance, to cover the second layout in the round
		// trip.
		MixtureOfGaussianPDFs full = new MixtureOfGaussianPDFs(new GaussianPDF(new float[] { 1f, 0f },
				new float[][] { { 2f, 1f }, { 1f, 2f } }));
		for (MixtureOfGaussianPDFs m : new MixtureOfGaussianPDFs[] { mixture(0.7f, 0.3f), full }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			m.writeToStream(new DataOutputStream(bytes));
			GaussianPDF.CovarianceType type = m.getGaussians()[0].getCovarianceType();
			// The reader is handed the dimension 2 and the writer's covariance type along with the
			// bytes.
			MixtureOfGaussianPDFs read = MixtureOfGaussianPDFs.readFromStream(
					new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2, type);
			assertEquals(m, read);
			assertEquals(type, read.getGaussians()[0].getCovarianceType());
		}
	}

	@Test
	public void splitAndDiscardReshapeTheMixtureAndKeepWeightsSummingToOne() {
		MixtureOfGaussianPDFs m = mixture(0.4f, 0.6f);
		// The heavier Gaussian, weight 0.6, keeps index 1 with half its weight, and its copy is
		// appended at index 2 with the other half, so the weights still sum to 1.
		m.splitGaussianWithLargestWeight();
		assertArrayEquals(new float[] { 0.4f, 0.3f, 0.3f }, m.getComponentsWeights(), 1e-6f);
		// means moved by +/- 0.2 standard deviations (sqrt 0.5), variances kept
		float d = 0.2f * (float) Math.sqrt(0.5);
		assertArrayEquals(new float[] { 2f + d, -1f + d }, m.getGaussians()[1].getMean(), 1e-6f);
		assertArrayEquals(new float[] { 2f - d, -1f - d }, m.getGaussians()[2].getMean(), 1e-6f);
		assertArrayEquals(new float[] { 0.5f, 0.5f }, m.getGaussians()[2].getVariances(), 0f);

		// With a second weight of 0.000005, that Gaussian counts as negligible.
		MixtureOfGaussianPDFs small = mixture(0.999995f, 0.000005f);
		try {
			small.discardGaussianWithVerySmallWeights();
			fail();
		} catch (ASRError e) {
			// The discard reports ASRError number 1, yet the state checked below shows the removal
			// and renormalization happen before the throw.
			assertEquals(1, e.m_nerrorNumber);
		}
		assertEquals(1, small.getNumberOfGaussians());
		assertArrayEquals(new float[] { 1f }, small.getComponentsWeights(), 1e-6f);
	}

	@Test
	public void textAsInHtkIsReadBackByTheParser() throws Exception {
		MixtureOfGaussianPDFs m = mixture(0.7f, 0.3f);
		File f = tmp.newFile();
		// The mixture's text becomes the body of state macro ~s "s", and an HMM using it completes
		// a file the parser accepts.
		Files.writeString(f.toPath(), "~o <VECSIZE> 2 <MFCC_E> <DIAGC>\n~s \"s\"\n" + m.toStringAsInHTK() + "\n~h \"h\""
				+ " <BEGINHMM> <NUMSTATES> 3 <STATE> 2 ~s \"s\" <TRANSP> 3 0.0 1.0 0.0 0.0 0.5 0.5 0.0 0.0 0.0 <ENDHMM>\n");
		MMFParser parser = new MMFParser(f.getPath());
		parser.parseTokens();
		StateInfo state = parser.sharedStates.get(0);
		assertArrayEquals(new float[] { 0.7f, 0.3f }, state.getWeigths(), 1e-6f);
		for (int k = 0; k < 2; k++) {
			assertArrayEquals(m.getGaussians()[k].getMean(), state.getMixtureComponents()[k].getMean(), 0f);
			assertArrayEquals(m.getGaussians()[k].getVariances(), state.getMixtureComponents()[k].getVariance(), 0f);
		}
	}

	@Test
	public void minimumDurationCountsTheEmittingStatesOnTheShortestPath() {
		// Five states mean three emitting ones, and the expected 3 is one frame for each.
		TransitionMatrix linear = new TransitionMatrix(5);
		linear.setMinimumDuration();
		assertEquals(3, linear.getMinimumDuration());

		// state 1 may skip to state 3, and the entry may go straight to the exit (a tee model)
		TransitionMatrix skip = new TransitionMatrix(new float[][] { { 0f, 0.9f, 0f, 0f, 0.1f },
				{ 0f, 0.5f, 0.3f, 0.2f, 0f }, { 0f, 0f, 0.5f, 0.5f, 0f }, { 0f, 0f, 0f, 0.5f, 0.5f },
				{ 0f, 0f, 0f, 0f, 1f } });
		// The 0.1 entry-to-exit transition allows passing through without emitting, giving 0.
		skip.setMinimumDuration();
		assertEquals(0, skip.getMinimumDuration());
	}

	@Test
	public void logDomainArithmeticTreatsLogZeroAsZero() {
		// Adding in the log domain: log 0.1 + log 0.2 combine to log 0.3.
		assertEquals(Math.log(0.3), LogDomainCalculator.add(Math.log(0.1), Math.log(0.2)), 1e-12);
		assertEquals(-1E10, LogDomainCalculator.calculateLog(0.0), 0);
		assertEquals(0.0, LogDomainCalculator.calculateExp(-6E09), 0);
		assertEquals(-2.0, LogDomainCalculator.add(-2.0, -1E10), 0);
		// -7E09 lies below the -5E09 threshold, so both inputs count as zero and the result is log
		// zero itself, -1E10, not -7E09.
		assertEquals(-1E10, LogDomainCalculator.add(-1E10, -7E09), 0);
		// far apart values keep the larger one, without overflow
		assertEquals(1000.0, LogDomainCalculator.add(1000.0, -1000.0), 1e-12);
	}
}
