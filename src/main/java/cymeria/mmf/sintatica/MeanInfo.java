/*
 * Holds a mean vector under an optional macro name and renders it as a <MEAN> line with the
 * dimension, followed by the space-separated values.
 */
package cymeria.mmf.sintatica;

public class MeanInfo extends Macro {

	String macro;
	float[] mean;

	public MeanInfo(char type, String name) {
		super(type, name);
	}

	public MeanInfo(String name, float[] mean) {
		this.mean = mean;
		this.name = name;
	}

	public String toStringAsInHTK() {
		int dim = mean.length;
		String str = "<MEAN> " + dim + "\n";

		for (int i = 0; i < dim; i++) {
			str += " " + mean[i];
		}

		return str + "\n";
	}

}
