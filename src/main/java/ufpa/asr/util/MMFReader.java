/*
 * Turns a parsed HTK model file and an HMM list into one shared set. The list fixes the physical
 * HMMs in first-seen order and the logical names mapped to them; each physical HMM is then looked
 * up in the parse, and its states and transition matrix become mixtures and matrices. Whatever the
 * parser returns as one object is reused by identity, so tying in the file is kept as shared
 * indices.
 */
package ufpa.asr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Scanner;

import cymeria.mmf.exceptions.EndOfMMF;
import cymeria.mmf.exceptions.SintaxErrorException;
import cymeria.mmf.sintatica.HmmInfo;
import cymeria.mmf.sintatica.MMFParser;
import cymeria.mmf.sintatica.MixPdfInfo;
import cymeria.mmf.sintatica.StateInfo;
import cymeria.mmf.sintatica.TransInfo;
import ufpa.asr.hmm.DiagonalCovarianceGaussianPDF;
import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.MixtureOfGaussianPDFs;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.hmm.TransitionMatrix;

/**
 * Builds a SetOfSharedContinuousHMMs from an HTK MMF and an HMM list.
 */
public class MMFReader {

	/**
	 * Parses the MMF and builds the HMMs that the list names. The list holds one HMM a line,
	 * "logical" or "logical physical". A state or transition matrix shared by several HMMs is one
	 * mixture or one matrix in the set.
	 */
	public static SetOfSharedContinuousHMMs createSetOfSharedContinuousHMMsFromFiles(String mmfFile, String hmmList) {

		MMFParser parser = null;
		try {
			parser = new MMFParser(mmfFile);
			parser.parseTokens();
		} catch (EndOfMMF | SintaxErrorException e) {
			// throwError throws, so parser is not null once this block is passed.
			End.throwError("Error while reading MMF file " + mmfFile + ": " + e.getMessage());
		}

		// Physical names in the order they first appear, each registered before its logical names
		TableOfLabels tableOfLabels = new TableOfLabels();
		ArrayList<String> physicalNames = new ArrayList<String>();
		ArrayList<String[]> entries = new ArrayList<String[]>();
		try {
			Scanner sc = new Scanner(new File(hmmList));
			while (sc.hasNextLine()) {
				String line = sc.nextLine().trim();
				if (line.equals(""))
					continue;
				// The last field is the physical name: "a" gives logical and physical a, "a b"
				// maps logical a to physical b, and fields between the first and last are ignored.
				String[] names = line.split("\\s+");
				String physical = names[names.length - 1];
				if (!physicalNames.contains(physical)) {
					physicalNames.add(physical);
					// Physical names get indices 0, 1, ... in first-seen order, the same order
					// m_physicalHMMs is filled in below.
					tableOfLabels.addLabel(physical, physicalNames.size() - 1);
				}
				entries.add(new String[] { names[0], physical });
			}
			sc.close();
		} catch (FileNotFoundException e) {
			End.throwError("HMM list file " + hmmList + " was not found.");
		}
		// Logical names are added only after every physical name, so getEntry always finds the
		// physical one, and a logical name equal to a physical name keeps the physical index
		// because addLabel ignores known labels.
		for (String[] entry : entries)
			tableOfLabels.addLabel(entry[0], tableOfLabels.getEntry(entry[1]));

		SetOfSharedContinuousHMMs set = new SetOfSharedContinuousHMMs();
		set.m_tableOfLabels = tableOfLabels;
		set.m_tableOfMixtures = new TableOfLabels();
		set.m_tableOfTransitionMatrices = new TableOfLabels();
		set.m_patternGenerator = parser.globalOptions.patternType;
		set.m_physicalHMMs = new SetOfSharedContinuousHMMs.PhysicalHMM[physicalNames.size()];

		// Identity maps: one state or matrix object reached from several HMMs maps to one index,
		// while equal but distinct objects stay separate.
		IdentityHashMap<StateInfo, Integer> mixtureIndices = new IdentityHashMap<StateInfo, Integer>();
		IdentityHashMap<TransInfo, Integer> matrixIndices = new IdentityHashMap<TransInfo, Integer>();
		ArrayList<MixtureOfGaussianPDFs> mixtures = new ArrayList<MixtureOfGaussianPDFs>();
		ArrayList<TransitionMatrix> matrices = new ArrayList<TransitionMatrix>();

		for (int h = 0; h < physicalNames.size(); h++) {
			HmmInfo hmm = findHmm(parser, physicalNames.get(h));
			if (hmm == null)
				End.throwError("HMM " + physicalNames.get(h) + " of list " + hmmList + " was not found in MMF file " + mmfFile);

			StateInfo[] states = hmm.getStates();
			int[] stateMixtures = new int[states.length];
			// Entry and exit emit nothing and get -1; only states 1 to N-2 get mixtures.
			stateMixtures[0] = stateMixtures[states.length - 1] = -1;
			for (int s = 1; s < states.length - 1; s++) {
				Integer index = mixtureIndices.get(states[s]);
				if (index == null) {
					index = mixtures.size();
					mixtureIndices.put(states[s], index);
					mixtures.add(createMixture(states[s]));
					// Only named states get a label, and only labelled mixtures are written once
					// as ~s macros by the writer.
					if (states[s].getName() != null)
						set.m_tableOfMixtures.addLabel(states[s].getName(), index);
				}
				stateMixtures[s] = index;
			}

			TransInfo trans = hmm.getTransitionMatrix();
			Integer tmIndex = matrixIndices.get(trans);
			if (tmIndex == null) {
				tmIndex = matrices.size();
				matrixIndices.put(trans, tmIndex);
				float[][] matrix = new float[states.length][];
				// Rows are cloned so that setting the exit entry below leaves the parser's matrix
				// as it was.
				for (int i = 0; i < states.length; i++)
					matrix[i] = trans.getTransitionMatrix()[i].clone();
				// HTK's exit row is all zeros; a TransitionMatrix row must sum to 1
				matrix[states.length - 1][states.length - 1] = 1.0f;
				matrices.add(new TransitionMatrix(matrix));
				if (trans.getName() != null)
					set.m_tableOfTransitionMatrices.addLabel(trans.getName(), tmIndex);
			}
			// The HMM keeps the matrix object as well as its index.
			set.m_physicalHMMs[h] = new SetOfSharedContinuousHMMs.PhysicalHMM(stateMixtures, tmIndex, matrices.get(tmIndex));
		}

		set.m_mixturesOfGaussianPDFs = mixtures.toArray(new MixtureOfGaussianPDFs[mixtures.size()]);
		set.m_transitionMatrices = matrices.toArray(new TransitionMatrix[matrices.size()]);
		return set;
	}

	private static HmmInfo findHmm(MMFParser parser, String name) {
		// Linear search; the first parsed HMM with the name wins, and null leads the caller to
		// throwError.
		for (HmmInfo hmm : parser.hmms) {
			if (hmm.getName().equals(name))
				return hmm;
		}
		return null;
	}

	/** One diagonal Gaussian per component; the weights are in the linear domain. */
	private static MixtureOfGaussianPDFs createMixture(StateInfo state) {
		MixPdfInfo[] pdfs = state.getMixtureComponents();
		GaussianPDF[] gaussians = new GaussianPDF[pdfs.length];
		// Means and variances are cloned so the set shares no arrays with the parser.
		for (int i = 0; i < pdfs.length; i++)
			gaussians[i] = new DiagonalCovarianceGaussianPDF(pdfs[i].getMean().clone(), pdfs[i].getVariance().clone());
		return new MixtureOfGaussianPDFs(gaussians, state.getWeigths().clone(), true);
	}
}
