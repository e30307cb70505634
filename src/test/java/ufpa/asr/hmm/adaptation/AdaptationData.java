package ufpa.asr.hmm.adaptation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Writes the files the adaptation programs read: an MMF of left-to-right HMMs (5 states, 2
 * Gaussians a state, variance 0.2), its HMM list, and HTK parameter files drawn from the models
 * with every mean moved by a fixed vector, with their transcriptions. HMMs h0 and h1 share the
 * state ~s "shared" (h0's third emitting state, h1's first) and the matrix ~t "lr".
 */
class AdaptationData {

	static final float VARIANCE = 0.2f;
	final int dim;
	final String[] names;
	/** [hmm][emitting state][mix][dimension] */
	final float[][][][] means;
	final Random random = new Random(7);
	final File dir;

	/** Means spread uniformly in [-6, 6], or, with groups, within 5 of a grid point per HMM. */
	AdaptationData(File dir, int nhmms, int dim, boolean groups) {
		this.dir = dir;
		this.dim = dim;
		names = new String[nhmms];
		means = new float[nhmms][3][2][dim];
		for (int h = 0; h < nhmms; h++) {
			names[h] = "h" + h;
			for (int s = 0; s < 3; s++)
				for (int m = 0; m < 2; m++)
					for (int i = 0; i < dim; i++)
						means[h][s][m][i] = groups ? 40 * (i == 0 ? h % 4 - 1.5f : h / 4 - 0.5f) + 10 * (random.nextFloat() - 0.5f)
								: 12 * random.nextFloat() - 6;
		}
		means[1][0] = means[0][2];
	}

	private String state(float[][] m) {
		String str = "<NUMMIXES> 2\n";
		for (int k = 0; k < 2; k++) {
			str += "<MIXTURE> " + (k + 1) + (k == 0 ? " 0.6" : " 0.4") + "\n<MEAN> " + dim + "\n";
			for (int i = 0; i < dim; i++)
				str += " " + m[k][i];
			str += "\n<VARIANCE> " + dim + "\n";
			for (int i = 0; i < dim; i++)
				str += " " + VARIANCE;
			str += "\n<GCONST> 1.0\n";
		}
		return str;
	}

	File writeMmf() throws IOException {
		String transp = "<TRANSP> 5\n 0.0 1.0 0.0 0.0 0.0\n 0.0 0.6 0.4 0.0 0.0\n 0.0 0.0 0.6 0.4 0.0\n"
				+ " 0.0 0.0 0.0 0.7 0.3\n 0.0 0.0 0.0 0.0 0.0\n";
		String mmf = "~o\n<STREAMINFO> 1 " + dim + "\n<VECSIZE> " + dim + "<NULLD><MFCC_E_D_A_Z><DIAGC>\n"
				+ "~t \"lr\"\n" + transp + "~s \"shared\"\n" + state(means[0][2]);
		for (int h = 0; h < names.length; h++) {
			mmf += "~h \"" + names[h] + "\"\n<BEGINHMM>\n<NUMSTATES> 5\n";
			for (int s = 0; s < 3; s++)
				mmf += "<STATE> " + (s + 2) + "\n" + (means[h][s] == means[0][2] ? "~s \"shared\"\n" : state(means[h][s]));
			mmf += (h < 2 ? "~t \"lr\"\n" : transp) + "<ENDHMM>\n";
		}
		return write("hmm.mmf", mmf);
	}

	File writeHmmList() throws IOException {
		return write("hmmlist", String.join("\n", names) + "\n");
	}

	/** Writes an HTK parameter file (12-byte big-endian header, then the frames). */
	File writePattern(String name, float[][] frames) throws IOException {
		File f = new File(dir, name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeInt(frames.length);
		out.writeInt(100000);
		out.writeShort(4 * dim);
		out.writeShort(6);
		for (float[] frame : frames)
			for (float v : frame)
				out.writeFloat(v);
		out.close();
		return f;
	}

	/**
	 * Writes utterances of random HMM sequences, 2 to 5 frames a state drawn from the state's
	 * Gaussians moved by shift, and returns {pattern list, transcription list}.
	 */
	File[] writeUtterances(int count, float[] shift) throws IOException {
		String patterns = "", transcriptions = "";
		for (int u = 0; u < count; u++) {
			ArrayList<float[]> frames = new ArrayList<float[]>();
			String labels = "";
			for (int q = 0; q < 4; q++) {
				int h = random.nextInt(names.length);
				labels += names[h] + "\n";
				for (int s = 0; s < 3; s++)
					for (int n = 2 + random.nextInt(4); n > 0; n--) {
						float[] mean = means[h][s][random.nextFloat() < 0.6f ? 0 : 1];
						float[] frame = new float[dim];
						for (int i = 0; i < dim; i++)
							frame[i] = mean[i] + shift[i] + (float) (random.nextGaussian() * Math.sqrt(VARIANCE));
						frames.add(frame);
					}
			}
			patterns += writePattern("u" + u + ".htk", frames.toArray(new float[0][])) + "\n";
			transcriptions += write("u" + u + ".lab", labels) + "\n";
		}
		return new File[] { write("patterns.list", patterns), write("transcriptions.list", transcriptions) };
	}

	File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f;
	}
}
