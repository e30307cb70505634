/*
 * Reads an HTK-style model definition file token by token, builds in-memory macro objects from it,
 * and can write some of them back out. Parsing starts with a required ~o options header. A loop
 * then sends each following ~s, ~m, ~u, ~v, ~t or ~h macro to a recursive-descent reader and
 * appends the result to the matching shared list. Readers resolve references by name through those
 * lists, so a macro can only be referenced after its definition has been read. One-token lookahead
 * uses the tokenizer's mark and reset, and each failure is reported as a syntax error that carries
 * the tokenizer's current position.
 */
package cymeria.mmf.sintatica;

import cymeria.mmf.exceptions.EndOfMMF;
import cymeria.mmf.exceptions.LexicalErrorException;
import cymeria.mmf.exceptions.SintaxErrorException;
import cymeria.mmf.exceptions.TypeException;
import cymeria.mmf.lexica.MMFTokenizer;
import cymeria.mmf.lexica.Token;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import ufpa.math.GeneralMath;

public class MMFParser {

	// Atributos

	MMFTokenizer src;
	/**
	 * Last token handed out by nextToken; each read overwrites it.
	 */
	Token currentToken;
	Token previousToken;

	/**
	 * Top-level macro definitions are appended here in the order they are read. findMacro scans
	 * these lists, so a lookup only sees definitions parsed so far.
	 */
	public ArrayList<StateInfo> sharedStates;
	public ArrayList<MixPdfInfo> sharedPdfs;
	public ArrayList<MeanInfo> sharedMeans;
	public ArrayList<CovInfo> sharedCovs;
	public ArrayList<TransInfo> sharedTrans;
	
	/**
	 * Top-level ~h models in the order they are read; writeMMF emits them after the shared
	 * transitions and states.
	 */
	public ArrayList<HmmInfo> hmms;

	/**
	 * Stays null until parseTokens reads the options header. readMeanInfo and readCovInfo
	 * dereference it, so they must not run before that.
	 */
	public Options globalOptions;

	// Main

	public static void main(String[] args) throws SintaxErrorException,
			EndOfMMF {
		// The end time is taken before writeMMF runs, so the printed span covers construction and
		// parsing only.
		Date d1 = new Date(System.currentTimeMillis());
		MMFParser p = new MMFParser(
				"/home/user/workspace/newufpaspeech/MMF");
		p.parseTokens();
		Date d2 = new Date(System.currentTimeMillis());
		p.writeMMF("/home/user/workspace/newufpaspeech/resultado.hmm");
		System.out.println("Inicio: "+d1);
		System.out.println("Fim: "+d2);

	}

	// Constructor

	public MMFParser(String path) throws EndOfMMF {
		src = new MMFTokenizer(path);
		currentToken = null;

		sharedStates = new ArrayList<StateInfo>();
		sharedPdfs = new ArrayList<MixPdfInfo>();
		sharedMeans = new ArrayList<MeanInfo>();
		sharedCovs = new ArrayList<CovInfo>();
		sharedTrans = new ArrayList<TransInfo>();
		hmms = new ArrayList<HmmInfo>();
		globalOptions = null;
	}

	/**
	 * Consumes one token and also stores it in currentToken. Lexical and end-of-file errors from
	 * the tokenizer, and a request made when it is no longer ready, all become
	 * SintaxErrorException, so callers only handle syntax errors and token-type errors.
	 */
	private Token nextToken() throws SintaxErrorException {
		if (src.ready()) {
			try {
				currentToken = src.getToken();
			} catch (LexicalErrorException e) {
				throw newSintaxErrorException("Lexical error while reading token");
			} catch (EndOfMMF e) {
				throw newSintaxErrorException("EOF error while reading token");
			}

			return currentToken;
		} else {
			throw newSintaxErrorException("No more tokens to read");
		}
	}

