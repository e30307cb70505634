/*
 * Pairs each mixture component with its weight by index, using two arrays of equal length fixed at
 * construction; an out-of-range lookup returns null instead of throwing.
 */
package cymeria.mmf.sintatica;

public class MixInfo {

	protected float[] weigths;
	protected MixPdfInfo[] pdfs;
	
	public MixInfo(int numberOfMixComps){
		weigths = new float[numberOfMixComps];
		pdfs = new MixPdfInfo[numberOfMixComps];
	}
	
	public int getNumberOfMixtureComponents(){
		return pdfs.length;
	}
	
	public MixPdfInfo getMixtureComponentAtIndex(int index){
		return ((index >= 0) && (index <= pdfs.length-1))?pdfs[index]:null;
	}
	
	public float[] getWeigths(){
		return weigths;
	}
	
}
