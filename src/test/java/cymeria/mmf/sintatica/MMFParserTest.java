/*
 * Checks MMFParser on small HTK model texts, each written to a temporary file and parsed at once.
 * The checks cover several things. Macros defined once (~u, ~v, ~m, ~s, ~t) must come back as the
 * very objects used wherever they are referenced, while inline parts become new objects. Malformed
 * input must stop with a SintaxErrorException whose message gives the line and token where parsing
 * stood. Variances read under <INVDIAGC> must be inverted.
 */
package cymeria.mmf.sintatica;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cymeria.mmf.exceptions.SintaxErrorException;

public class MMFParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The parser is built from a path, so the text goes to a fresh temporary file first;
	 * parseTokens runs before returning, so callers only inspect results.
	 */
	private MMFParser parse(String mmf) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), mmf);
		MMFParser p = new MMFParser(f.getPath());
		p.parseTokens();
		return p;
	}

	@Test
	public void readsSharedMacrosInlineStatesAndSeveralHmms() throws Exception {
		// Mean and variance macros feed mixture ~m "mx"; state ~s "st" mixes that reference with
		// an inline Gaussian; aa has 4 states with inline parts, and sil reuses both st and tr.
		MMFParser p = parse("~o<STREAMINFO> 1 2 <VECSIZE> 2 <NULLD> <MFCC_E_D_A_Z> <DIAGC>\n"
				+ "~u \"mu\" <MEAN> 2 1.0 2.0\n~v \"va\" <VARIANCE> 2 0.5 0.25\n"
				+ "~m \"mx\" ~u \"mu\" ~v \"va\" <GCONST> 1.0\n"
				+ "~s \"st\" <NUMMIXES> 2 <MIXTURE> 1 0.6 ~m \"mx\"\n"
				+ "<MIXTURE> 2 0.4 <MEAN> 2 -1.0 0.0 <VARIANCE> 2 1.0 1.0 <GCONST> 2.0\n"
				+ "~t \"tr\" <TRANSP> 3 0.0 1.0 0.0 0.0 0.7 0.3 0.0 0.0 0.0\n"
				+ "~h \"aa\" <BEGINHMM> <NUMSTATES> 4 <STATE> 2 ~s \"st\"\n"
				+ "<STATE> 3 <MEAN> 2 4.0 5.0 ~v \"va\" <GCONST> 3.0\n"
				+ "<TRANSP> 4 0.0 1.0 0.0 0.0 0.0 0.6 0.4 0.0 0.0 0.0 0.9 0.1 0.0 0.0 0.0 0.0 <ENDHMM>\n"
				+ "~h \"sil\" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 ~s \"st\" ~t \"tr\" <ENDHMM>\n");

		assertEquals("MFCC_E_D_A_Z", p.globalOptions.patternType);
		assertEquals("<MEAN> 2\n 1.0 2.0\n<VARIANCE> 2\n 0.5 0.25\n", p.sharedPdfs.get(0).toStringAsInHTK());
		StateInfo st = p.sharedStates.get(0);
		assertArrayEquals(new float[] { 0.6f, 0.4f }, st.getWeigths(), 0f);
		// The ~m reference inside the state must yield the same object as the shared pdf, not an
		// equal copy.
		assertSame(p.sharedPdfs.get(0), st.getMixtureComponents()[0]);
		assertArrayEquals(new float[] { -1f, 0f }, st.getMixtureComponents()[1].getMean(), 0f);
		assertEquals(2, p.hmms.size());
		// sil's only emitting state, <STATE> 2, is found at index 1 of its state array.
		assertSame(st, p.hmms.get(1).getStates()[1]);
		assertSame(p.sharedTrans.get(0), p.hmms.get(1).getTransitionMatrix());
		// Printed back, state 2 stays the macro reference ~s "st", while inline state 3 gains
		// <NUMMIXES> 1 with weight 1.0 and its ~v "va" reference is written out as the values 0.5
		// 0.25.
		assertEquals("<BEGINHMM>\n<NUMSTATES> 4\n<STATE> 2\n~s \"st\"\n<STATE> 3\n<NUMMIXES> 1\n"
				+ "<MIXTURE> 1 1.0\n<MEAN> 2\n 4.0 5.0\n<VARIANCE> 2\n 0.5 0.25\n\n<TRANSP> 4\n"
				+ " 0.0 1.0 0.0 0.0\n 0.0 0.6 0.4 0.0\n 0.0 0.0 0.9 0.1\n 0.0 0.0 0.0 0.0\n<ENDHMM>",
				p.hmms.get(0).toStringAsInHTK());
	}

	/**
	 * Returns the syntax error's message; fail throws when parsing succeeds, so the null return
	 * only satisfies the compiler.
	 */
	private String errorOf(String mmf) throws Exception {
		try {
			parse(mmf);
		} catch (SintaxErrorException e) {
			return e.getMessage();
		}
		fail("parsed without error");
		return null;
	}

	@Test
	public void badInputStopsWithSyntaxErrorAndPosition() throws Exception {
		assertEquals("Erro Sintático: Invalid macro character for global options; Before: Line 1, Token 1 MACRO u",
				errorOf("~u \"mu\" <MEAN> 2 1.0 2.0\n<ENDHMM>"));
		String msg = errorOf("~o <VECSIZE> 2 <MFCC> <DIAGC>\n~h \"aa\" <BEGINHMM> <NUMSTATES> 2\n"
				+ "<TRANSP> 2 0.0 1.0 0.0 0.0\n~h \"bb\"");
		assertTrue(msg, msg.startsWith("Erro Sintático: ") && msg.contains("Line 4,"));
		// The Gaussian without GCONST and the inline TRANSP are peeked across line ends and given back.
		msg = errorOf("~o <VECSIZE> 2 <MFCC> <DIAGC>\n~v \"va\" <VARIANCE> 2 0.5 0.25\n"
				+ "~h \"aa\" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 <MEAN> 2 1.0 2.0 ~v \"va\"\n"
				+ "<TRANSP> 3 0.0 1.0 0.0 0.0 0.5 0.5 0.0 0.0 0.0 <ENDHMM>\n"
				+ "~h \"bb\" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 <MEAN> 3 1.0 2.0 3.0\n<ENDHMM>");
		// The dimension 3 after <MEAN> clashes with <VECSIZE> 2.
		assertTrue(msg, msg.startsWith("Erro Sintático: Mean dimension does not match"));
		assertTrue(msg, msg.endsWith("Before: Line 5, Token 9 INT 3"));
	}

	@Test
	public void gaussianWithoutGconstKeepsTheMacroAfterIt() throws Exception {
		// aa's inline Gaussian has no <GCONST> and is followed by ~t "tr"; ~s "st" has no
		// <NUMMIXES>, so it is one Gaussian; ~s "su" starts with a ~u reference.
		MMFParser p = parse("~o <VECSIZE> 2 <MFCC> <DIAGC>\n"
				+ "~t \"tr\" <TRANSP> 3 0.0 1.0 0.0 0.0 0.5 0.5 0.0 0.0 0.0\n"
				+ "~s \"st\" <MEAN> 2 1.0 2.0 <VARIANCE> 2 1.0 4.0\n"
				+ "~h \"aa\" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 <MEAN> 2 0.0 0.0 <VARIANCE> 2 1.0 1.0\n"
				+ "~t \"tr\" <ENDHMM>\n~h \"bb\" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 ~s \"st\" ~t \"tr\" <ENDHMM>\n"
				// a state whose single Gaussian begins with a mean reference
				+ "~u \"mu\" <MEAN> 2 5.0 6.0\n~s \"su\" ~u \"mu\" <VARIANCE> 2 1.0 1.0\n~h \"cc\" <BEGINHMM> <NUMSTATES> 3\n"
				+ "<STATE> 2 ~s \"su\" ~t \"tr\" <ENDHMM>");
		// Only st and su are state macros; the inline states of aa, bb and cc are not added here.
		assertEquals(2, p.sharedStates.size());
		assertArrayEquals(new float[] { 1f, 4f }, p.sharedStates.get(0).getMixtureComponents()[0].getVariance(), 0f);
		assertEquals("aa", p.hmms.get(0).getName());
		// The ~t "tr" after the GCONST-less Gaussian must still resolve to the shared matrix.
		assertSame(p.sharedTrans.get(0), p.hmms.get(0).getTransitionMatrix());
		assertSame(p.sharedStates.get(0), p.hmms.get(1).getStates()[1]);
		// The state's Gaussian holds the macro's mean object itself.
		assertSame(p.sharedMeans.get(0), p.sharedStates.get(1).getMixtureComponents()[0].mean);
		assertSame(p.sharedStates.get(1), p.hmms.get(2).getStates()[1]);
	}

	@Test
	public void invdiagcVariancesAreStoredInverted() throws Exception {
		// Under <INVDIAGC> the file's 0.5 and 4.0 print back as their reciprocals 2.0 and 0.25.
		MMFParser p = parse("~o <VECSIZE> 2 <MFCC> <INVDIAGC>\n~v \"va\" <VARIANCE> 2 0.5 4.0\n"
				+ "~h \"aa\" <BEGINHMM> <NUMSTATES> 2 <TRANSP> 2 0.0 1.0 0.0 0.0 <ENDHMM>");
		assertEquals("<VARIANCE> 2\n 2.0 0.25\n", p.sharedCovs.get(0).toStringAsInHTK());
	}
}