	public void parseTokens() throws SintaxErrorException {

		try {
			// The very first token must be the ~o macro. A TypeException from getMacro here is
			// reported as missing global options.
			if (nextToken().getMacro() != 'o') {
				throw newSintaxErrorException("Invalid macro character for global options");
			}

			// opções globais
			globalOptions = readGlobalOptions();

		} catch (TypeException e) {

			throw newSintaxErrorException("Expected global options definition");
		}

		// Runs until the tokenizer reports no more input. Each pass reads one macro character, its
		// name and its body, and any unknown macro character stops parsing with an error.
		while (src.ready()) {
			try {
				char macroChar = nextToken().getMacro();

				if (macroChar == 's') {

					String stateMacroName;
					try {
						stateMacroName = readString();
					} catch (TypeException ex) {
						throw newSintaxErrorException("Expected state macro name");
					}
					// The name is read before the body, so a top-level state gets a real name,
					// while states written inline inside a model are parsed with a null name.
					StateInfo stateInfo = readStateInfo(stateMacroName);

					sharedStates.add(stateInfo);

				} else if (macroChar == 'm') {

					String pdfMacroName;
					try {
						pdfMacroName = readString();
					} catch (TypeException e) {
						throw newSintaxErrorException("Expected mixture component macro name");
					}

					MixPdfInfo pdfInfo = readMixPdfInfo(pdfMacroName);

					sharedPdfs.add(pdfInfo);

				} else if (macroChar == 'u') {

					String meanMacroName;
					try {
						meanMacroName = readString();
					} catch (TypeException ex) {
						throw newSintaxErrorException("Expected mean macro name");
					}
					MeanInfo meanInfo = readMeanInfo(meanMacroName);
					sharedMeans.add(meanInfo);

				} else if (macroChar == 'v') {

					String covMacroName;
					try {
						covMacroName = readString();
					} catch (TypeException ex) {
						throw newSintaxErrorException("Expected state macro name");
					}
					CovInfo covInfo = readCovInfo(covMacroName);
					sharedCovs.add(covInfo);

				} else if (macroChar == 't') {

					// lê nome da matriz de transição
					String transMacroName;
					try {
						transMacroName = readString();
					} catch (TypeException ex) {
						throw newSintaxErrorException("Expected transition matrix macro name");
					}

					TransInfo transInfo = readTransInfo(transMacroName);
					sharedTrans.add(transInfo);

				} else if (macroChar == 'h') {
					String hmmMacroName;
					try {
						hmmMacroName = readString();
					} catch (TypeException e) {
						throw newSintaxErrorException("Expected hmm macro name");
					}
					
					HmmInfo hmmInfo = readHmmInfo(hmmMacroName);
					hmms.add(hmmInfo);					
					
				} else {
					throw newSintaxErrorException("Invalid macro " + macroChar);
				}

			} catch (TypeException e) {
				throw newSintaxErrorException("Expected any macro definition");
			}
		}

	}

	/**
	 * Linear search of the list for the given kind that returns the first entry whose name
	 * matches, so with duplicate names the earliest definition wins. It returns null when nothing
	 * matches or the character is not s, m, u, v or t. Callers cast the result to the expected
	 * subtype and treat null as an undefined reference.
	 */
	private Macro findMacro(char macroChar, String macroName) {
		// Procura dentro da lista com com macros do tipo dessa requisição
		switch (macroChar) {
		case 's':
			for (int i = 0; i < sharedStates.size(); i++) {
				if (sharedStates.get(i).name.equals(macroName)) {
					return sharedStates.get(i);
				}
			}
			return null;
		case 'm':
			for (int i = 0; i < sharedPdfs.size(); i++) {
				if (sharedPdfs.get(i).name.equals(macroName)) {
					return sharedPdfs.get(i);
				}
			}
			return null;
		case 'u':
			for (int i = 0; i < sharedMeans.size(); i++) {
				if (sharedMeans.get(i).name.equals(macroName)) {
					return sharedMeans.get(i);
				}
			}
			return null;
		case 'v':
			for (int i = 0; i < sharedCovs.size(); i++) {
				if (sharedCovs.get(i).name.equals(macroName)) {
					return sharedCovs.get(i);
				}
			}
			return null;
		case 't':
			for (int i = 0; i < sharedTrans.size(); i++) {
				if (sharedTrans.get(i).name.equals(macroName)) {
					return sharedTrans.get(i);
				}
			}
			return null;
		default:
			return null;
		}

	}

