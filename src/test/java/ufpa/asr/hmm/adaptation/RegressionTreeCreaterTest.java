/*
 * Builds a regression tree and baseclass file from synthetic models and checks the tree's shape.
 * It then checks that each Gaussian lands in exactly one class close to its classmates, and that
 * tree-based adaptation produces one transform per class. createTree writes the models, HMM list
 * and occupancy statistics through AdaptationData and runs the tree creator. The paths it returns
 * are then passed to the readers and to MainAdapter. Each test gets a fresh TemporaryFolder, so
 * files from one test never reach another.
 */
package ufpa.asr.hmm.adaptation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.MMFReader;

public class RegressionTreeCreaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes one statistics line per HMM, numbered from 1 with the quoted name and fixed counts,
	 * runs the tree creator with tau as -t, and returns the paths in the order MMF, HMM list, tree
	 * output, baseclass output.
	 */
	private String[] createTree(AdaptationData data, String tau) throws Exception {
		String stats = "";
		for (int h = 0; h < data.names.length; h++)
			stats += (h + 1) + " \"" + data.names[h] + "\" 20 100.0 80.0 60.0\n";
		// The tree and baseclass paths do not exist yet; the tree creator creates both files.
		String[] files = { data.writeMmf().getPath(), data.writeHmmList().getPath(), tmp.getRoot() + "/regtree",
				tmp.getRoot() + "/baseclasses" };
		MainRegressionTreeCreater.main(new String[] { "-H", files[0], "-L", files[1], "-S",
				data.write("stats", stats).getPath(), "-R", files[2], "-B", files[3], "-t", tau });
		return files;
	}

	@Test
	public void treeGroupsGaussiansIntoBaseclassesThatDriveTreeAdaptation() throws Exception {
		// 8 groups of Gaussians, 40 apart in 2 dimensions, split into at most 8 leaves
		AdaptationData data = new AdaptationData(tmp.getRoot(), 8, 2, true);
		String[] files = createTree(data, "8");
		SetOfSharedContinuousHMMs set = MMFReader.createSetOfSharedContinuousHMMsFromFiles(files[0], files[1]);

		RegTree tree = RegTree.readRegTreeFile(files[2], set, 0);
		ArrayList<Baseclass> classes = Baseclass.readBaseclassFile(files[3], set);
		String treeText = new String(Files.readAllBytes(new File(files[2]).toPath()));
		// Splitting on the terminal-node tag yields one more piece than there are tags, so this
		// checks one baseclass per terminal node.
		assertEquals(treeText.split("<TNODE>").length - 1, classes.size());
		// A binary tree with L leaves has 2L - 1 nodes, so 8 baseclasses require exactly 15 nodes.
		assertEquals(2 * classes.size() - 1, tree.getNumberOfNodes());
		assertEquals(8, classes.size());

		// Keyed by object identity so that one shared Gaussian counts once; put returning null
		// proves no Gaussian appears in two classes.
		IdentityHashMap<GaussianPDF, Integer> classOf = new IdentityHashMap<GaussianPDF, Integer>();
		for (Baseclass c : classes) {
			float[] first = c.clist.get(0).mp.getMean();
			for (ClusterLink link : c.clist) {
				assertEquals(null, classOf.put(link.mp, c.getClassNumber()));
				// Groups are 40 apart, so staying within 11 of the class's first mean in both
				// dimensions means a class never mixes groups.
				assertTrue(Math.abs(link.mp.getMean()[0] - first[0]) < 11 && Math.abs(link.mp.getMean()[1] - first[1]) < 11);
			}
		}
		// 8 HMMs x 3 states x 2 Gaussians, one state shared
		assertEquals(46, classOf.size());

		float[] shift = { 1.0f, -0.5f };
		File[] lists = data.writeUtterances(30, shift);
		// A threshold of 30 frames is low enough for 30 utterances to give every class its own
		// transform.
		String conf = data.write("conf", "ADAPTATIONKIND: TREE\nSPLITTHRESHOLD: 30\n").getPath();
		String adapted = tmp.getRoot() + "/adapted.mmf", xform = tmp.getRoot() + "/xform";
		MainAdapter.main(new String[] { "-C", conf, "-H", files[0], "-L", files[1], "-P", lists[0].getPath(),
				"-T", lists[1].getPath(), "-R", files[2], "-B", files[3], "-A", adapted, "-X", xform });

		String xformText = new String(Files.readAllBytes(new File(xform).toPath()));
		// Nine pieces after splitting on the class-transform tag means 8 transforms, one for each
		// baseclass.
		assertTrue(xformText.contains("<ADAPTKIND>TREE") && xformText.split("<CLASSXFORM>").length == 9);
		SetOfSharedContinuousHMMs after = MMFReader.createSetOfSharedContinuousHMMsFromFiles(adapted, files[1]);
		// each class has its own transform; on average the means move by the shift
		int n = set.m_mixturesOfGaussianPDFs.length;
		// For each dimension, sums the mean change over every mixture and its first two Gaussians,
		// then averages over 2n; dimension 0 must average 1.0 and dimension 1 must average -0.5,
		// each within 0.15.
		for (int i = 0; i < 2; i++) {
			float moved = 0;
			for (int m = 0; m < n; m++)
				for (int k = 0; k < 2; k++)
					moved += after.m_mixturesOfGaussianPDFs[m].getSpecificGaussian(k).getMean()[i]
							- set.m_mixturesOfGaussianPDFs[m].getSpecificGaussian(k).getMean()[i];
			assertEquals(shift[i], moved / (2 * n), 0.15);
		}
	}

	@Test
	public void treeEndsWhenNoLeafHasEnoughGaussiansLeftToSplit() throws Exception {
		// 2 HMMs in 3 dimensions: 10 Gaussians, and a leaf splits only above 3 x 3 Gaussians, so the
		// root splits once and the loop stops long before 4 leaves
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		String[] files = createTree(data, "4");
		String treeText = new String(Files.readAllBytes(new File(files[2]).toPath()));
		assertTrue(treeText.contains("<NODE> 1 2 2 3\n<TNODE> 2 1 1\n<TNODE> 3 1 2\n"));
	}

	@Test
	public void treeBelowTheSplitThresholdLeavesTheModelsAndStillWritesTheXform() throws Exception {
		AdaptationData data = new AdaptationData(tmp.getRoot(), 2, 3, false);
		String[] files = createTree(data, "4");
		File[] lists = data.writeUtterances(2, new float[] { 1.0f, -0.5f, 0.3f });
		String adapted = tmp.getRoot() + "/adapted.mmf", xform = tmp.getRoot() + "/xform";

		// two utterances are far from the default split threshold of 1000 frames
		MainAdapter.main(new String[] { "-C", data.write("conf", "ADAPTATIONKIND: TREE\n").getPath(), "-H", files[0], "-L",
				files[1], "-P", lists[0].getPath(), "-T", lists[1].getPath(), "-R", files[2], "-B", files[3], "-A", adapted,
				"-X", xform });

		assertTrue(new String(Files.readAllBytes(new File(xform).toPath())).contains("<NUMXFORMS> 0"));
		MainAdapterTest.assertSameMixtures(files[0], adapted, files[1]);
	}
}
