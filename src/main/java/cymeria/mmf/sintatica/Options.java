/*
 * Global model settings; the fields start at these defaults and the options header overwrites
 * them.
 */
package cymeria.mmf.sintatica;

public class Options {

	public enum DurType {
		NULLD
	};

	public enum CovType {
		DIAGC, INVDIAGC
	};

	public int vecSize = 12;
	public CovType covType = CovType.DIAGC;
	public DurType durType = DurType.NULLD;
	public String patternType = "UNKNOWN";

}
