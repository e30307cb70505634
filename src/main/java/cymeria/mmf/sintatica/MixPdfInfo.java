/*
 * Joins one mean and one covariance into a mixture component. Its HTK text is the mean's text
 * followed by the covariance's text, with no GCONST line.
 */
package cymeria.mmf.sintatica;

public class MixPdfInfo extends Macro {

	MeanInfo mean;
	CovInfo cov;

	public MixPdfInfo(char type, String name) {
		super(type, name);
	}

	public MixPdfInfo(String name, MeanInfo mean, CovInfo cov) {
		this.name = name;
		this.mean = mean;
		this.cov = cov;
	}

	public float[] getMean(){
		return this.mean.mean;
	}
	
	public float[] getVariance(){
		return this.cov.var;
	}

	@Override
	public String toStringAsInHTK() {
		return mean.toStringAsInHTK() + cov.toStringAsInHTK();
	}
	
}
