/*
 * Runs the adaptation programs from start to end on data made by AdaptationData, where every frame
 * is drawn from a model mean moved by SHIFT. MainAdapter is driven through its command line, and
 * the transform file and adapted MMF it writes are read back. The checks require that the known
 * shift is recovered and that -s overwrites the input models. A class below the minimum occupation
 * must stay unadapted, and a wildcard class must match the global one. Writing an MMF must keep
 * its tied states and matrices. Configuration parsing, a bad transcription and a too-short
 * utterance are covered too.
 */
package ufpa.asr.hmm.adaptation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.HTKInterfacer;
import ufpa.asr.util.MMFReader;

public class MainAdapterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every generated frame has this vector added to its mean, so a mean transform should come out
	 * as roughly the identity matrix plus this bias.
	 */
	private static final float[] SHIFT = { 1.0f, -0.5f, 0.3f };

	/** The numbers on the lines after the first line starting with tag. */
	private static double[] numbersAfter(String text, String tag, int count) {
		// Finds the first occurrence of tag, skips to the end of its line, splits the rest on
		// whitespace and parses the first count tokens; fewer tokens make it throw.
		String[] tokens = text.substring(text.indexOf("\n", text.indexOf(tag)) + 1).trim().split("\\s+");
		double[] values = new double[count];
		for (int i = 0; i < count; i++)
			values[i] = Double.parseDouble(tokens[i]);
		return values;
	}

	@Test
	public void globalMeanTransformRecoversKnownShift() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 4, 3, false);
		String mmf = data.writeMmf().getPath(), list = data.writeHmmList().getPath();
		File[] lists = data.writeUtterances(12, SHIFT);
		String xform = tmp.getRoot() + "/xform", adapted = tmp.getRoot() + "/adapted.mmf";

		// Each option is followed by the file made for it: models, HMM list, pattern list,
		// transcription list, then the transform and adapted MMF to write.
		MainAdapter.main(new String[] { "-H", mmf, "-L", list, "-P", lists[0].getPath(), "-T", lists[1].getPath(),
				"-X", xform, "-A", adapted });

		String text = new String(Files.readAllBytes(new File(xform).toPath()));
		// Without a class file, one transform is estimated for a single global class.
		assertTrue(text.contains("<LINXFORM> 1") && text.contains("<CLASSXFORM> 1 1"));
		double[] bias = numbersAfter(text, "<BIAS>", 3);
		// The nine values after <XFORM> are read as a 3x3 matrix in row order, index 3·i + j.
		double[] w = numbersAfter(text, "<XFORM>", 9);
		for (int i = 0; i < 3; i++) {
			assertEquals(SHIFT[i], bias[i], 0.1);
			for (int j = 0; j < 3; j++)
				assertEquals(i == j ? 1 : 0, w[3 * i + j], 0.05);
		}

		SetOfSharedContinuousHMMs before = MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmf, list);
		SetOfSharedContinuousHMMs after = MMFReader.createSetOfSharedContinuousHMMsFromFiles(adapted, list);
		assertEquals(before.m_mixturesOfGaussianPDFs.length, after.m_mixturesOfGaussianPDFs.length);
		// h0's third emitting state and h1's first are ~s "shared", and the adapted MMF must keep
		// them as one mixture.
		assertEquals(after.m_physicalHMMs[0].getMixtureIndexOfGivenState(3), after.m_physicalHMMs[1].getMixtureIndexOfGivenState(1));
		// h0 and h1 share ~t "lr" while h2 and h3 have inline matrices, giving 1 + 2 = 3.
		assertEquals(3, after.m_transitionMatrices.length);
		// Every mean must move by SHIFT, within 0.15 in each dimension.
		for (int m = 0; m < before.m_mixturesOfGaussianPDFs.length; m++)
			for (int k = 0; k < 2; k++)
				for (int i = 0; i < 3; i++)
					assertEquals(before.m_mixturesOfGaussianPDFs[m].getSpecificGaussian(k).getMean()[i] + SHIFT[i],
							after.m_mixturesOfGaussianPDFs[m].getSpecificGaussian(k).getMean()[i], 0.15);
	}

	@Test
	public void overwriteFlagBeforeTheOtherOptionsKeepsThem() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		String mmf = data.writeMmf().getPath(), list = data.writeHmmList().getPath();
		File[] lists = data.writeUtterances(6, SHIFT);
		// The first mean is read before the run, because -s makes the run rewrite this file.
		float mean = MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmf, list).m_mixturesOfGaussianPDFs[0].getSpecificGaussian(0).getMean()[0];
		String xform = tmp.getRoot() + "/xform";

		// -s comes first and no -A is given, so the -H file itself must receive the adapted models
		// while the options after -s still apply.
		MainAdapter.main(new String[] { "-s", "-C", data.write("conf", "VERBOSE: 0\n").getPath(), "-H", mmf, "-L", list,
				"-P", lists[0].getPath(), "-T", lists[1].getPath(), "-X", xform });

		assertTrue(new File(xform).exists());
		// Reading the -H file again shows its mean moved by SHIFT, within 0.3.
		assertEquals(mean + SHIFT[0], MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmf, list)
				.m_mixturesOfGaussianPDFs[0].getSpecificGaussian(0).getMean()[0], 0.3);
	}

	@Test
	public void classWithoutOccupationIsLeftUnadapted() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		String mmf = data.writeMmf().getPath(), list = data.writeHmmList().getPath();
		File[] lists = data.writeUtterances(2, SHIFT);
		String xform = tmp.getRoot() + "/xform", adapted = tmp.getRoot() + "/adapted.mmf";

		// no Gaussian reaches the minimum occupation
		MainAdapter.main(new String[] { "-C", data.write("conf", "MINOCCUPATION: 1E9\n").getPath(), "-H", mmf, "-L", list,
				"-P", lists[0].getPath(), "-T", lists[1].getPath(), "-X", xform, "-A", adapted });

		// No class reached the occupation limit, so no class transform is written and the adapted
		// MMF must equal the input.
		assertFalse(new String(Files.readAllBytes(new File(xform).toPath())).contains("<CLASSXFORM>"));
		assertSameMixtures(mmf, adapted, list);
	}

	/** Both MMFs hold the same mixtures, mean for mean. */
	static void assertSameMixtures(String mmf, String other, String list) {
		// Both files are read with the same HMM list; the loop runs over a's mixtures, so extra
		// mixtures in b are not checked.
		SetOfSharedContinuousHMMs a = MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmf, list);
		SetOfSharedContinuousHMMs b = MMFReader.createSetOfSharedContinuousHMMsFromFiles(other, list);
		for (int m = 0; m < a.m_mixturesOfGaussianPDFs.length; m++)
			assertEquals(a.m_mixturesOfGaussianPDFs[m], b.m_mixturesOfGaussianPDFs[m]);
	}

	@Test
	public void wildcardBaseclassAdaptsASharedStateOnce() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		String mmf = data.writeMmf().getPath(), list = data.writeHmmList().getPath();
		File[] lists = data.writeUtterances(6, SHIFT);
		// The pattern covers every HMM, emitting states 2 to 4 and both mixtures, which is every
		// Gaussian of these models, as the global class is.
		String classes = data.write("classes", "<NUMCLASSES> 1\n<CLASS> 1 {*.state[2-4].mix[1-2]}\n").getPath();
		String global = tmp.getRoot() + "/global.mmf", wildcard = tmp.getRoot() + "/wildcard.mmf";

		// Both runs read the same unchanged input, since neither uses -s, so their outputs can be
		// compared directly.
		MainAdapter.main(new String[] { "-H", mmf, "-L", list, "-P", lists[0].getPath(), "-T", lists[1].getPath(), "-A", global });
		MainAdapter.main(new String[] { "-H", mmf, "-L", list, "-P", lists[0].getPath(), "-T", lists[1].getPath(),
				"-B", classes, "-A", wildcard });

		// the state ~s "shared" of h0 and h1 moves as far as with the global class
		assertSameMixtures(global, wildcard, list);
	}

	@Test
	public void writtenMmfReadsBackToTheSameTiedModels() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 3, 3, false);
		String list = data.writeHmmList().getPath();
		// Three HMMs: h0 and h1 tie a state and a matrix, and h2 has its own.
		SetOfSharedContinuousHMMs set = MMFReader.createSetOfSharedContinuousHMMsFromFiles(data.writeMmf().getPath(), list);
		String written = tmp.getRoot() + "/written.mmf";
		HTKInterfacer.writeSetOfSharedHMMs(set, written, "MFCC_E_D_A_Z", 3);
		SetOfSharedContinuousHMMs read = MMFReader.createSetOfSharedContinuousHMMsFromFiles(written, list);

		// 3 HMMs x 3 states, one shared: 8 mixtures; ~t "lr" shared by h0 and h1: 2 matrices
		assertEquals(8, read.m_mixturesOfGaussianPDFs.length);
		assertEquals(2, read.m_transitionMatrices.length);
		// h0 and h1 must still point at one transition matrix after writing.
		assertEquals(read.m_physicalHMMs[0].getTransitionMatrixIndex(), read.m_physicalHMMs[1].getTransitionMatrixIndex());
		for (int m = 0; m < 8; m++)
			assertEquals(set.m_mixturesOfGaussianPDFs[m], read.m_mixturesOfGaussianPDFs[m]);
		for (int t = 0; t < 2; t++)
			assertEquals(set.m_transitionMatrices[t], read.m_transitionMatrices[t]);
		// h1's first emitting state must keep the macro name "shared" as its label.
		assertEquals("shared", read.m_tableOfMixtures.getFirstLabel(read.m_physicalHMMs[1].getMixtureIndexOfGivenState(1)));
	}

	@Test
	public void configurationReaderTakesKeysInAnyCaseAndRejectsBadValues() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		// Keys are given in mixed case, and a comment line and a blank line are included; the
		// three pruning numbers fill threshold, increment and limit in that order.
		AdaptConfigurations conf = AdaptConfigurations.readAdaptConf(data.write("conf",
				"# comment\n\nadaptationKind: tree\nPruningThreshold: 300 100 900\nUSEBIAS: false\n"
						+ "patterntype: mfcc_0_d_a\nREGTREEFILE: /x/regtree\n").getPath());
		assertEquals(AdaptConfigurations.AdaptationKind.TREE, conf.adaptationKind);
		assertEquals(300f, conf.pruningThreshold, 0);
		assertEquals(100f, conf.pruningIncrement, 0);
		assertEquals(900f, conf.pruningLimit, 0);
		assertFalse(conf.useBias);
		// The value mfcc_0_d_a comes back upper-cased.
		assertEquals("MFCC_0_D_A", conf.patternType.toString());
		assertEquals("/x/regtree", conf.regtreeFile);

		// An unknown kind, two numbers where three are needed, and a key with no value must each
		// throw; fail raises an AssertionError, which is no RuntimeException, so an accepted input
		// escapes the catch and fails the test.
		for (String bad : new String[] { "ADAPTATIONKIND: SIDEWAYS", "PRUNINGTHRESHOLD: 1 2", "VERBOSE" }) {
			try {
				AdaptConfigurations.readAdaptConf(data.write("bad", bad + "\n").getPath());
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test(expected = RuntimeException.class)
	public void transcriptionNamingAnUnknownHmmStopsTheRun() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		File[] lists = data.writeUtterances(1, SHIFT);
		// The transcription written for u0 is replaced with one naming zz, which is not in the HMM
		// list; the transcription list still points at this file.
		data.write("u0.lab", "h0\nzz\n");
		MainAdapter.main(new String[] { "-H", data.writeMmf().getPath(), "-L", data.writeHmmList().getPath(),
				"-P", lists[0].getPath(), "-T", lists[1].getPath() });
	}

	@Test
	public void utteranceShorterThanItsModelsIsIgnored() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		// The adapter is built directly here, without MainAdapter, so its fields can be checked
		// after the run.
		SetOfSharedContinuousHMMsBeingAdapted set = new SetOfSharedContinuousHMMsBeingAdapted(
				MMFReader.createSetOfSharedContinuousHMMsFromFiles(data.writeMmf().getPath(), data.writeHmmList().getPath()));
		float[] mean = set.m_mixturesOfGaussianPDFs[0].getSpecificGaussian(0).getMean().clone();
		// Three frames only, while h0 followed by h1 needs six emitting states.
		data.writePattern("short.htk", new float[][] { SHIFT, SHIFT, SHIFT });
		File patterns = data.write("p.list", tmp.getRoot() + "/short.htk\n");
		// write returns the File, whose string form is the path placed in the transcription list.
		File transcriptions = data.write("t.list", data.write("short.lab", "h0\nh1\n") + "\n");

		ArrayList<Baseclass> classes = Baseclass.createGlobalBaseclass(set, true, AdaptConfigurations.TransformKind.MLLRMEAN);
		SetOfSharedContinuousHMMsAdapter adapter = new SetOfSharedContinuousHMMsAdapter(set, new AdaptConfigurations(), classes, null);
		// System.err is captured to read the warning and is restored in finally, so an exception
		// from the run cannot leave it redirected.
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream messages = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(messages, true));
		try {
			adapter.adaptSetOfHMMs(patterns.getPath(), transcriptions.getPath());
		} finally {
			System.setErr(err);
		}

		// the pair is skipped before the beta pass, as the warning says
		assertTrue(messages.toString().contains("Unable to traverse 6 states in 3 frames"));
		assertFalse(messages.toString().contains("beta"));
		// No transform is estimated, because the only utterance is skipped.
		assertNull(adapter.m_linearTransforms);
		// The skipped utterance adds no occupation, and the mean stays the same bit for bit.
		assertEquals(0.0, ((PDFBeingAdapted) set.m_mixturesOfGaussianPDFs[0].getSpecificGaussian(0)).getOccupation(), 0);
		assertTrue(java.util.Arrays.equals(mean, set.m_mixturesOfGaussianPDFs[0].getSpecificGaussian(0).getMean()));
	}
}
