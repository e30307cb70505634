/*
 * Wraps one state's mixture under an optional name. Its HTK text gives NUMMIXES, then for each
 * component a 1-based MIXTURE line with the weight and the component's mean and variance written
 * inline, even for shared components.
 */
package cymeria.mmf.sintatica;

public class StateInfo extends Macro {

	MixInfo mix;

	public StateInfo(char type, String name) {
		super(type, name);
	}

	public StateInfo(String name, MixInfo mix) {
		this.name = name;
		this.mix = mix;
	}

	public String toStringAsInHTK() {
		int nMix = mix.pdfs.length;
		String str;

		str = "<NUMMIXES> " + nMix + "\n";

		for (int i = 0; i < nMix; i++) {
			str += "<MIXTURE> " + (i + 1) + " " + mix.weigths[i] + "\n";
			str += mix.pdfs[i].mean.toStringAsInHTK();
			str += mix.pdfs[i].cov.toStringAsInHTK();

		}

		return str + "\n";
	}
	
	public float[] getWeigths(){
		return mix.getWeigths();
	}
	
	public MixPdfInfo[] getMixtureComponents(){
		return mix.pdfs;
	}

}
