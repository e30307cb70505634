package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import ufpa.asr.frontend.Pattern;
import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs.PhysicalHMM;
import ufpa.asr.hmm.TransitionMatrix;
import ufpa.asr.util.CheckValues;
import ufpa.asr.util.DataLocator;
import ufpa.asr.util.DatabaseManager;
import ufpa.asr.util.End;
import ufpa.asr.util.HTKInterfacer;
import ufpa.asr.util.Print;
import ufpa.asr.util.TableOfLabels;
import ufpa.math.LogDomainCalculator;
import ufpa.math.Matrix;

/**
 * Estimates linear mean transforms for a set of shared continuous HMMs. Each utterance gets a
 * pruned backward pass, then a forward pass that accumulates component occupations. Then one
 * transform is estimated per regression node or baseclass. All probabilities are in log domain;
 * -1E10 stands for log zero, and any value at or below -5E09 counts as zero.
 */
public class SetOfSharedContinuousHMMsAdapter {
	/** kind of adaptation */
	private AdaptConfigurations.AdaptationKind m_adaptationKind;
	/** kind of transform per base class */
	private AdaptConfigurations.TransformKind m_transformKind;
	/** kind of base class definition */
	private AdaptConfigurations.BaseKind m_baseKind;
	/** type of pattern (MFCC, LPC, etc) */
	private Pattern.Type m_patternType;
	/** likelihoods below best - thresh will be pruned */
	private float m_flogPruningThreshold;
	/** pruning increment */
	private float m_fpruningIncrement;
	/** pruning limit */
	private float m_fpruningLimit;
	/** threshold for occupation at node */
	private float m_splitThreshold;
	/** threshold for occupation per PDF */
	private double m_dminimumOccupation;
	/** whether a bias is used for reg classes */
	private boolean m_ouseBias;
	/** for increased level of screen output */
	private int m_nverbose;

	/** vector of baseclasses for each regression class or block */
	public ArrayList<Baseclass> m_baseclasses;
	/** regression tree */
	public RegTree m_regressionTree;
	/** reference to the set of HMMs being adapted */
	public SetOfSharedContinuousHMMsBeingAdapted m_setOfSharedContinuousHMMsBeingAdapted;
	/** local copies of HMMs, made for convenience */
	private PhysicalHMM m_hmms[];
	private TableOfLabels m_tableOfHMMs;

	/** vector of transform matrices (one for each regression class at leaf node) */
	public ArrayList<LinearTransform> m_linearTransforms;

	/** indices of HMMs in current utterance */
	private int m_nindicesOfPhysicalHMMs[];
	/**
	 * Backward log probabilities as [frame][model - m_nfirstHMMInBetaMatrix[frame]][state]. Models
	 * outside a frame's window have no row, and pruned rows are null.
	 */
	private double m_dbeta[][][];
	private int m_nfirstHMMInBetaMatrix[];
	/**
	 * Forward log probabilities of frames t and t-1, one row per model in the utterance, swapped
	 * each frame instead of reallocated.
	 */
	private double m_dalphat[][];
	private double m_dalpha1t[][];
	private PruningInformation m_pruningInformation;
	/** [time][model][state] (without -1 and -N states, which are initial and final non-emitting) */ 
	private float m_flogOutputProbabilities[][][];
	/**
	 * First model of each frame's rows in m_flogOutputProbabilities.
	 */
	private int m_nfirstHMMInOutputProbabilityMatrix[];
	/**
	 * log prob per current utterance (only one utterance is read from database
	 * and processed in each repetition)
	 */
	private double m_dlogProbabilityOfCurrentUtterance;
	/** minimum interval (in number of frames) for each HMM in current utterance */
	private short[] m_sminimumDurations;
	/** Pattern in current utterance */
	private Pattern m_pattern;
	/** Transcription in current utterance */
	private Transcription m_transcription;

	/**
	 * constructor
	 * 
	 * @param p_setOfSharedContinuousHMMsBeingAdapted set of continuous HMMs to be used in the adaptation
	 * @param p_adaptConfigurations configurations used in MLLR/MAP 
	 * @param p_baseclasses vector of baseclasses for each regression class or block
	 * @param p_regressionTree regression tree 
	 */
	public SetOfSharedContinuousHMMsAdapter(
			SetOfSharedContinuousHMMsBeingAdapted p_setOfSharedContinuousHMMsBeingAdapted,
			AdaptConfigurations p_adaptConfigurations, ArrayList<Baseclass> p_baseclasses,
			RegTree p_regressionTree) {

		this.m_setOfSharedContinuousHMMsBeingAdapted = p_setOfSharedContinuousHMMsBeingAdapted;
		//local copies of HMMs, made for convenience
		m_hmms = p_setOfSharedContinuousHMMsBeingAdapted.m_physicalHMMs;
		m_tableOfHMMs = p_setOfSharedContinuousHMMsBeingAdapted.m_tableOfLabels;

		setAdaptConfigurations(p_adaptConfigurations);

		this.m_baseclasses = p_baseclasses;
		this.m_regressionTree = p_regressionTree;
		
	}

	/**
	 * method to make sure we have the same number of elements in the transcription and pattern lists
	 * @param transcriptionList name of file with list of transcriptions to use in the MLLR or MAP adaptation
	 * @param patternList name of file with list of patterns (or features) used in MLLR or MAP adaptation
	 * @return true if all parameters are OK
	 */
	private boolean checkTranscriptionAndPatternLists(
			String transcriptionList, String patternList) {
		
		boolean success = true;
		int nnumberOfElementsInTranscriptionList = DatabaseManager.getNumberOfElementsInList(transcriptionList);
		int nnumberOfElementsInPatternList = DatabaseManager.getNumberOfElementsInList(patternList);
		
		if (nnumberOfElementsInTranscriptionList != nnumberOfElementsInPatternList) {
			success = false;
			Print.warning("Checking transcription and pattern lists: Number of transcriptions does not equal number of patterns. The excedent elements will be discarted");
		}
		
		return success;
		
	}
	
	/**
	 * set configurations used in MLLR or MAP adaptation
	 * @param p_adaptConfigurations configurations used in MLLR/MAP 
	 */
	protected void setAdaptConfigurations(AdaptConfigurations p_adaptConfigurations) {
		
		this.m_nverbose = p_adaptConfigurations.verbose;
		// verbose is checked against 0..10. Level 1 prints summaries, 2 adds per-utterance and
		// per-node details, and 3 and above add per-frame alpha, beta and output values.
		CheckValues.checkIntervalAndExitOnError(m_nverbose,0,10,"verbose");
		this.m_adaptationKind = p_adaptConfigurations.adaptationKind;
		this.m_transformKind = p_adaptConfigurations.transformKind;
		this.m_baseKind = p_adaptConfigurations.baseKind;
		this.m_patternType = p_adaptConfigurations.patternType;
		this.m_flogPruningThreshold = p_adaptConfigurations.pruningThreshold;
		this.m_fpruningIncrement = p_adaptConfigurations.pruningIncrement;
		this.m_fpruningLimit = p_adaptConfigurations.pruningLimit;
		// pruningThreshold and minOccupation are checked against 0..2E30; increment, limit and
		// splitThreshold are taken unchecked.
		CheckValues.checkIntervalAndExitOnError(m_flogPruningThreshold,0.0,2E30F,"pruningThreshold");
		this.m_dminimumOccupation = p_adaptConfigurations.minOccupation;
		CheckValues.checkIntervalAndExitOnError(m_dminimumOccupation,0.0,2E30,"minOccupation");
		this.m_ouseBias = p_adaptConfigurations.useBias;
		this.m_splitThreshold = p_adaptConfigurations.splitThreshold;
				
	}

	/**
	 *  print some general properties about the adaptation
	 */
	private void printGeneralProperties() {
		
		Print.dialog("GENERAL PROPERTIES");
		Print.dialog("Adaptation kind: " + m_adaptationKind);
		Print.dialog("transform kind: " + m_transformKind);
		Print.dialog("Base kind: " + m_baseKind);
		Print.dialog("Pattern type: " + m_patternType);
		
	}
	
	/**
	 * create vector of HMMs present in current transcription
	 * 
	 * @param p_locator current transcription
	 */
	protected void getSequenceOfHMMsFromLabels(DataLocator p_locator) {
		int nnumberOfHMMs = p_locator.getNumberOfSegments();
		
		if (nnumberOfHMMs < 1) {
			End.throwError("Number of segments smaller than 1 in " + p_locator.toString());
		}
		m_nindicesOfPhysicalHMMs = new int[nnumberOfHMMs];
		for (int numberOfHMM = 0; numberOfHMM < nnumberOfHMMs; ++numberOfHMM) {
			String specificLabel = p_locator.getLabelFromGivenSegment(numberOfHMM);
			m_nindicesOfPhysicalHMMs[numberOfHMM] = m_tableOfHMMs.getEntry(specificLabel);
			// getEntry gives -1 for a label the table does not hold.
			if (m_nindicesOfPhysicalHMMs[numberOfHMM] == -1) {
				End.throwError("Couldn't find label " + specificLabel
						+ " associated to any physical or logical HMM.");
			}
		}
	}

	/**
	 * @return number of HMMs in current utterance/transcription
	 */
	private int getNumberOfHMMsInCurrentUtterance() {
		return m_nindicesOfPhysicalHMMs.length;
	}

