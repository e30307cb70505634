/*
 * A Macro holding a variance vector, which toStringAsInHTK writes as an HTK <VARIANCE> header with
 * the vector length, followed by the values.
 */
package cymeria.mmf.sintatica;

public class CovInfo extends Macro {

	float[] var;
	float[][] cov;

	/**
	 * Leaves var unset; toStringAsInHTK reads var.length, so it needs the other constructor.
	 */
	public CovInfo(char htkMacro, String name) {
		super(htkMacro, name);
	}

	// variance vector
	public CovInfo(String name, float[] covVar) {
		this.var = covVar;
		this.name = name;
	}

	@Override
	public String toStringAsInHTK() {

		// For example, var {0.5, 1.0} gives "<VARIANCE> 2\n 0.5 1.0\n".
		int vecSize = var.length;
		String out = "<VARIANCE> " + vecSize + "\n";
		for (int v = 0; v < vecSize; v++)
			out += " " + var[v];
		out += "\n";
		return out;
	}

}
