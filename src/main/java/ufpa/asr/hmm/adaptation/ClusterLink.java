package ufpa.asr.hmm.adaptation;

import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.MixtureOfGaussianPDFs;

/**
 * Points at one Gaussian component, with the HMM name, state and mix it came from. When read from
 * a baseclass file, state and mix are 0-based.
 */
public class ClusterLink {
		
	String hname;

	int state;

	int mix;
	
	GaussianPDF mp;
	
	/**
	 * @param hname
	 * @param newstate
	 * @param newmix
	 * @param mog
	 */
	public ClusterLink(String hname, int newstate, int newmix, MixtureOfGaussianPDFs mog) {
		this.hname = hname;
		this.state = newstate;
		this.mix = newmix;
		//getting the GaussianPDF of the given mixture component
		mp=mog.getSpecificGaussian(newmix);		
	}

	/**
	 * Used for the global class. There is no HMM name, and state -1 marks that no state is tied to
	 * the link.
	 */
	public ClusterLink(int newmix, MixtureOfGaussianPDFs mog) {
		this.hname = null;
		this.state = -1;
		this.mix = newmix;
		//getting the GaussianPDF of the given mixture component
		mp=mog.getSpecificGaussian(newmix);
	}
}