	private Options readGlobalOptions() throws SintaxErrorException {
		// Each flag becomes 1 once its setting is seen, and the loop condition ANDs them, so
		// reading goes on until vector size, covariance kind and pattern type are all set, in any
		// order. Example: <VECSIZE> 39 <NULLD> <MFCC_0_D_A> <DIAGC> stops right after DIAGC. NULLD
		// and STREAMINFO never count toward the exit.
		byte setVecSize = 0, setCovKind = 0, setPatternType = 0;

		Options ops = new Options();

		// lê até que tamanho do vetor, tipo de covariância e tipo de padrão estejam definidos
		while ((setVecSize & setCovKind & setPatternType) == 0) {
			try {
				String tagStr = nextToken().getTag();
				if (tagStr.equals("STREAMINFO")) {
					try {

						// Only one stream is accepted. The stream size is compared with the vector
						// size only if VECSIZE came earlier; if VECSIZE comes later, the stream
						// size is read and discarded unchecked.
						int numberOfStreams = nextToken().getInt();
						if (numberOfStreams == 1) {
							int streamSize = nextToken().getInt();
							if ((setVecSize != 0) && (streamSize != ops.vecSize)) {
								throw newSintaxErrorException("Stream size does not match vector size");
							}
						} else {
							throw newSintaxErrorException("Suport only for one stream");
						}

					} catch (TypeException e) {
						throw newSintaxErrorException("Expected integers to define stream info");
					}
					continue; // STREAMINFO tag nunca é armazenado
				}

				if (tagStr.equals("VECSIZE")) {
					try {
						// A repeated VECSIZE is allowed and the last value wins, unlike the
						// covariance kind, which may be given only once.
						int vecSize = nextToken().getInt();

						if (vecSize < 1) {
							throw newSintaxErrorException("Expected vector size greater than 0");
						}

						ops.vecSize = vecSize;
						setVecSize = 0x01;
						continue;
					} catch (TypeException e) {
						throw newSintaxErrorException("Expected an integer to define vector size");
					}

				}

				if (tagStr.equals("NULLD")) {
					ops.durType = Options.DurType.NULLD;
					continue;
				}

				if (tagStr.equals("DIAGC")) {
					if (setCovKind != 0) {
						throw newSintaxErrorException("Covariance type was already set");
					}
					ops.covType = Options.CovType.DIAGC;
					setCovKind = 0x01;
					continue;
				}

				if (tagStr.equals("INVDIAGC")) {
					if (setCovKind != 0) {
						throw newSintaxErrorException("Covariance type was already set");
					}
					ops.covType = Options.CovType.INVDIAGC;
					setCovKind = 0x01;
					continue;
				}

				// Any tag starting with MFCC is stored whole as the pattern type, for example
				// MFCC_0_D_A.
				if (tagStr.startsWith("MFCC")) {
					ops.patternType = tagStr;
					setPatternType = 0x01;
					continue;
				}

				// Any other tag ends option parsing with an error, so unknown options are never
				// skipped.
				throw newSintaxErrorException("Invalid tag for global options");

			} catch (TypeException e) {
				throw newSintaxErrorException("Expected global options definition");
			}
		}

		return ops;
	}

	/**
	 * A state body is either NUMMIXES n followed by n MIXTURE entries, or a single inline
	 * component that gets weight 1.0, which may begin with a ~u reference.
	 */
	private StateInfo readStateInfo(String stateMacroName) throws SintaxErrorException {
		int nMix = 0;
		MixInfo mixInfo = null;
		
		try {
			// Marks before the lookahead so that, when the state has no NUMMIXES header, reset
			// hands the token back for readMixPdfInfo.
			src.mark();
			Token t = nextToken();

			if (t.isTag() && t.getTag().equals("NUMMIXES")) {

				try {
					nMix = readInt();
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected number of mixture components");
				}

				if (nMix < 1) {
					throw newSintaxErrorException("Expected number of mixture components greater than 0");
				}

				mixInfo = new MixInfo(nMix);

				for (int i = 0; i < nMix; i++) {
					try {
						if (nextToken().getTag().equals("MIXTURE")) {
							int mixCompIndex = -1;
							try {
								// Indices in the file are 1-based and must appear in order. At i =
								// 1 the file must say <MIXTURE> 2; <MIXTURE> 3 would give
								// mixCompIndex 2 and fail.
								mixCompIndex = readInt() - 1;
								if (mixCompIndex != i) {
									throw newSintaxErrorException("Expected mixture component number "+(i+1));
								}
							} catch (TypeException e) {
								throw newSintaxErrorException("Expected mixture component index");
							}

							try {
								mixInfo.weigths[mixCompIndex] = readFloat();

							} catch (TypeException e) {
								throw newSintaxErrorException("Expected mixture component weigth");
							}

							// After the weight, the component is either a ~m reference, which must
							// already be in sharedPdfs, or an inline mean and variance. The mark
							// lets the inline branch give the lookahead token back.
							src.mark();
							t = nextToken();
							if (t.isMacro()) {
								if (t.getMacro() != 'm') {
									throw newSintaxErrorException("Invalid macro character for mixture component");
								}
								String mixCompReference = "";
								try{
									mixCompReference = readString();									
								}catch(TypeException e){
									throw newSintaxErrorException("Expected mixture component macro name");
								}
								MixPdfInfo mixCompInfo = (MixPdfInfo) findMacro(
										'm', mixCompReference);

								if (mixCompInfo == null) {
									throw newSintaxErrorException("Mixture component macro not found");
								}

								mixInfo.pdfs[i] = mixCompInfo;
								
							} else {
								src.reset();
								MixPdfInfo mixCompInfo = readMixPdfInfo(null);
								mixInfo.pdfs[mixCompIndex] = mixCompInfo;
							}

						} else {
							throw newSintaxErrorException("Expected <MIXTURE> tag");
						}
					} catch (TypeException ex) {
						throw newSintaxErrorException("Expected <MIXTURE> tag");
					}

				}

			} else {
				//devolve o token lido
				src.reset();
				
				mixInfo = new MixInfo(1);
				mixInfo.pdfs[0] = readMixPdfInfo(null);
				mixInfo.weigths[0] = 1.0f;
			}

		} catch (TypeException e) {
			// caso 7.3.2 Tied-Mixture Systems in HTK Book
			// como não tem NUMMIXES, nMix continua igual a zero
		}

		return new StateInfo(stateMacroName, mixInfo);
	}