	/**
	 * get the minimum state duration for every HMM in the current transcription
	 * and sum up all mins to get the minumum length of the utterance
	 * 
	 * @return minimum duration (in # of frames) for an utterance with current
	 *         sequence of HMMs
	 */
	protected int getMinimumDurationForAllHMMsAndSumThemUp() {
		int totalDurationInNumberOfFrames = 0;
		TransitionMatrix[] transitionMatrices;

		m_sminimumDurations = new short[this.m_nindicesOfPhysicalHMMs.length];
		
		//get set of transition matrices
		transitionMatrices = m_setOfSharedContinuousHMMsBeingAdapted.m_transitionMatrices;
		
		for (int numberOfHMM = 0; numberOfHMM < m_nindicesOfPhysicalHMMs.length; ++numberOfHMM) {
			int transitionMatrixIndex = m_setOfSharedContinuousHMMsBeingAdapted.m_physicalHMMs[m_nindicesOfPhysicalHMMs[numberOfHMM]].getTransitionMatrixIndex();
			
			//prepare and get minimum duration of current HMM
			transitionMatrices[transitionMatrixIndex].setMinimumDuration();
			m_sminimumDurations[numberOfHMM] = transitionMatrices[transitionMatrixIndex].getMinimumDuration();
			//accumulate current minimum durations
			totalDurationInNumberOfFrames += m_sminimumDurations[numberOfHMM];

			// Two tee models in a row are rejected. Index 0 may not be a tee, as checked after the
			// loop, so the pair 0,1 needs no check here.
			if (numberOfHMM > 1)
				if ((m_sminimumDurations[numberOfHMM] == 0)
						&& (m_sminimumDurations[numberOfHMM - 1] == 0)) {
					End.throwError("Cannot have successive Tee models.");
				}
		}
		if ((m_sminimumDurations[0] == 0)
				|| (m_sminimumDurations[m_sminimumDurations.length - 1] == 0)) {
			End.throwError("CreateInsts: Cannot have Tee models at start or end of transcription.");
		}
		return totalDurationInNumberOfFrames;
	}

	/**
	 * allocate memory space for alpha matrix (there's alpha[t] & alpha[t-1]) for each active HMM
	 * 
	 * @param p_nnumberOfHMMsInCurrentUtterance number of HMMs in current utterance/transcription 
	 */
	private void allocateSpaceForAlphaMatrices(int p_nnumberOfHMMsInCurrentUtterance) {

		m_dalphat = new double[p_nnumberOfHMMsInCurrentUtterance][];
		m_dalpha1t = new double[p_nnumberOfHMMsInCurrentUtterance][];
		for (int q = 0; q < p_nnumberOfHMMsInCurrentUtterance; ++q) {
			int number_of_states = m_hmms[m_nindicesOfPhysicalHMMs[q]].getNumberOfStates();
			m_dalphat[q] = new double[number_of_states];
			m_dalpha1t[q] = new double[number_of_states];
		}
	}

	/**
	 * calculate alpha matrix for every HMM at every instant in the utterance.
	 * also call the methods to calculate and accumulate the occupation probability
	 */
	public void calculateForwardValuesAndAccumulateStatistic() {

		int t;
		int[] active_range = new int[2];
		int nnumberOfHMMsInCurrentUtterance;
		
		//get number of HMMs in current transcription
		nnumberOfHMMsInCurrentUtterance = this.m_nindicesOfPhysicalHMMs.length;

		// allocate alpha matrices
		allocateSpaceForAlphaMatrices(nnumberOfHMMsInCurrentUtterance);

		// init alpha
		calculateForwardValuesForTimeEqualToZero(active_range, nnumberOfHMMsInCurrentUtterance);

		// calculate and accumulate new occupation probability for every mixture
		// of active HMMs at time t=0
		calculateAndAccumulateOccupationProbsForActiveHMMsAtGivenTime(
				active_range[0], active_range[1], 0);

		int nnumberOfFrames = m_pattern.getNumberOfFrames();
		// for all frames of current utterance (but 1st)
		for (t = 1; t < nnumberOfFrames; ++t) {
			// do a step calculating a single (complete) alpha
			stepAlpha(t, active_range, nnumberOfHMMsInCurrentUtterance, nnumberOfFrames);

			// calculate and accumulate new occupation probability for every
			// mixture of current set of active HMMs at time t
			calculateAndAccumulateOccupationProbsForActiveHMMsAtGivenTime(
					active_range[0], active_range[1], t);
		}

	}

