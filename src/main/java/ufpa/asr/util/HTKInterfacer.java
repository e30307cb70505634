package ufpa.asr.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import cymeria.mmf.sintatica.TransInfo;
import ufpa.asr.frontend.Pattern;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;

/**
 * Reads HTK parameter files and writes sets of HMMs as HTK MMFs.
 */
public class HTKInterfacer {

	/**
	 * Reads an HTK parameter file: a 12-byte big-endian header (nSamples, sampPeriod, sampSize,
	 * parmKind), then nSamples frames of sampSize/4 floats.
	 * 
	 * @return the frames, or null when the file cannot be read
	 */
	public static Pattern getPatternFromFile(String fileName) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			int nSamples = in.readInt();
			in.readInt(); // sample period
			int sampSize = in.readShort();
			in.readShort(); // parameter kind
			float[][] frames = new float[nSamples][sampSize / 4];
			for (int t = 0; t < nSamples; t++)
				for (int i = 0; i < frames[t].length; i++)
					frames[t][i] = in.readFloat();
			in.close();
			return new Pattern(frames);
		} catch (IOException | RuntimeException e) {
			Print.error("It was not possible to read HTK parameter file " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * Writes the set as an MMF. Shared states and transition matrices are written once as ~s and
	 * ~t macros under their names and referred to from each ~h, so the tying is kept.
	 */
	public static void writeSetOfSharedHMMs(SetOfSharedContinuousHMMs set, String fileName, String patternType, int vecSize) {
		String nl = IO.m_NEW_LINE;
		try {
			FileWriter fw = new FileWriter(fileName);
			// DIAGC comes last: the reader stops reading options once all three kinds are seen
			fw.write("~o" + nl + "<STREAMINFO> 1 " + vecSize + nl + "<VECSIZE> " + vecSize + nl + "<NULLD>" + nl
					+ "<" + patternType + ">" + nl + "<DIAGC>" + nl);

			for (int i = 0; i < set.m_transitionMatrices.length; i++) {
				String name = set.m_tableOfTransitionMatrices.getFirstLabel(i);
				if (name != null)
					fw.write("~t \"" + name + "\"" + nl + transitionMatrixAsInHTK(set, i));
			}
			for (int i = 0; i < set.m_mixturesOfGaussianPDFs.length; i++) {
				String name = set.m_tableOfMixtures.getFirstLabel(i);
				if (name != null)
					fw.write("~s \"" + name + "\"" + nl + set.m_mixturesOfGaussianPDFs[i].toStringAsInHTK() + nl);
			}

			for (int h = 0; h < set.m_physicalHMMs.length; h++) {
				SetOfSharedContinuousHMMs.PhysicalHMM hmm = set.m_physicalHMMs[h];
				int numStates = hmm.getNumberOfStates();
				fw.write("~h \"" + set.m_tableOfLabels.getFirstLabel(h) + "\"" + nl + "<BEGINHMM>" + nl
						+ "<NUMSTATES> " + numStates + nl);
				for (int s = 1; s < numStates - 1; s++) {
					int m = hmm.getMixtureIndexOfGivenState(s);
					String name = set.m_tableOfMixtures.getFirstLabel(m);
					fw.write("<STATE> " + (s + 1) + nl);
					fw.write((name != null) ? "~s \"" + name + "\"" + nl
							: set.m_mixturesOfGaussianPDFs[m].toStringAsInHTK() + nl);
				}
				String name = set.m_tableOfTransitionMatrices.getFirstLabel(hmm.getTransitionMatrixIndex());
				fw.write((name != null) ? "~t \"" + name + "\"" + nl
						: transitionMatrixAsInHTK(set, hmm.getTransitionMatrixIndex()));
				fw.write("<ENDHMM>" + nl);
			}
			fw.close();
		} catch (IOException e) {
			End.throwError("It was not possible to write MMF file " + fileName + ": " + e.getMessage());
		}
	}

	/** The linear-domain matrix with HTK's all-zero exit row. */
	private static String transitionMatrixAsInHTK(SetOfSharedContinuousHMMs set, int index) {
		float[][] matrix = set.m_transitionMatrices[index].getMatrix();
		matrix[matrix.length - 1] = new float[matrix.length];
		return new TransInfo(null, matrix).toStringAsInHTK();
	}
}