	/**
	 * A component is a mean followed by a variance. Each is either a ~u or ~v reference to an
	 * earlier macro or written inline. An optional GCONST value is consumed and dropped.
	 */
	private MixPdfInfo readMixPdfInfo(String mixCompMacroName)  throws SintaxErrorException {
		MeanInfo mean = null;
		CovInfo cov = null;
		
		try {
			// The same lookahead is used for the mean and then the variance. A macro token must be
			// ~u (then ~v) and name an existing shared entry; any other token is pushed back and
			// parsed as an inline block.
			src.mark();
			Token t = nextToken();

			if (t.isMacro()) {
				if (t.getMacro() != 'u') {
					throw newSintaxErrorException("Invalid macro character for mean");
				}
				try {
					mean = (MeanInfo) findMacro('u', readString());
					if (mean == null) {
						throw newSintaxErrorException("Mean macro not found");
					}
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected mean macro name");
				}

			} else {
				// devolve o token lido
				src.reset();
				mean = readMeanInfo(null);
			}			

			src.mark();
			t = nextToken();

			if (t.isMacro()) {
				if (t.getMacro() != 'v') {
					throw newSintaxErrorException("Invalid macro character for variance");
				}
				try {
					cov = (CovInfo) findMacro('v', readString());
					if (cov == null) {
						throw newSintaxErrorException("Variance macro not found");
					}
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected variance macro name");
				}

			} else {
				// devolve o token lido
				src.reset();
				cov = readCovInfo(null);
			}

			// GCONST is optional; if the next token is not that tag, it is pushed back so the
			// caller sees it.
			src.mark();
			t = nextToken();
			if (t.isTag() && t.getTag().equals("GCONST")) {
				t = nextToken(); // lê e não armazena
			} else {
				// devolve o token lido
				src.reset();
			}

		} catch (TypeException e) {
		}

		// The name is null for inline components and the macro name for top-level ~m definitions.
		return new MixPdfInfo(mixCompMacroName, mean, cov);
	}

	private MeanInfo readMeanInfo(String meanMacroName)  throws SintaxErrorException {
		MeanInfo mean = null;
		try {
			Token t = nextToken();

			// The tag is required because callers only get here after their own lookahead found no
			// ~u reference.
			if (t.getTag().equals("MEAN")) {

				int dim = 0;
				try {
					dim = readInt();
					// The dimension must equal the options' vector size. With VECSIZE 39, <MEAN>
					// 13 is rejected before any values are read.
					if (dim != globalOptions.vecSize) {
						throw newSintaxErrorException("Mean dimension does not match vector size definied in global options");
					}
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected mean dimension");
				}

				float[] meanVector = null;
				try {
					meanVector = readFloatVector(dim);
					mean = new MeanInfo(meanMacroName, meanVector);
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected mean as vector of floats");
				}

			} else {
				throw newSintaxErrorException("Expected <MEAN> tag");
			}

		} catch (TypeException e) {
			throw newSintaxErrorException("Expected <MEAN> tag");
		}

		return mean;
	}