	/**
	 * calculate values of initial (forward) alpha matrix for every HMM at time
	 * t = 0
	 * 
	 * @param p_active_range active range in number of HMMs
	 * @param p_nnumberOfHMMsInCurrentUtterance number of HMMs in current utterance/transcription
	 */
	private void calculateForwardValuesForTimeEqualToZero(int[] p_active_range,
			int p_nnumberOfHMMsInCurrentUtterance) {

		int number_of_states;
		double curr_alpha;
		double log_t = 0;
		int q;

		double sum;
		int j;

		PruningInformation pruning = m_pruningInformation;
		// eq0 comes from the beta pass, so calculateBackwardMatrix must have run for this
		// utterance before this method.
		int eq0 = pruning.m_sqHi[0];

		for (q = 0; q <= eq0; ++q) {
			PhysicalHMM current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];
			TransitionMatrix transition_matrix = current_model.getTransitionMatrix();
			float[][] current_atrans = transition_matrix.getMatrixInLogDomain();

			number_of_states = current_model.getNumberOfStates();
			// At frame 0 the first model starts with log 1 = 0. A later model is entered only
			// through tee transitions, so its entry value is the previous model's entry value plus
			// that model's entry-to-exit log probability (log_t, set at the end of the previous
			// iteration; q == 0 never reads it).
			curr_alpha = m_dalphat[q][0] = (q == 0) ? 0.0 : ((m_dalphat[q - 1][0] > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
					&& (log_t > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) ? m_dalphat[q - 1][0]
					+ log_t : LogDomainCalculator.m_dLOG_ZERO;

			float[] outprobs = m_flogOutputProbabilities[0][q - m_nfirstHMMInOutputProbabilityMatrix[0]];
			if (outprobs == null) {
				End.throwError("Outprob NULL in model " + q + " in calculateForwardValuesForTimeEqualToZero");
			}

			// Only emitting states 1..N-2 take output probabilities. outprobs has no entries for
			// the non-emitting entry and exit states, hence the index j-1.
			for (j = 1; j < number_of_states - 1; ++j) {
				log_t = current_atrans[0][j];
				m_dalphat[q][j] = (log_t > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) ? curr_alpha
						+ log_t + outprobs[j - 1] : LogDomainCalculator.m_dLOG_ZERO;
			}

			// The exit-state value is the log-sum, over emitting states, of alpha plus the
			// transition into the exit state.
			sum = LogDomainCalculator.m_dLOG_ZERO;
			for (j = 1; j < number_of_states - 1; ++j) {
				curr_alpha = m_dalphat[q][j];
				log_t = current_atrans[j][number_of_states - 1];
				if ((log_t > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
						&& (curr_alpha > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
					log_t = curr_alpha + log_t;
					sum = LogDomainCalculator.add(sum, log_t);
				}
			}
			m_dalphat[q][number_of_states - 1] = sum;
			log_t = current_atrans[0][number_of_states - 1];
		}

		// Models above the first frame's beta limit cannot be active at t=0, so their alphas are
		// set to log zero.
		zeroAlpha(eq0 + 1, p_nnumberOfHMMsInCurrentUtterance - 1);
		p_active_range[0] = 0;
		p_active_range[1] = eq0;
	}

	/**
	 * get the maximum value of alpha*beta (in log domain) for model p_q and the
	 * models it can be reached from through tee transitions
	 * 
	 * @param p_q index of HMM in current utterance
	 * @param p_t time index of the beta matrix (t-1)
	 * @param p_qlo lowest HMM to sum down to
	 * @return max value of alpha*beta (in log-domain)
	 */
	private double maxModelProb(int p_q, int p_t, int p_qlo) {

		double max_alpha_beta = 0;
		if (p_q == 0) {
			max_alpha_beta = LogDomainCalculator.m_dLOG_ZERO;
		} else {
			double[] bq;
			float[][] current_atrans;
			int number_of_states;
			int j;

			double curr_alpha_beta;

			// A model outside the beta window at p_t has no beta row, so it counts as log zero
			// (-1E10).
			if ((p_q - 1 - m_nfirstHMMInBetaMatrix[p_t] < 0)
					|| (p_q - 1 - m_nfirstHMMInBetaMatrix[p_t] >= m_dbeta[p_t].length))
				bq = null;
			else
				bq = m_dbeta[p_t][p_q - 1 - m_nfirstHMMInBetaMatrix[p_t]];

			PhysicalHMM model_qm1 = m_hmms[m_nindicesOfPhysicalHMMs[p_q - 1]];
			TransitionMatrix transition_matrix = model_qm1.getTransitionMatrix();
			current_atrans = transition_matrix.getMatrixInLogDomain();

			number_of_states = model_qm1.getNumberOfStates();
			max_alpha_beta = (bq == null) ? LogDomainCalculator.m_dLOG_ZERO
					: m_dalphat[p_q - 1][number_of_states - 1]
							+ bq[number_of_states - 1];
			curr_alpha_beta = LogDomainCalculator.m_dLOG_ZERO;

			// Walk down only through models that a tee transition can cross. The check uses the
			// transition matrix of the model examined in the previous step (q-1 on the first
			// pass), and the walk stops at the first one whose entry-to-exit log probability is
			// log zero.
			for (j = p_q - 1; j > p_qlo; --j) {
				if (current_atrans[0][number_of_states - 1] <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
					break;

				if ((j - 1 - m_nfirstHMMInBetaMatrix[p_t] < 0)
						|| (j - 1 - m_nfirstHMMInBetaMatrix[p_t] >= m_dbeta[p_t].length))
					bq = null;
				else
					bq = m_dbeta[p_t][j - 1 - m_nfirstHMMInBetaMatrix[p_t]];

				PhysicalHMM model_jm1 = m_hmms[m_nindicesOfPhysicalHMMs[j - 1]];
				transition_matrix = model_jm1.getTransitionMatrix();
				current_atrans = transition_matrix.getMatrixInLogDomain();
				number_of_states = model_jm1.getNumberOfStates();

				curr_alpha_beta = (bq == null) ? LogDomainCalculator.m_dLOG_ZERO
						: m_dalphat[j - 1][number_of_states - 1]
								+ bq[number_of_states - 1];
				if (curr_alpha_beta > max_alpha_beta)
					max_alpha_beta = curr_alpha_beta;
			}
		}
		PhysicalHMM model_q = m_hmms[m_nindicesOfPhysicalHMMs[p_q]];
		int number_of_states = model_q.getNumberOfStates();
		double[] bq;
		double curr_alpha_beta;
		if ((p_q - m_nfirstHMMInBetaMatrix[p_t] < 0)
				|| (p_q - m_nfirstHMMInBetaMatrix[p_t] >= m_dbeta[p_t].length))
			bq = null;
		else
			bq = m_dbeta[p_t][p_q - m_nfirstHMMInBetaMatrix[p_t]];

		// The exit state of q is left out here; it is taken into account when model q+1 is
		// evaluated.
		if (bq != null) {
			int i;
			double[] aq = m_dalphat[p_q];
			for (i = 0; i < number_of_states - 1; ++i) {
				curr_alpha_beta = aq[i] + bq[i];
				if (curr_alpha_beta > max_alpha_beta)
					max_alpha_beta = curr_alpha_beta;
			}
		}
		return max_alpha_beta;
	}

	/**
	 * do a step calculating a single alpha at every instant in the utterance.
	 * this do not include the first time instant (which is done in another
	 * method)
	 * 
	 * @param p_t current time instant t
	 * @param p_active_range active range in number of HMMs
	 * @param p_nnumberOfHMMsInCurrentUtterance number of HMMs in current utterance/transcription
	 * @param p_nnumberOfFrames number of frames in current utterance
	 */
	private void stepAlpha(int p_t, int[] p_active_range,
			int p_nnumberOfHMMsInCurrentUtterance, int p_nnumberOfFrames) {

		int eq = 0;
		int sq = 0;
		double last_sq_trans_prob = 0;

		PruningInformation pruning = m_pruningInformation;
		sq = pruning.m_sqLo[p_t - 1];
		double fminFrwdP = m_dlogProbabilityOfCurrentUtterance;

		// Raise the lower bound past models whose best alpha*beta at t-1 lies more than
		// m_fminFrwdP (10 in log domain) below the utterance log probability. Passing m_sqHi[p_t]
		// means no model survives, which is fatal.
		while ((fminFrwdP - maxModelProb(sq, p_t - 1, sq)) > pruning.m_fminFrwdP) {
			sq++;
			if (sq > pruning.m_sqHi[p_t]) {
				End.throwError("StepAlpha: Alpha prune failed sq(" + sq + ") > qHi(" + pruning.m_sqHi[p_t] + ").");
			}
		}

		// The alpha window is kept inside this frame's beta window, because the occupation step
		// reads a beta row for every active model.
		if (sq < pruning.m_sqLo[p_t]) {
			sq = pruning.m_sqLo[p_t];
		}

		// Without tees a path advances at most one model per frame, so the upper bound starts one
		// model above the previous frame's top. It is then lowered past pruned models.
		if (pruning.m_sqHi[p_t - 1] < (p_nnumberOfHMMsInCurrentUtterance - 1)) {
			eq = pruning.m_sqHi[p_t - 1] + 1;
		} else {
			eq = pruning.m_sqHi[p_t - 1];
		}

		while (((fminFrwdP - maxModelProb(eq, p_t - 1, sq)) > pruning.m_fminFrwdP)) {
			eq--;
			if (eq < sq) {
				End.throwError("StepAlpha: Alpha prune failed eq(" + eq + ") < sq(" + sq + ").");
			}
		}

		// Tee models (minimum duration 0) can be crossed without using a frame, so the window is
		// stretched over them. It is then capped by the beta window so that every active model has
		// a beta row.
		while ((eq < (p_nnumberOfHMMsInCurrentUtterance - 1))
				&& (m_sminimumDurations[eq] == 0)) {
			eq++;
		}
		if (eq > pruning.m_sqHi[p_t])
			eq = pruning.m_sqHi[p_t];

		// Swap the two alpha buffers: m_dalpha1t now holds frame t-1, and m_dalphat is overwritten
		// for frame t. The swap must come before zeroAlpha, which writes into m_dalphat.
		double[][] tmp = m_dalpha1t;
		m_dalpha1t = m_dalphat;
		m_dalphat = tmp;

		// Fill in zeros in alpha window below sq
		if (sq > 0) {
			zeroAlpha(0, sq - 1);
		}
		// Get the number of states of the model before sq
		int model_qm1_states;
		if (sq == 0) {
			model_qm1_states = 0;
		} else {
			model_qm1_states = m_hmms[m_nindicesOfPhysicalHMMs[sq - 1]].getNumberOfStates();
		}

		int q;
		for (q = sq; q <= eq; ++q) {

			int model_qm1_states_last = model_qm1_states;
			PhysicalHMM current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];

			// From here model_qm1_states holds the state count of model q. The next iteration
			// copies it into model_qm1_states_last to read q's exit state as that of the
			// predecessor.
			model_qm1_states = current_model.getNumberOfStates();

			TransitionMatrix transition_matrix = current_model.getTransitionMatrix();
			float[][] current_atrans = transition_matrix.getMatrixInLogDomain();

			double[] curr_alphat = m_dalphat[q];
			double[] prev_alpha = m_dalpha1t[q];

			if (prev_alpha == null) {
				End.throwError("StepAlpha: laq gone wrong!");
			}

			float[] outprobs = m_flogOutputProbabilities[p_t][q - m_nfirstHMMInOutputProbabilityMatrix[p_t]];

			if (outprobs == null) {
				End.throwError("StepAlpha: Outprob NULL at time " + p_t + " model " + q + " in StepAlpha");
			}

			// The entry state of q at frame t is reached from the exit state of q-1 at frame t-1
			// (m_dalpha1t after the swap). It is also reached from q-1's entry state at frame t
			// through q-1's tee transition, when q-1 was computed in this same frame.
			// last_sq_trans_prob holds q-1's entry-to-exit log probability only because it was set
			// at the end of the previous iteration; for q == sq it is not used.
			if (q == 0) {
				curr_alphat[0] = LogDomainCalculator.m_dLOG_ZERO;
			} else {
				curr_alphat[0] = m_dalpha1t[q - 1][model_qm1_states_last - 1];
				if (q > sq && last_sq_trans_prob > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
					curr_alphat[0] = LogDomainCalculator.add(curr_alphat[0],
							(m_dalphat[q - 1][0] + last_sq_trans_prob));
				}
			}

			int i, j;
			for (j = 1; j < model_qm1_states - 1; ++j) {
				double sum = LogDomainCalculator.m_dLOG_ZERO;
				last_sq_trans_prob = current_atrans[0][j];
				sum = (last_sq_trans_prob > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) ? ((last_sq_trans_prob) + curr_alphat[0]) : sum;

				for (i = 1; i < model_qm1_states - 1; ++i) {
					double log_t = current_atrans[i][j];
					double curr_alpha = prev_alpha[i];
					if ((log_t <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
							|| (curr_alpha <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
						continue;
					} else {
						log_t = curr_alpha + log_t;
						sum = LogDomainCalculator.add(sum, log_t);
					}
				}
				curr_alphat[j] = sum + outprobs[j - 1];
			}

			double sum = LogDomainCalculator.m_dLOG_ZERO;
			for (j = 1; j < model_qm1_states - 1; ++j) {
				double log_t = current_atrans[j][model_qm1_states - 1];
				double curr_alpha = curr_alphat[j];

				if ((log_t > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
						&& (curr_alpha > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
					double lsum = curr_alpha + log_t;
					sum = LogDomainCalculator.add(sum, lsum);
				}
			}
			curr_alphat[model_qm1_states - 1] = sum;
			last_sq_trans_prob = current_atrans[0][model_qm1_states - 1];
		}

		if (eq < (p_nnumberOfHMMsInCurrentUtterance - 1)) {
			zeroAlpha(eq + 1, p_nnumberOfHMMsInCurrentUtterance - 1);
		}
		p_active_range[0] = sq;
		p_active_range[1] = eq;
	}

	/**
	 * fill a set of related HMMs (in the range) with a log probability of
	 * -1.0E10
	 * 
	 * @param p_nfirstHMM first HMM to fill with zeros
	 * @param p_nlastHMM last HMM to fill with zeros
	 */
	private void zeroAlpha(int p_nfirstHMM, int p_nlastHMM) {

		PhysicalHMM current_model;

		for (int q = p_nfirstHMM; q <= p_nlastHMM; ++q) {
			current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];
			int number_of_states = current_model.getNumberOfStates();
			double[] curr_alpha = m_dalphat[q];
			for (int i = 0; i < number_of_states; ++i) {
				curr_alpha[i] = LogDomainCalculator.m_dLOG_ZERO;
			}
		}
	}

	/**
	 * calculate and accumulate the new occupation probability for every mixture
	 * in active HMMs at given time
	 * 
	 * @param p_qlo lowest active HMM
	 * @param p_qhi highest active HMM
	 * @param p_time_t current time instant
	 */
	private void calculateAndAccumulateOccupationProbsForActiveHMMsAtGivenTime(
			int p_qlo, int p_qhi, int p_time_t) {

		PhysicalHMM current_model;
		float[] obsv = m_pattern.getParametersOfGivenFrame(p_time_t);
		int t, q;

		int number_of_states;
		double[] curr_alphat, curr_beta;
		int j;
		double sum;
		double occupation_prob;

		for (q = p_qlo; q <= p_qhi; ++q) {
			current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];

			if (m_nverbose >= 3) {
				Print.dialog("\n Frame t = " + (p_time_t + 1));
				String curr_model_label = this.m_tableOfHMMs.getFirstLabel(m_nindicesOfPhysicalHMMs[q]);
				Print.dialog("\tQ = " + (q + 1) + " / physical HMM = "
						+ curr_model_label);
			}
			number_of_states = current_model.getNumberOfStates();
			curr_alphat = m_dalphat[q];
			curr_beta = m_dbeta[p_time_t][q - m_nfirstHMMInBetaMatrix[p_time_t]];

			if (m_nverbose >= 3) {
				Print.putString("\talpha:");
				for (int a=0; a < curr_alphat.length; ++a) {
					Print.putString("\t" + curr_alphat[a]);
				}
				Print.putString("\n");
				Print.putString("\tbeta:");
				for (int a=0; a < curr_beta.length; ++a) {
					Print.putString("\t" + curr_beta[a]);
				}
				Print.putString("\n");
			}

			for (t = 1; t < number_of_states - 1; ++t) {
				// occupation_prob is log(alpha*beta/P) for state t; here t indexes emitting
				// states, not time.
				occupation_prob = curr_alphat[t] + curr_beta[t]
						- m_dlogProbabilityOfCurrentUtterance;

				// skip states whose occupation (in log domain) is negligible
				if (occupation_prob < LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
					continue;

				// get set of Gaussian components and weights
				int mixture_index = current_model.getMixtureIndexOfGivenState(t);
				MixtureOfGaussianPDFsBeingAdapted mixture_of_gaussian_pdfs = m_setOfSharedContinuousHMMsBeingAdapted.getMixturesOfGaussianPDFsBeingAdapted()[mixture_index];

				float[] probs = mixture_of_gaussian_pdfs.calculateIndividualProbabilities(obsv);
				// The last entry of probs is subtracted from every component term. So sum below is
				// state occupation + log weight + component log density - x, the component's share
				// in log domain.
				float x = probs[probs.length - 1];

				int number_of_components = mixture_of_gaussian_pdfs.getNumberOfGaussians();

				float[] weight_vector_in_log_domain = mixture_of_gaussian_pdfs.getComponentsWeightsInLogDomain();

				for (j = 0; j < number_of_components; ++j) {
					// do nothing with this component if probability is sharp 0
					// logs
					if (probs[j] < LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)
						continue;

					sum = occupation_prob + weight_vector_in_log_domain[j]
							+ probs[j] - x;
					// Components whose occupation lies more than m_fminFrwdP below 0 in log domain
					// are not accumulated.
					if (-sum < m_pruningInformation.m_fminFrwdP) {
						// The exponential of a double underflows below about -708.3, so smaller
						// logs count as 0.
						double occ = sum > -708.3f ? LogDomainCalculator.calculateExp(sum) : 0.0;
						mixture_of_gaussian_pdfs.updateStatisticsOfGivenGaussian(j, occ, obsv);
					}
				}
			}
		}
	}

	/**
	 * calculate the backward (beta) matrix for current utterance
	 * 
	 * @return true if a path was found in the beta pass
	 */
	protected boolean calculateBackwardMatrix() {
		boolean calculation_performed_successfully = false;

		// get number of frames in utterance and number of HMMs in current transcription
		int nnumberOfFrames = m_pattern.getNumberOfFrames();
		int nnumberOfHMMsInCurrentUtterance = this.m_nindicesOfPhysicalHMMs.length;

		// print some debug info, if needed
		if (m_nverbose >= 2) {
			Print.dialog(" Pattern with " + nnumberOfFrames + " frames");
			Print.dialog(" # of HMMs in current utterance: " + nnumberOfHMMsInCurrentUtterance);
		}

		PruningInformation pruning = this.m_pruningInformation;
		double curr_pruningThreshold = pruning.m_flogPruningThreshold;

		//used in while-loop below
		double logProbOfCurrentUtterance;

		// Each pass rebuilds the taper, because the beta pass narrows m_sqLo and m_sqHi in place.
		do {
			pruning.setBeamTaper(m_sminimumDurations, nnumberOfHMMsInCurrentUtterance, nnumberOfFrames);
			pruning.m_sqHi[nnumberOfFrames - 1] = (short) nnumberOfHMMsInCurrentUtterance;
			logProbOfCurrentUtterance = allocateAndCalculateBackwardAndOutputProbabilities();

			if (logProbOfCurrentUtterance > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
				break;
			} else {
				Print.warning("Path not found in beta pass. Bad data or over pruning.");
				// With no increment a retry would repeat the same pass, so the first failure is
				// final.
				if (pruning.pruneInc == 0.0F) {
					break;
				}
				// The threshold grows by pruneInc per retry and is applied only while it stays
				// within pruneLim; the loop ends once it passes. Example: threshold 250, increment
				// 150 and limit 1000 try 250, 400, 550, 700, 850 and 1000.
				curr_pruningThreshold += pruning.pruneInc;
				if (curr_pruningThreshold <= pruning.pruneLim) {
					pruning.m_flogPruningThreshold = (float) curr_pruningThreshold;
					Print.warning("Retrying beta pass using pruning threshold = " + curr_pruningThreshold);
				}
			}
		} while (curr_pruningThreshold <= pruning.pruneLim);

		if (logProbOfCurrentUtterance < LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
			return calculation_performed_successfully;
		}
		calculation_performed_successfully = true;
		if (m_nverbose >= 1) {
			Print.dialog("\n At pruning threshold = " + curr_pruningThreshold);
			Print.dialog(" Utterance probability = " + logProbOfCurrentUtterance);
			Print.dialog(" Utterance probability per frame = "
					+ (logProbOfCurrentUtterance / nnumberOfFrames));
		}
		// This is stored only on success; the forward pass and the occupation normalization
		// subtract it.
		m_dlogProbabilityOfCurrentUtterance = logProbOfCurrentUtterance;
		return calculation_performed_successfully;
	}

	/**
	 * allocate memory for beta matrix and fills it at the same time with
	 * backward log probability values
	 */
	private double allocateAndCalculateBackwardAndOutputProbabilities() {

		int ghi = 0, glo = 0;
		double g_curr_beta = -1.0;
		int t;
		int i, q;
		int number_of_states_last = 0;
		int number_of_states;
		double[] curr_beta = null;
		float[][] current_atrans;
		double pexitu_last = 0;
		double pexitu;
		PhysicalHMM current_model;
		PruningInformation pruning = this.m_pruningInformation;

		int nnumberOfHMMsInCurrentUtterance = getNumberOfHMMsInCurrentUtterance();

		// prepare output probability matrix
		int nnumberOfFrames = m_pattern.getNumberOfFrames();
		m_flogOutputProbabilities = new float[nnumberOfFrames][][];
		m_nfirstHMMInOutputProbabilityMatrix = new int[nnumberOfFrames];

		// prepare beta matrix
		m_dbeta = new double[nnumberOfFrames][][];
		m_nfirstHMMInBetaMatrix = new int[nnumberOfFrames];

		// prepare vector of g_curr_beta values
		double best_g_curr_beta_per_model[] = new double[nnumberOfHMMsInCurrentUtterance];

		// time t == nnumberOfFrames
		pruning.m_sqHi[nnumberOfFrames - 1] = (short) (nnumberOfHMMsInCurrentUtterance - 1);
		glo = pruning.m_sqLo[nnumberOfFrames - 1];

		if (m_nverbose >= 3) {
			Print.dialog("\n Frame t = " + (nnumberOfFrames));
		}

		calculateOutputProbabilitiesOfActiveHMMsAtGivenTime(
				m_pattern.getParametersOfGivenFrame(nnumberOfFrames - 1),
				nnumberOfFrames - 1, nnumberOfHMMsInCurrentUtterance - 1, // ghi
				glo);

		m_dbeta[nnumberOfFrames - 1] = createBetaQ(glo, (nnumberOfHMMsInCurrentUtterance - 1), nnumberOfHMMsInCurrentUtterance);
		m_nfirstHMMInBetaMatrix[nnumberOfFrames - 1] = glo;
		g_curr_beta = LogDomainCalculator.m_dLOG_ZERO;
		int g_curr_beta_q = -1;

		if (m_nverbose >= 3) {
			Print.dialog("\tBackward probabilities at time t = " + (nnumberOfFrames));
		}

		for (q = nnumberOfHMMsInCurrentUtterance - 1; q >= glo; --q) {
			current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];
			TransitionMatrix transition_matrix = current_model.getTransitionMatrix();
			current_atrans = transition_matrix.getMatrixInLogDomain();

			number_of_states = current_model.getNumberOfStates();

			curr_beta = m_dbeta[nnumberOfFrames - 1][q - glo] = new double[number_of_states];
			// The last model's exit state gets log 1 = 0. A lower model's exit at the final frame
			// can only go on through tee transitions. So it takes the exit value of q+1 plus q+1's
			// entry-to-exit log probability, which is why q runs downward.
			curr_beta[number_of_states - 1] = (q == (nnumberOfHMMsInCurrentUtterance - 1)) ? 0.0
					: m_dbeta[nnumberOfFrames - 1][q + 1 - glo][number_of_states_last - 1] + pexitu_last;

			for (t = 1; t < number_of_states - 1; ++t) {

				if (current_atrans[t][number_of_states - 1] <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD ||
						curr_beta[number_of_states - 1] <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
					curr_beta[t] = LogDomainCalculator.m_dLOG_ZERO;
				} else {
					curr_beta[t] = current_atrans[t][number_of_states - 1] + curr_beta[number_of_states - 1];
				}

				if (curr_beta[t] > g_curr_beta) {
					g_curr_beta = curr_beta[t];
					g_curr_beta_q = q;
				}
			}

			float[] outprobs = m_flogOutputProbabilities[nnumberOfFrames - 1][q - m_nfirstHMMInOutputProbabilityMatrix[nnumberOfFrames - 1]];

			double sum = LogDomainCalculator.m_dLOG_ZERO;
			for (i = 1; i < number_of_states - 1; i++) {
				pexitu = current_atrans[0][i];
				double lgb = curr_beta[i];

				if ((pexitu > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) && (lgb > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
					double lt = pexitu + outprobs[i - 1];
					lt = lt + lgb;
					sum = LogDomainCalculator.add(sum, lt);
				}
			}
			// Entry-state beta: the log-sum, over emitting states, of the entry transition, the
			// output probability at this frame and that state's beta.
			curr_beta[0] = sum;

			if (m_nverbose >= 3) {
				Print.putString("\tQ" + (q + 1) + ":\t");
				for (int ii = 0; ii < curr_beta.length; ii++) {
					Print.putString((ii + 1) + "  " + curr_beta[ii] + "    ");
				}
				Print.putString("\n");
			}

			number_of_states_last = number_of_states;
			pexitu_last = current_atrans[0][number_of_states - 1];
		}

		if (m_nverbose >= 3) {
			Print.dialog("\tBeta beam at t = " + (nnumberOfFrames) + " : " + (glo + 1) + "->" + (nnumberOfHMMsInCurrentUtterance));
			Print.dialog("\tgMax = " + g_curr_beta + " at Q" + (g_curr_beta_q + 1));
		}

		//for the rest of frames
		for (t = nnumberOfFrames - 2; t >= 0; --t) {

			if (m_nverbose >= 3) {
				Print.dialog("\n Frame t = " + (t + 1));
			}
			g_curr_beta = LogDomainCalculator.m_dLOG_ZERO;
			g_curr_beta_q = -2;

			ghi = pruning.m_sqHi[t + 1];
			// Frame t's window starts at t+1's top. At the bottom a path may still be one model
			// lower than at t+1, so glo takes the larger of m_sqLo[t] and m_sqLo[t+1]-1, or 0 when
			// t+1 already starts at 0.
			if (pruning.m_sqLo[t + 1] == 0) {
				glo = 0;
			} else {
				if (pruning.m_sqLo[t] >= pruning.m_sqLo[t + 1]) {
					glo = pruning.m_sqLo[t];
				} else {
					glo = pruning.m_sqLo[t + 1] - 1;
				}
			}

			// prepare the bottom end of this frame
			while ((glo > 0) && (m_sminimumDurations[glo - 1] == 0))
				--glo;

			calculateOutputProbabilitiesOfActiveHMMsAtGivenTime(
					m_pattern.getParametersOfGivenFrame(t), t,
					ghi, glo);

			m_dbeta[t] = createBetaQ(glo, ghi, nnumberOfHMMsInCurrentUtterance);
			m_nfirstHMMInBetaMatrix[t] = glo;

			if (m_nverbose > 3)
				Print.dialog("\tBackward probabilities at time t = " + (t + 1));

			for (q = ghi; q >= glo; --q) {
				double best_g_curr_beta_this_q = LogDomainCalculator.m_dLOG_ZERO;
				
				current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];
				TransitionMatrix transition_matrix = current_model.getTransitionMatrix();
				current_atrans = transition_matrix.getMatrixInLogDomain();

				number_of_states = current_model.getNumberOfStates();

				curr_beta = m_dbeta[t][q - glo] = new double[number_of_states];

				// Rows of frame t+1 are indexed from that frame's first model; a model outside
				// that window has no row and is treated as null.
				double[] prev_beta = (((q - m_nfirstHMMInBetaMatrix[t + 1]) < 0)
						|| ((q - m_nfirstHMMInBetaMatrix[t + 1]) >= m_dbeta[t + 1].length)) ? null
						: m_dbeta[t + 1][q - m_nfirstHMMInBetaMatrix[t + 1]];

				double[] prev_above_beta = (((q + 1 - m_nfirstHMMInBetaMatrix[t + 1]) < 0)
						|| ((q + 1 - m_nfirstHMMInBetaMatrix[t + 1]) >= m_dbeta[t + 1].length)) ? null
						: (q == (nnumberOfHMMsInCurrentUtterance - 1)) ? null
						: m_dbeta[t + 1][q + 1 - m_nfirstHMMInBetaMatrix[t + 1]];

				float[] outprobs2 = (((q - m_nfirstHMMInOutputProbabilityMatrix[t + 1]) < 0)
						|| ((q - m_nfirstHMMInOutputProbabilityMatrix[t + 1]) >= m_flogOutputProbabilities[t + 1].length)) ? null
						: m_flogOutputProbabilities[t + 1][q - m_nfirstHMMInOutputProbabilityMatrix[t + 1]];

				// The exit of q at t leads into q+1, which emits frame t+1, so it takes q+1's
				// entry-state beta at t+1.
				curr_beta[number_of_states - 1] = (prev_above_beta == null) ? LogDomainCalculator.m_dLOG_ZERO : prev_above_beta[0];

				// If q+1 was filled at this frame and has a tee transition, the exit of q can also
				// pass through q+1 in zero frames. pexitu_last and number_of_states_last belong to
				// q+1 because q runs downward.
				if ((q < ghi) && (pexitu_last > LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
					double lsum = m_dbeta[t][q + 1 - glo][number_of_states_last - 1];
					lsum = lsum + pexitu_last;
					curr_beta[number_of_states - 1] = LogDomainCalculator.add(curr_beta[number_of_states - 1], lsum);
				}

				// Each emitting state reads only the exit state at t and values of frame t+1, so
				// the order over i does not matter.
				for (i = number_of_states - 2; i > 0; --i) {
					if (current_atrans[i][number_of_states - 1] <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD ||
							curr_beta[number_of_states - 1] <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
						curr_beta[i] = LogDomainCalculator.m_dLOG_ZERO;
					} else {
						curr_beta[i] = current_atrans[i][number_of_states - 1]
								+ curr_beta[number_of_states - 1];
					}

					// Staying in the same model is possible only if q was inside the window at
					// t+1; outprobs2 holds the output probabilities of frame t+1.
					if ((q >= pruning.m_sqLo[t + 1])
							&& (q <= pruning.m_sqHi[t + 1])) {
						for (int j = 1; j < number_of_states - 1; ++j) {
							double unpr_beta = prev_beta[j];
							double pexitu2 = current_atrans[i][j];

							if ((pexitu2 <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) || (unpr_beta <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD))
								continue;

							double lsum = (pexitu2 + outprobs2[j - 1]) + unpr_beta;
							curr_beta[i] = LogDomainCalculator.add(curr_beta[i], lsum);
						}
					}

					if (curr_beta[i] > best_g_curr_beta_this_q) {
						best_g_curr_beta_this_q = curr_beta[i];
					}

					if (curr_beta[i] > g_curr_beta) {
						g_curr_beta = curr_beta[i];
						g_curr_beta_q = q;
					}
				}

				float[] outprobs = m_flogOutputProbabilities[t][q - m_nfirstHMMInOutputProbabilityMatrix[t]];

				double sum = LogDomainCalculator.m_dLOG_ZERO;
				for (i = 1; i < number_of_states - 1; ++i) {
					pexitu = current_atrans[0][i];
					double lgb = curr_beta[i];

					if ((pexitu <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) || (lgb <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD)) {
						continue;
					} else {
						double lt = pexitu + outprobs[i - 1];
						lt = lt + lgb;
						sum = LogDomainCalculator.add(sum, lt);
					}
				}
				curr_beta[0] = sum;
				// Only emitting states count towards the per-model best used for pruning below.
				best_g_curr_beta_per_model[q] = best_g_curr_beta_this_q;
				
				if (m_nverbose >= 3) {
					Print.putString("\tQ" + (q + 1) + ":\t");
					for (int ii = 0; ii < curr_beta.length; ii++) {
						Print.putString((ii + 1) + "  " + curr_beta[ii] + "    ");
					}
					Print.putString("\n");
				}
				
				number_of_states_last = number_of_states;
				pexitu_last = current_atrans[0][number_of_states - 1];
			}
			// Drop models from the top whose best emitting beta lies more than the pruning
			// threshold below the frame's best, then any above the taper limit. Emptying the
			// window means no path.
			while ((g_curr_beta - best_g_curr_beta_per_model[ghi]) > pruning.m_flogPruningThreshold) {
				m_dbeta[t][ghi - glo] = null;
				--ghi;
				if (ghi < 0) {
					return LogDomainCalculator.m_dLOG_ZERO;
				}
			}

			while (pruning.m_sqHi[t] < ghi) {
				m_dbeta[t][ghi - glo] = null;
				--ghi;
				if (ghi < 0) {
					return LogDomainCalculator.m_dLOG_ZERO;
				}
			}

			pruning.m_sqHi[t] = (short) ghi;

			// increase lower pruning limit, if neccessary
			int qlo = glo;
			// Same pruning from the bottom. The narrowed limits are written back and later bound
			// the forward pass.
			while ((g_curr_beta - best_g_curr_beta_per_model[qlo]) > pruning.m_flogPruningThreshold) {
				m_dbeta[t][qlo - glo] = null;
				++qlo;
				if (qlo > ghi) {
					return LogDomainCalculator.m_dLOG_ZERO;
				}
			}

			pruning.m_sqLo[t] = (short) qlo;
			if (m_nverbose >= 3) {
				Print.dialog("\tBeta beam at t = " + (t + 1) + " : " + (qlo + 1) + "->" + (ghi + 1));
				Print.dialog("\tgMax = " + g_curr_beta + " at Q" + (g_curr_beta_q + 1));
			}
		}
		// curr_beta is the last array filled, that of the lowest model of the window at the
		// earliest frame processed. Its entry-state value is returned as the log probability of
		// the whole utterance. A value at or below -5E09 is reported as -1E10, meaning no path.
		double unpr_beta = curr_beta[0];
		if (unpr_beta <= LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
			return LogDomainCalculator.m_dLOG_ZERO;
		}
		return unpr_beta;
	}

	/**
	 * calculate value of output probability for every HMM active at given time
	 * 
	 * @param p_obsv correspondent frame
	 * @param t current time instant
	 * @param p_nlastHMM last active HMM in current beta matrix
	 * @param p_nfirstHMMInBetaMatrix first HMM in beta matrix
	 */
	private void calculateOutputProbabilitiesOfActiveHMMsAtGivenTime(
			float[] p_obsv, int t, int p_nlastHMM, int p_nfirstHMMInBetaMatrix) {
		
		// Rows reach one model below the requested lowest (unless that is 0), up to
		// p_nlastHMM inclusive, indexed as q minus the stored first model. Example: lowest 3
		// and top 7 give first = 2 and 6 rows.
		if (p_nfirstHMMInBetaMatrix>0)
			p_nfirstHMMInBetaMatrix--;
		
		m_flogOutputProbabilities[t] = new float[p_nlastHMM - p_nfirstHMMInBetaMatrix + 1][];
		m_nfirstHMMInOutputProbabilityMatrix[t] = p_nfirstHMMInBetaMatrix;
		
		if (m_nverbose >= 3)
			Print.dialog("\tOutput probabilities at time t = " + (t + 1));
		
		for (int q = p_nlastHMM; q >= p_nfirstHMMInBetaMatrix; --q) {
			PhysicalHMM current_model = m_hmms[m_nindicesOfPhysicalHMMs[q]];
			int number_of_states = current_model.getNumberOfStates();			
			m_flogOutputProbabilities[t][q - p_nfirstHMMInBetaMatrix] = new float[number_of_states-2];
			float[] outprobs = m_flogOutputProbabilities[t][q  - p_nfirstHMMInBetaMatrix];			
			for (int s=1; s< number_of_states-1; ++s)
				outprobs[s-1] = calculateOutputProbabilityOfGivenStateAtGivenTime(p_obsv, current_model, s, t);
			
			if (m_nverbose >= 3) {
				Print.putString("\tQ" + (q + 1) + ":\t");
				for (int ii = 0; ii < m_flogOutputProbabilities[t][q - p_nfirstHMMInBetaMatrix].length; ii++) {
					Print.putString((ii + 1) + "  " + m_flogOutputProbabilities[t][q - p_nfirstHMMInBetaMatrix][ii] + "    ");
				}
				Print.putString("\n");
			}
		}
	}

	/**
	 * calculate value of output probability for given state of given HMM at
	 * given time
	 * 
	 * @param p_obsv current observation/frame
	 * @param p_current_model current physical HMM we are processing
	 * @param p_nstateNumber current state within current HMM
	 * @param p_ntime current time instant
	 * @return output probability in log domain
	 */
	private float calculateOutputProbabilityOfGivenStateAtGivenTime(float[] p_obsv, PhysicalHMM p_current_model,
			int p_nstateNumber, int p_ntime) {
		float lop;
		
		int mixtureIndex = p_current_model.getMixtureIndexOfGivenState(p_nstateNumber);
		MixtureOfGaussianPDFsBeingAdapted multiVariateMixturePDF = (MixtureOfGaussianPDFsBeingAdapted)(m_setOfSharedContinuousHMMsBeingAdapted.m_mixturesOfGaussianPDFs[mixtureIndex]);
		
		// Mixtures are shared between states and models, so a mixture already evaluated at this
		// frame returns its cached value instead of being recomputed.
		if (multiVariateMixturePDF.m_ntimeForWhichProbabilityIsValid == p_ntime) {
			lop = multiVariateMixturePDF.getLastCalculatedLogProbability();
		} else {
			lop = multiVariateMixturePDF.calculateLogProbability(p_obsv,p_ntime);
		}
	
		return lop;
	}
	
	/**
	 * Output probabilities are cached per mixture by frame index, and frame indices restart at 0
	 * with every utterance. So this must run before each utterance, or a mixture could return a
	 * value computed for the same frame number of an earlier utterance.
	 */
	protected void resetTimeForWhichOutputProbabilitiesAreValid() {
		int number_of_mixture_components = m_setOfSharedContinuousHMMsBeingAdapted.m_mixturesOfGaussianPDFs.length;
		for (int i = 0; i< number_of_mixture_components; ++i) {
			m_setOfSharedContinuousHMMsBeingAdapted.m_mixturesOfGaussianPDFs[i].resetTimeForWhichProbabilityIsValid();
		}
	}
	
	/**
	 * create beta values to a set of related HMMs (in q...ghi range)
	 * 
	 * @param q first HMM to use
	 * @param ghi last HMM to use
	 * @param nnumberOfHMMsInCurrentUtterance number of HMMs in current utterance
	 * @return initialized array of backward values
	 */
	private double[][] createBetaQ(int q, int ghi,
			int nnumberOfHMMsInCurrentUtterance) {
		// Rows are clamped to existing models; callers index them as q minus the stored first
		// model.
		if (q < 0)
			q = 0;
		if (ghi > (nnumberOfHMMsInCurrentUtterance - 1)) {
			ghi = nnumberOfHMMsInCurrentUtterance - 1;
		}
		return new double[ghi - q + 1][];
	}

	/**
	 * direct way to access the adaptation process
	 * 
	 * @param patternList name of file with list of patterns
	 * @param transcriptionList name of file with list of transcriptions
	 */
	public void adaptSetOfHMMs(String patternList, String transcriptionList) {

		if (m_nverbose >= 1) {
			printGeneralProperties();
		}
		
		//reset occupation counts and statistics from all mixtures
		m_setOfSharedContinuousHMMsBeingAdapted.zeroAccumulatorsOfAllMixtureComponents();
		
		//check if transcription and pattern list have the same length (decide which to take into account)
		checkTranscriptionAndPatternLists(transcriptionList, patternList);
		
		String[] strings = new String[2];
		strings[0] = transcriptionList;
		strings[1] = patternList;
		DatabaseManager dbm = new DatabaseManager(strings, true);
		
		if (m_nverbose >= 1) {
			Print.dialog("\nInicial pruning threshold = " + m_flogPruningThreshold +
					"; pruning increment = " + m_fpruningIncrement +
					"; maximum pruning threshold = " + m_fpruningLimit);
			Print.dialog("# of physical HMMs = " + m_hmms.length);
			Print.dialog("# of logical HMMs = " + m_tableOfHMMs.getTotalNumberOfLabels());
		}
		
		//current text
		String[] textmp;
		String transcription_pathname, pattern_pathname;

		int number_of_utterances = 0;
		int number_of_valid_utterances = 0;

		// readNextElements is called before the first check and at the end of every pass,
		// including the skip below; a continue without it would read the same pair again.
		for (dbm.readNextElements(); dbm.isThereDataToRead(); ) {
			
			//read current path names of transcriptions and data
			textmp = dbm.getLastElements();
			if (textmp == null)
				break;
			
			//get references to transcription
			transcription_pathname = textmp[0];
			
			//get reference to file with patterns/utterance
			pattern_pathname = textmp[1];
			if (m_nverbose >= 1) {
				Print.dialog("\nProcessing data: " + pattern_pathname + "; transcription in file " + transcription_pathname);
			}
			
			//get pattern
			m_pattern = HTKInterfacer.getPatternFromFile(pattern_pathname);

			//get transcription
	        m_transcription = Transcription.readTranscriptionFromFileGivenTableOfLabels(transcription_pathname,m_tableOfHMMs);

	        if ((m_pattern == null) || (m_transcription == null)) {
	        	Print.warning("One of the objects (pattern or transcription) is null. Loop will ignore current pair and continue reading.");
	        	dbm.readNextElements();
	        	continue;
	        }
			
			int number_of_frames = m_pattern.getNumberOfFrames();
			
			//get sequence of HMM indices. Specified in the transcription file obtained by calling method above and previously read
			m_nindicesOfPhysicalHMMs = m_transcription.getIndicesOfPhysicalHMMs();
			
			//get minimum duration of current utterance
			int nminimumUtteranceDuration = getMinimumDurationForAllHMMsAndSumThemUp();
			if (nminimumUtteranceDuration > number_of_frames) {
				Print.warning("Unable to traverse " + nminimumUtteranceDuration + " states in " + number_of_frames + " frames. " +
						"Loop will ignore current pair and continue reading.");
				dbm.readNextElements();
				continue;
			}

			// The pruning arrays are sized by the frame count, so a new instance is built per
			// utterance.
			m_pruningInformation = new PruningInformation(number_of_frames, m_flogPruningThreshold, m_fpruningIncrement, m_fpruningLimit);
			
			resetTimeForWhichOutputProbabilitiesAreValid();
			
			//compute backward matrix in current utterance
			if (calculateBackwardMatrix()) {
				// Statistics are accumulated only for utterances whose beta pass found a path.
				++number_of_valid_utterances;				
				
				calculateForwardValuesAndAccumulateStatistic();				
				
			} else {
				Print.error("Error calculating beta matrix for file " + pattern_pathname);
			}
			++number_of_utterances;
			// read next transcription and pattern (until end of data)
			dbm.readNextElements();
		}
		dbm.finalizeDataReading();

		if (m_nverbose >= 1) {
			Print.dialog("\nTotal number of utterances = " + number_of_utterances);
			Print.dialog("Number of valid utterances = " + number_of_valid_utterances);
		}
		
		// Without a valid utterance no transform is estimated and the means stay as they were.
		if (number_of_valid_utterances == 0 ) {
			Print.warning("No valid utterance. Models will not be adapted.");
			return;
		}
				
		// adjust transformation for every state or node, depending on adaptation kind
		// adjust (adapt) Gaussian components for every state or node, depending on adaptation kind
		boolean success = generateAdaptXForm();
		if (success) {
			if (m_nverbose >= 1) {
				Print.dialog("Total number of transforms generated: " + m_linearTransforms.size());
				Print.putString("Adapting models... ");
			}
			adaptModels();
			if (m_nverbose >= 1) {
				Print.putString("OK.\n");
			}
		}
	}
	
	/* ------------------------------------------------------- generateAdaptXForm //
	 * 
	 * Generate the Transform. First initialisation is done, then the regression
	 * tree is searched to determine the best transforms for the given data
	 * 
	 */
	private boolean generateAdaptXForm() {
		boolean success = false;
		
		if (m_nverbose >= 1) {
			Print.dialog("\nInitializing adaptation...");
		}
		
		// TREE cuts the regression tree at m_splitThreshold; BASE builds one transform per
		// baseclass. Any other kind returns false and no model is adapted.
		if (m_adaptationKind == AdaptConfigurations.AdaptationKind.TREE) {
			m_regressionTree.thresh = m_splitThreshold;
			success = parseTree();
		} else if ( m_adaptationKind == AdaptConfigurations.AdaptationKind.BASE) {
			success = genClassXForm();
		}
		
		return success;
	}

	/**
	 * General generation of XForm for mode BASE. This works with any set of base
	 * classes (i.e. simple fixed regression class tree). Essentially it just
	 * zips through the base class list clist, accumulating the sufficient
	 * statistics and then estimating the transform.
	 * 
	 * @return true if successful
	 */
	private boolean genClassXForm() {
		int cnum = 0;
		m_linearTransforms = new ArrayList<LinearTransform>();
		
		// for each current baseclass b
		for (int i = 0; i < m_baseclasses.size(); i++) {
			
			Baseclass currentBaseclass = m_baseclasses.get(i);
			LinearTransformAccumulator linearTransformAccumulator = currentBaseclass.m_transformAccumulator;
			
			// An accumulator already stored in the baseclass is reused and not cleared here.
			// Otherwise a fresh one is used, and it is not stored back.
			if (linearTransformAccumulator == null) {
				// create new accumulator for this Base class (xkind,basesize,accbuff);
				linearTransformAccumulator = new LinearTransformAccumulator(
						this.m_transformKind,
						m_setOfSharedContinuousHMMsBeingAdapted.getSpaceDimension(),
						0.0, m_ouseBias);
			}

			// generate accumulates for each mixture component
			ArrayList<ClusterLink> clist = currentBaseclass.clist;

			// for Each mixture component
			for (int m = 0; m < clist.size(); m++) {
				AccMixPDFStats((PDFBeingAdapted)clist.get(m).mp,linearTransformAccumulator);
			}

			// Without a component above the minimum occupation the statistics are all zero and
			// cannot be inverted: the class gets no transform and its Gaussians keep their means.
			if (linearTransformAccumulator.m_docc == 0) {
				Print.warning("No occupation for baseclass " + currentBaseclass.getClassNumber() + ". Its Gaussians will not be adapted.");
				continue;
			}

			// after zipping through the current set of models, estimate the transform
			LinearTransform linearTransform = EstXForm(linearTransformAccumulator);

			// cnum overwrites the number set in EstXForm; both equal the position in
			// m_linearTransforms plus one.
			cnum++;
			linearTransform.xformNumber = cnum;
			this.m_linearTransforms.add(linearTransform);
			currentBaseclass.m_linearTransform = linearTransform;			
		}
		return true;
	}

	/**
	 * General parsing of tree for mltic transforms. This generates the
	 * appropriate mix of transforms by cutting the tree such that the occupation
	 * at each node is higher than the given threshold, tau. This is a risk based
	 * transform generation scheme.
	 * 
	 * @return true if there are any trainable (well trained) transforms
	 */
	private boolean parseTree() {
		ArrayList<Baseclass> mytlist;
		float tau;

		tau = m_regressionTree.thresh;

		// Set occupation at each node
		if (SetNodeOcc(m_regressionTree.root) < tau) {
			Print.warning("Occupation at the root of the regression tree is below the split threshold " + tau + ". Models will not be adapted.");
			return false;
		}

		// store a list of transforms that will be generated
		this.m_linearTransforms = new ArrayList<LinearTransform>();

		mytlist = new ArrayList<Baseclass>();

		// Traverse the tree from the root node to form mltic transform
		ParseNode(m_regressionTree.root, mytlist, tau);

		if (m_linearTransforms.size() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Name: ParseNode Desc: recursively traverse regression tree and apply
	 * transforms
	 * 
	 * @param p_root_node current node of the tree
	 * @param mytlist list receiving the baseclasses not yet covered by a transform
	 * @param tau occupation threshold
	 * @return true if the baseclasses of this node still need a transform from a higher level
	 */
	private boolean ParseNode(RegNode p_root_node, ArrayList<Baseclass> mytlist, float tau) {
		int i;
		boolean train;
		boolean rtn;
		ArrayList<Baseclass> tmlist;
		Baseclass b;
		tmlist = mytlist;

		if (m_nverbose >= 2) {
			Print.dialog("Node " + p_root_node.nodeIndex + "(" + p_root_node.nodeOcc + ")");
		}
		
		// A node above tau takes a fresh list, so its subtree's leftover baseclasses stop here.
		// Children above tau make their own transform and return false. Children at or below tau
		// add their baseclasses to tmlist and return true, and then one transform for this node
		// covers them.
		if (p_root_node.nodeOcc > tau) {// Trainable by itself
			// ok to store transforms at this level
			train = false; // need to check if any child nodes are trainable
			tmlist = new ArrayList<Baseclass>(); // must not pass baseclasses up
			// the hierarchy
			if (p_root_node.numChild > 0) {// Not at a leaf node
				// Try each child node as possible destination pointed to by dsu
				for (i = 0; i < p_root_node.numChild; i++) {
					rtn = ParseNode(p_root_node.child[i], tmlist, tau);
					if (rtn) {
						train = true;
					}
				}
				if (train) {
					GenXForm(p_root_node, tmlist); // Create transform for this node.
				}
			} else {
				// At a leaf node, create transform for its baseclass
				b = findBaseclass(p_root_node.classNumber);
				if (b==null) {
					End.throwError("Baseclass not found");
				}
				tmlist.add(b);
				GenXForm(p_root_node, tmlist);
			}
			rtn = false; // Tell higher level node that transform is generated.
		} else {// < tau
			// Need to return to higher level the baseclasses for this level or
			// lower
			if (p_root_node.numChild > 0) {// Not at a leaf node
				// A node at or below tau adds its leaves' baseclasses to the parent's list and
				// returns true, leaving the transform to the nearest ancestor above tau.
				for (i = 0; i < p_root_node.numChild; i++) {
					ParseNode(p_root_node.child[i], tmlist, tau);
				}
			} else {
				// At a leaf node, add baseclass to list
				b = findBaseclass(p_root_node.classNumber);
				if (b==null) {
					End.throwError("Baseclass not found");
				}
				tmlist.add(b);
			}
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Create Transform Name: GenXForm Desc: Creates transform for baseclass
	 * 
	 * @param p_nodeOfTree
	 * @param list
	 */
	private void GenXForm(RegNode p_nodeOfTree, ArrayList<Baseclass> list) {
		int i, size;
		Baseclass b;
		LinearTransformAccumulator linearTransformAccumulator;
		LinearTransform linearTransform;

		if (m_nverbose >= 2) {
			Print.dialog("Using node " + p_nodeOfTree.nodeIndex + "("
					+ p_nodeOfTree.nodeOcc + ") to adapt baseclasses:");
			for (i = 0; i < list.size(); i++) {
				b = list.get(i);
				Print.putString(" " + b.getClassNumber());
			}
			Print.putString("\n");
		}

		// creates xform accumulator for this base class
		size = this.m_setOfSharedContinuousHMMsBeingAdapted.getSpaceDimension();
		linearTransformAccumulator = new LinearTransformAccumulator(
				this.m_transformKind, size, 0.0, m_ouseBias);
		
		// generate the stats for this model
		AccNodeStats(p_nodeOfTree, linearTransformAccumulator, list);
		
		// estimate the transform
		linearTransform = EstXForm(linearTransformAccumulator);
		this.m_linearTransforms.add(linearTransform);

		// set the pointer for this transform on all the baseclass elements
		for (i = 0; i < list.size(); i++) {
			b = list.get(i);
			b.m_linearTransform = linearTransform;
		}
	}

	/**
	 * Estimate required elements of Transformation Name: EstXForm Desc:
	 * 
	 * @param linearTransformAccumulator
	 * @return
	 */
	private LinearTransform EstXForm(LinearTransformAccumulator linearTransformAccumulator) {
		LinearTransform linearTransform;
		int dim;
		int nnumberOfTransforms;
		
		nnumberOfTransforms = this.m_linearTransforms.size();
		dim = this.m_setOfSharedContinuousHMMsBeingAdapted.getSpaceDimension();
		// The transform number is the count of transforms already stored plus one; only MLLRMEAN
		// is estimated.
		linearTransform = new LinearTransform(dim, m_ouseBias, ++nnumberOfTransforms);
		
		switch (linearTransformAccumulator.m_xkind) {
		case MLLRMEAN:
			EstMLLRMeanXForm(linearTransformAccumulator, linearTransform);
			break;
		default:
			End.throwError("Transform kind not currently supported"); 
			break;
		}

		// Print some statistics about the estimation of this xform
		if (m_nverbose >= 1) {
			Print.dialog("Estimated XForm " + linearTransform.xformNumber + " using " +
					linearTransformAccumulator.m_docc + " observations\n");
		}
		return linearTransform;
	}

	private void EstMLLRMeanXForm(LinearTransformAccumulator linearTransformAccumulator, LinearTransform linearTransform) {
		int vs, ip, vs2;
		double[][]tmpG = null;
		double[][]invG;
		boolean bias;
		double[][] A;

		double[] bias2 = linearTransform.bias;
		if (bias2==null) {
			bias = false;
		} else {
			bias = true;
		}
		vs = linearTransformAccumulator.m_ndim;
		vs2 = (bias)? vs+1 : vs;
		tmpG = new double[vs2][vs2];
		A = linearTransform.getTransformMatrix();
		// Each row ip of the mean transform solves its own system. The lower triangle in m_dG[ip]
		// is expanded to a full symmetric matrix, inverted and multiplied by row ip of m_dZ. With
		// a bias the vectors gain a last element 1, and the bias comes from the last row of the
		// inverse.
		for (ip = 0; ip < vs; ++ip) { //line by line
			Matrix.Tri2DMat(linearTransformAccumulator.m_dG[ip],tmpG);
			Jama.Matrix oMat = new Jama.Matrix(tmpG);
			// Jama throws a RuntimeException when the matrix is singular.
			Jama.Matrix invMat = oMat.inverse();
			invG = invMat.getArray();
			for (int i = 0; i < vs; ++i) {// Calculate the Weight Matrix
				for (int j = 0; j < vs2; j++) {				
					// Results are added into A, so its entries must start at zero.
					A[ip][i] += invG[i][j] * linearTransformAccumulator.m_dZ[ip][j];
				}
			}
			
			if (bias) {
				bias2[ip]=0;
				for (int i=0; i < vs2;i++) {
					bias2[ip] += invG[vs2-1][i] * linearTransformAccumulator.m_dZ[ip][i];
				}
			}
		}
	}

	/**
	 * write in a file a matrix (2d arrayDouble) separated by spaces
	 * 
	 * @param nome
	 *            - variable name in matlab (WxB=N*kernel, etc)
	 * @param mat2Write
	 * @param fileName
	 */
	private void writeMatrixInMatlabFormat(String nome, double[][] mat2Write, String fileName) {
		// For a 2x2 matrix this writes W=[ 1.0 2.0; 3.0 4.0;]; and mat2Write needs at least one
		// row.
		int linhas = mat2Write.length;
		int colunas = mat2Write[0].length;
		try {
			FileWriter fw = new FileWriter(new File(fileName));
			fw.write(nome + "=[");
			for (int i = 0; i < linhas; i++) {
				for (int j = 0; j < colunas; j++) {
					fw.write(" " + mat2Write[i][j]);
				}
				fw.write(";");
			}
			fw.write("];");
			fw.flush();
			fw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * recursively zip through and accumulate the sufficient statistics for this
	 * node (if the node is trainable) or get the baseclass info.
	 * 
	 * @param p_nodeOfTree
	 * @param linearTransformAccumulator
	 * @param list
	 */
	private void AccNodeStats(RegNode p_nodeOfTree, LinearTransformAccumulator linearTransformAccumulator, ArrayList<Baseclass> list) {
		int i;
		Baseclass b;

		if (p_nodeOfTree.numChild > 0) {
			// Not at a leaf node so call AccNodeStats for each child node
			for (i = 0; i < p_nodeOfTree.numChild; i++) {
				AccNodeStats(p_nodeOfTree.child[i], linearTransformAccumulator, list);
			}
		} else {
			// Were at a leaf node so find the baseclass
			b = findBaseclass(p_nodeOfTree.classNumber);
			if (b==null) { 
				End.throwError("Baseclass not found");
			}
			// Generate the accumulates for each mixture component
			ArrayList<ClusterLink> clist = b.clist;
			for (i = 0; i < clist.size(); i++) {
				AccMixPDFStats((PDFBeingAdapted) clist.get(i).mp, linearTransformAccumulator);
			}
		}
	}

	/**
	 * Accumulate the sufficient statistics for the given mixture component.
	 * 
	 * @param mp
	 * @param linearTransformAccumulator
	 */
	private void AccMixPDFStats(PDFBeingAdapted mp, LinearTransformAccumulator linearTransformAccumulator) {
		float occ;
		occ = (float) mp.getOccupation();

		// Components at or below m_dminimumOccupation add nothing, not even to m_docc.
		if (occ > m_dminimumOccupation) {
			linearTransformAccumulator.m_docc += occ;
			switch (linearTransformAccumulator.m_xkind) {
			case MLLRMEAN:
				AccMLLRPDFStats(mp,linearTransformAccumulator);
				break;
			default:
				End.throwError("Support only for MLLRMEAN");
				break;
			}
		}
	}

	/**
	 * Accumulate current occupation and mean data for the given PDF.
	 * 
	 * @param p_pdfBeingAdapted
	 * @param p_linearTransformAccumulator
	 */
	private void AccMLLRPDFStats(PDFBeingAdapted p_pdfBeingAdapted,
			LinearTransformAccumulator p_linearTransformAccumulator) {
		
		float[] mean;
		float[] inverse_of_variance_vector=null;
		double[] dMu;
		double occ;
		float inv;
		int vs;
		int i, j, k;

		mean = p_pdfBeingAdapted.getMean();
		occ = p_pdfBeingAdapted.getOccupation();
		dMu = p_pdfBeingAdapted.getProductOccXObs();

		// Only diagonal covariances are accepted.
		if (p_pdfBeingAdapted.getCovarianceType() == GaussianPDF.CovarianceType.DIAGONAL) {
			inverse_of_variance_vector = p_pdfBeingAdapted.getInverseVariances();
		} else {
			End.throwError("Support only for Gaussian PDF with Diagonal Covariance");
			return;
		}

		vs = mean.length;

		// Per dimension i, with inverse variance v and occupation n: Z[i][j] += dMu[i]*mean[j]*v
		// and G[i][j][k] += n*v*mean[j]*mean[k], kept only for k <= j since G is symmetric.
		// Example: mean {1,2}, n = 2, v = 0.5 add 1, 2 and 4 to G[i][0][0], G[i][1][0] and
		// G[i][1][1].
		for (i = 0; i < vs; i++) {// for each dimension
			inv = inverse_of_variance_vector[i];
			float invTimesOcc = (float) occ * inv;
			for (j = 0; j < vs; j++) {//
				p_linearTransformAccumulator.m_dZ[i][j] += dMu[i] * mean[j] * inv;
				for (k = 0; k <= j; k++) {
					p_linearTransformAccumulator.m_dG[i][j][k] += invTimesOcc * mean[j] * mean[k];
				}
				if (m_ouseBias) {
					p_linearTransformAccumulator.m_dG[i][vs][j] += invTimesOcc * mean[j];
				}
			}
			// The bias treats the mean as extended by 1 at position vs.
			if (m_ouseBias) { // update bias covariances
				p_linearTransformAccumulator.m_dZ[i][vs] += dMu[i] * inv;
				p_linearTransformAccumulator.m_dG[i][vs][vs] += invTimesOcc;
			}
		}

	}

	/**
	 * Gives the occupation at this node. If at a nonleaf node then get the sum
	 * of the children's occupation. If at a leaf node the find the appropriate
	 * baseclass and return the sum of the mixture components occupations
	 * 
	 * @param p_regNode_root
	 * @return occupation at this node in the tree
	 */
	private float SetNodeOcc(RegNode p_regNode_root) {
		float occ;
		Baseclass b;
		PDFBeingAdapted mp;

		occ = 0.0f;
		if (p_regNode_root.numChild > 0) {
			// Set occupation be sum of children occupations
			for (int i = 0; i < p_regNode_root.numChild; i++) {
				occ += SetNodeOcc(p_regNode_root.child[i]);
			}
		} else {
			// at regression base class so find appropriate baseclass
			b = findBaseclass(p_regNode_root.classNumber);
			if (b==null) {
				End.throwError("Baseclass not found");
			}

			// and sum up occ for each component
			ArrayList<ClusterLink> pdfList = b.clist;
			for (int m = 0; m < pdfList.size(); m++) {
				mp = (PDFBeingAdapted) pdfList.get(m).mp;
				occ += mp.getOccupation();
			}
		}
		// The sum is stored on the node for ParseNode; occupations are summed in float.
		p_regNode_root.nodeOcc = occ;
		return occ;
	}

	/**
	 * find the Baseclass with the given class number
	 * 
	 * @param classNumber
	 * @return Baseclass with the given class number, or null otherwise
	 */
	private Baseclass findBaseclass(int classNumber) {
		Baseclass baseclass = null;
		// Linear search; the first baseclass with a matching number wins.
		for (int i = 0; i < this.m_baseclasses.size(); i++) {
			baseclass = m_baseclasses.get(i); 
			if (baseclass.getClassNumber() == classNumber) return baseclass;			
		}
		return null; 
	}

	/**
	 * Every mean is replaced in place by its baseclass's transform, so a second run transforms
	 * already adapted means.
	 */
	private void adaptModels() {
		for (int i = 0; i < m_baseclasses.size(); ++i) {
			Baseclass baseclass = m_baseclasses.get(i);
			if (baseclass.m_linearTransform == null)
				continue;
			ArrayList<ClusterLink> clist = baseclass.clist;
			for (int j = 0; j < clist.size(); ++j) {
				ClusterLink clusterLink = clist.get(j);
				GaussianPDF gaussian = clusterLink.mp;
				adaptMean(gaussian,baseclass.m_linearTransform);
			}
		}
	}

	/**
	 * adapt mean of current mixture component
	 * 
	 * @param m1
	 * @param linearTransform
	 */
	private void adaptMean(GaussianPDF m1, LinearTransform linearTransform) {
		float[] mean;		
		float[] adaptedMean;
		double[][] transformMatrix;
		double[] bias;
		
		int dim = linearTransform.m_dtransformMatrix.length;
		if (dim != m1.getMean().length) {
			End.throwError("Transform dimension " + dim + " does not match mean dimension.");
		}
		// The new mean is A*mean plus the bias when present, computed from a copy. Example: A =
		// {{2,0},{0,1}}, bias {1,0} and mean {1,3} give {3,3}.
		mean = m1.getMean().clone();
		adaptedMean = new float[dim];
		transformMatrix = linearTransform.m_dtransformMatrix;
		for (int i = 0; i < dim; ++i) {
			float sum = 0;
			for (int j = 0; j < dim; ++j) {
				sum += transformMatrix[i][j] * mean[j];
			}
			adaptedMean[i] = sum;
		}

		bias = linearTransform.bias;
		if (bias!=null) {
			for (int i = 0; i < dim; ++i) {					
				adaptedMean[i] = (float) (adaptedMean[i] + bias[i]);
			}
		}
		m1.setMean(adaptedMean);		
	}

	/**
	 * inner class to accumulate information about statistics for pruning, such
	 * as likelihoods and Beta index limits
	 * 
	 */
	public class PruningInformation {
		/** kmax: beamwidth (number of HMMs) */
		int m_nmaxBeamWidth = 0;
		
		/** dmax: best unpruned alpha-beta (in log domain) for rescaling */
		float m_fmaxAlphaBeta = -1E10F;
		
		/** pmax: lowest alpha-beta for rescaling */
		float m_minAlphaBeta = 1.0f;
		
		/** pruning threshold is kept here */
		float m_flogPruningThreshold;
		
		/** lo Beta index limit per frame */
		short[] m_sqLo;
		
		/** hi Beta index limit per frame */
		short[] m_sqHi;
		
		/** pruning threshold increment and limit */
		float pruneInc = 0;
		/**
		 * These defaults are kept only by the two-argument constructor.
		 */
		float pruneLim = 2000.0f;
		
		/** fwdP */		
		float m_fminFrwdP = 10.0f;

		/**
		 * default constructor
		 */
		public PruningInformation(int p_nnumberOfFrames,
				float p_flogPruningThreshold) {			
			m_sqLo = new short[p_nnumberOfFrames];
			m_sqHi = new short[p_nnumberOfFrames];
			m_flogPruningThreshold = p_flogPruningThreshold;
		}
		
		public PruningInformation(int p_nnumberOfFrames,
				float p_flogPruningThreshold, float p_pruningIncrement, float p_pruningLimit) {
			m_sqLo = new short[p_nnumberOfFrames];
			m_sqHi = new short[p_nnumberOfFrames];
			m_flogPruningThreshold = p_flogPruningThreshold;
			this.pruneInc=p_pruningIncrement;
			this.pruneLim=p_pruningLimit;
		}

		/**
		 * determine the taper of beam
		 * 
		 * @param p_current_utterance minimum durations of the HMMs in current utterance
		 */
		void setBeamTaper(short[] p_current_utterance,
				int p_number_of_HMMs_in_current_utterance,
				int p_number_of_frames_in_current_utterance) {
			short q = 0;
			short stack = p_current_utterance[q];
			int i,j;
			
			// Forward sweep: m_sqHi[i] becomes the highest model that can have been reached by
			// frame i if every model stays only its minimum duration. Zero-duration tee models are
			// stepped over without using a frame. After the last model, stack becomes -1, so q
			// stays there. Example: durations {2,0,3} give m_sqHi = {0,0,2,2,2,...}.
			for (i = j = 0; i < p_number_of_frames_in_current_utterance; ++i) {				
				while (j == stack) { //time to go to next QHMM - skip teemodels
					j = 0;
					if (q < (p_number_of_HMMs_in_current_utterance - 1))
						stack = p_current_utterance[++q];
					else
						stack = -1;
				}

				m_sqHi[i] = q;
				++j;
			}
			int k,l;
			q = (short) (p_number_of_HMMs_in_current_utterance - 1);
			stack = p_current_utterance[q];
			// Backward sweep: m_sqLo[k] becomes the lowest model that can still finish the
			// utterance in the frames from k on. Example: durations {2,0,3} over 6 frames give
			// m_sqLo = {0,0,0,2,2,2}.
			for (k = p_number_of_frames_in_current_utterance - 1, l = 0; k >= 0; --k) {
				while (l == stack) {
					l = 0;
					if (q > 0) {
						stack = p_current_utterance[--q];
					} else {
						stack = -1;
					}
				}
				this.m_sqLo[k] = q;
				++l;
			}
		}		
	}
}
