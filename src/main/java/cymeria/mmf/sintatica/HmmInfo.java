/*
 * A Macro for one HMM that renders its states and transition matrix as HTK text, writing a named
 * state or matrix as a quoted macro reference instead of inlining it.
 */
package cymeria.mmf.sintatica;

/**
 * Classe contendo os dados HTK de um HMM: seus estados e sua matriz de
 * transição.
 */
public class HmmInfo extends Macro {

	/**
	 * Includes the entry and exit states, whose array slots toStringAsInHTK never reads.
	 */
	StateInfo[] states;
	TransInfo trans;
	Options options; // Not implemented

	public HmmInfo(String name, StateInfo[] states, TransInfo trans) {
		this.name = name;
		this.states = states;
		this.trans = trans;
	}

	@Override
	public String toStringAsInHTK() {

		int numStates = states.length;
		String out = "<BEGINHMM>\n<NUMSTATES> " + numStates + "\n";
		// Skips the first and last entries, which are HTK's non-emitting entry and exit states,
		// and prints 1-based numbers: 5 states give <STATE> 2, 3 and 4 from indices 1 to 3.
		for (int s = 1; s < numStates - 1; s++) {
			out += "<STATE> " + (s + 1) + "\n";
			StateInfo curState = states[s];
			if (curState.name != null)
				out += "~s \"" + curState.name + "\"\n";
			else
				out += curState.toStringAsInHTK();
		}

		// trans must be set; a named matrix is written as a ~t reference.
		if (trans.name != null)
			out += "~t \"" + trans.name + "\"\n";
		else
			out += trans.toStringAsInHTK();
		out += "<ENDHMM>";
		return out;
	}

	public StateInfo[] getStates() {
		return states;
	}

	public TransInfo getTransitionMatrix() {
		return trans;
	}

}