	private CovInfo readCovInfo(String covMacroName)  throws SintaxErrorException {
		CovInfo cov = null;
		try {
			Token t = nextToken();

			if (t.getTag().equals("VARIANCE")) {

				int dim = 0;
				try {
					dim = readInt();
					if (dim != globalOptions.vecSize) {
						throw newSintaxErrorException("Variance dimension does not match vector size defined in global options");
					}
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected variance dimension");
				}

				try {
					float[] vec = readFloatVector(dim);
					// With INVDIAGC, the vector read from the file goes through
					// GeneralMath.invertVector before being stored, so CovInfo holds the converted
					// vector.
					if (globalOptions.covType == Options.CovType.INVDIAGC) {
						vec = GeneralMath.invertVector(vec);
					}
					cov = new CovInfo(covMacroName, vec);
				} catch (TypeException e) {
					throw newSintaxErrorException("Expected variance as vector of floats");
				}

			} else {
				throw newSintaxErrorException("Expected <VARIANCE> tag");
			}

		} catch (TypeException e) {
			throw newSintaxErrorException("Expected <VARIANCE> tag");
		}

		return cov;
	}
	
	private TransInfo readTransInfo(String transMacroName)  throws SintaxErrorException {
		
		TransInfo trans = null;
		try {
			Token t = nextToken();

			if (t.getTag().equals("TRANSP")) {
				
				int nStates = 0;
				try{
					nStates = readInt();
				}catch(TypeException e){
					throw newSintaxErrorException("Expected transition matrix dimension");
				}

				if (nStates < 1) {
					throw newSintaxErrorException("Expected matrix dimension greater than 0");
				}
				
				try{
					// Reads n*n floats row by row, so for n = 3 the first three values form row 0
					// and the next three form row 1.
					float[][] matrix = readFloatMatrix(nStates);
					trans = new TransInfo(transMacroName, matrix);
				}catch(TypeException e){
					throw newSintaxErrorException("Expected transition matrix as a matrix of floats");
				}
									
			}else {
				throw newSintaxErrorException("Expected <TRANSP> tag");
			}	
			
		}catch (TypeException e) {
			throw newSintaxErrorException("Expected <TRANSP> tag");
		}
		
		return trans;
	}
	
	/**
	 * Expects BEGINHMM, NUMSTATES n, the STATE blocks, a transition matrix and ENDHMM, in that
	 * order.
	 */
	private HmmInfo readHmmInfo(String hmmMacroName) throws SintaxErrorException{
		
		HmmInfo hmm = null;
		TransInfo trans = null;
		StateInfo[] states = null;
		
		try {
			Token t = nextToken();

			if (t.getTag().equals("BEGINHMM")) {
							
				int nStates = 0;
				try{
					t = nextToken();
					if(!t.getTag().equals("NUMSTATES")){
						throw newSintaxErrorException("Expected <NUMSTATES> tag");
					}
					try{
						nStates = readInt();
					}catch(TypeException e){
						throw newSintaxErrorException("Expected number of states in hmm");
					}
					
				}catch(TypeException e){
					throw newSintaxErrorException("Expected <NUMSTATES> tag");
				}
				
				// Slots 0 and n-1 are never filled and stay null, because only STATE 2 to n-1 are
				// read, in order. For NUMSTATES 5 the file must give STATE 2, 3 and 4, stored at
				// indices 1 to 3.
				states = new StateInfo[nStates];
				
				for(int i=1;i<(nStates-1);i++){
					try{
						t = nextToken();					
						if(t.getTag().equals("STATE")){
							int sIndex = 0;
							try{
								sIndex = readInt()-1;
								if(sIndex != i){
									throw newSintaxErrorException("Expected state number "+(i+1));
								}
							}catch(TypeException e){
								throw newSintaxErrorException("Expected state index");
							}
							
							// Each state is either a ~s reference to an existing shared state or
							// an inline state body, told apart by one token of lookahead.
							src.mark();
							t = nextToken();
							if(t.isMacro()){
								if(t.getMacro()!='s'){
									throw newSintaxErrorException("Invalid macro character for state");
								}
								
								try{
									StateInfo state = (StateInfo) findMacro('s', readString());
									if(state == null){
										throw newSintaxErrorException("State macro not found");
									}
									states[sIndex]=state;
								}catch(TypeException e){
									throw newSintaxErrorException("Expected state macro name");
								}								
							}else{
								src.reset();
								StateInfo stateInfo = readStateInfo(null);
								states[sIndex] = stateInfo;
							}
							
						}else{
							throw newSintaxErrorException("Expected <STATE> tag");
						}
						
					}catch(TypeException e){
						throw newSintaxErrorException("Expected <STATE> tag");
					}
					
				}
				
				
				
				
				//Lê matriz de transição
				//Ou lê uma matriz de transição já definida em uma macro transp
				
				try{					
					// The transition matrix is either a ~t reference to an existing shared matrix
					// or an inline <TRANSP> block.
					src.mark();
					t = nextToken();					
					if(t.isMacro()){
						if(t.getMacro()!='t'){
							throw newSintaxErrorException("Invalid macro character for transition matrix");
						}
						
						try{
							trans = (TransInfo) findMacro('t', readString());
							if(trans == null){
								throw newSintaxErrorException("Transition matrix macro not found");
							}
							
						}catch(TypeException e){
							throw newSintaxErrorException("Expected matrix transition macro name");
						}
												
					}else{
						src.reset();
						trans = readTransInfo(null);
					}
					
				}catch(TypeException e){
					
				}
					
										
				// ENDHMM must directly follow the transition matrix; nothing may appear between
				// them.
				t = nextToken();
				
				if (t.getTag().equals("ENDHMM")) {					
					hmm = new HmmInfo(hmmMacroName, states, trans);					
				}else{
					throw newSintaxErrorException("Expected <ENDHMM> tag>");
				}
				
			}else{
				throw newSintaxErrorException("Expected <BEGINHMM> tag>");
			}
			
		}catch(TypeException e){
			throw newSintaxErrorException("Expected <BEGINHMM> tag>");
		}
		
		return hmm;
	}

	
	/**
	 * Each of these helpers consumes one token and lets the token's TypeException propagate, so
	 * each caller can turn it into a message about what it expected.
	 */
	private String readString() throws TypeException, SintaxErrorException {
		return nextToken().getString();
	}

	private int readInt() throws TypeException, SintaxErrorException {
		return nextToken().getInt();
	}

	private float readFloat() throws TypeException, SintaxErrorException {
		return nextToken().getFloat();
	}
	
	/**
	 * Reads dim tokens as floats, in order; a dim of 0 gives an empty array and consumes nothing.
	 */
	private float[] readFloatVector(int dim) throws TypeException, SintaxErrorException {

		float[] vec = new float[dim];
		for (int i = 0; i < dim; i++) {
			vec[i] = nextToken().getFloat();
		}

		return vec;
	}

	private float[][] readFloatMatrix(int dim) throws TypeException, SintaxErrorException {

		float[][] matrix = new float[dim][dim];
		
		for (int i = 0; i < dim; i++) {
			for( int j = 0; j < dim; j++){
				matrix[i][j] = nextToken().getFloat();
			}
			
		}
		return matrix;
	}

	
	
	/**
	 * Writes shared transition matrices, then shared states, then models. Each is a header line
	 * with the macro character and the quoted name, followed by the body text. Shared ~m, ~u and
	 * ~v entries get no header of their own; shared states write their components' means and
	 * variances inline. An IOException is reported on standard error and not rethrown.
	 */
	private void writeMMF(String filePath){
		try{
			FileWriter file = new FileWriter(filePath);
			
			for(int i=0;i<sharedTrans.size();i++){
				TransInfo t = sharedTrans.get(i);
				file.write("~t \""+t.name+"\"\n");
				file.write(t.toStringAsInHTK());
				file.flush();
			}
			
			for(int i=0;i<sharedStates.size();i++){
				StateInfo s = sharedStates.get(i);
				file.write("~s \""+s.name+"\"\n");
				file.write(s.toStringAsInHTK());
				file.flush();
			}

			for(int i=0;i<hmms.size();i++){
				HmmInfo hmm = hmms.get(i);
				file.write("~h \"" + hmm.name +"\"\n");
				file.write(hmm.toStringAsInHTK());
				file.flush();
			}
			
			file.close();			
		}catch(IOException e){
			System.err.println("It was not possible creating the MMF file "+filePath);
		}
		
	}
	
	/**
	 * Appends the tokenizer's current line and token details to the message, so the error shows
	 * where reading stopped.
	 */
	private SintaxErrorException newSintaxErrorException(String msg)
	{
		return new SintaxErrorException(msg+"; Before: Line "+src.currentLine()+
				", Token "+src.currentToken()+" "+src.getCurrentToken());
	}

}
