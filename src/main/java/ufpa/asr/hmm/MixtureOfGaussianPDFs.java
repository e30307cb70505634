/*
 * Models a weighted mixture of Gaussian densities whose weights are kept as natural logarithms,
 * and scores feature vectors against it. Every constructor and split checks that the linear-domain
 * weights sum to one within 0.001. All scoring methods skip components whose log weight is at or
 * below the minimum. They combine the remaining components with log-domain addition, starting from
 * -1.0e+10 or the calculator's log zero as the empty sum. The float scorer caches its result per
 * time index in shared fields, so callers that pass a time must invalidate it with
 * resetTimeForWhichProbabilityIsValid. Streams store the component count, then the log weights,
 * then each Gaussian, and reading expects that same order.
 */
package ufpa.asr.hmm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import ufpa.asr.util.ASRError;
import ufpa.asr.util.CheckValues;
import ufpa.asr.util.End;
import ufpa.asr.util.IO;
import ufpa.asr.util.Print;
import ufpa.math.LogDomainCalculator;

public class MixtureOfGaussianPDFs implements Cloneable, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * below this threshold, we neglect components of mixture.
   */

  public final static float m_fMINIMUM_WEIGHT = 0.00001f;
  /**
   * Log-domain form of the minimum weight, ln(0.00001) ≈ -11.51; a component whose log weight is
   * at or below it is skipped by every scoring method and by the default discard and toString.
   */
  public final static float m_fMINIMUM_LOG_WEIGHT = (float) Math.log(m_fMINIMUM_WEIGHT);
  /**
   * Tolerance on |1 - sum of linear weights|; for example weights 0.5 and 0.4995 sum to 0.9995 and
   * pass.
   */
  private final static float m_fprecision = 0.001f;

  /**
   * Components, index-aligned with m_flogWeights; the arrays passed to the constructors are stored
   * by reference, not copied.
   */
  protected GaussianPDF[] m_gaussianPDFs;
  /**
   * Component weights as natural logarithms, for example ln(0.25) ≈ -1.386 for four equal
   * components.
   */
  protected float[] m_flogWeights;
  /**
   * Last mixture log probability computed by calculateLogProbability or
   * calculateIndividualProbabilities, valid for m_ntimeForWhichProbabilityIsValid.
   */
  protected float m_flogProbability;
  /**
   * Set only through setFlagThatIndicatesIfAlreadyReestimated; nothing in this class reads it
   * except wasReestimated.
   */
  private boolean m_owasAlreadyReestimated;
  /**
   * Time index whose score is held in m_flogProbability; -1 means no cached score, and the cache
   * is never used for -1.
   */
  public int m_ntimeForWhichProbabilityIsValid;

  protected MixtureOfGaussianPDFs() {
    m_ntimeForWhichProbabilityIsValid = -1;
  }

  /**
   * @param objComponentPDFsmg
   *          mixture of gaussians.
   * @param objVcompWeights
   *          component's weights in the log domain.
   */
  public MixtureOfGaussianPDFs(GaussianPDF[] objComponentPDFsmg, float[] objVcompWeights) {

    if (objComponentPDFsmg == null || objVcompWeights == null)
      End.throwError("Attempt of constructing MixtureOfGaussianPDFs with null vector.");
    if (objComponentPDFsmg.length != objVcompWeights.length)
      End.throwError("Attempt of constructing MixtureOfGaussianPDFs with vector of different length.");

    m_gaussianPDFs = objComponentPDFsmg;
    m_flogWeights = objVcompWeights;

    if (!isSumOfWeightsEqualToOne()) {
      End.exit(1);
    }

    m_ntimeForWhichProbabilityIsValid = -1;
  }

  /**
   * @param objComponentPDFsmg
   *          the single component of the mixture.
   */
  public MixtureOfGaussianPDFs(GaussianPDF objComponentPDFsmg) {

    if (objComponentPDFsmg == null)
      End.throwError("Attempt of constructing MixtureOfGaussianPDFs with null object.");

    m_gaussianPDFs = new GaussianPDF[1];
    m_gaussianPDFs[0] = objComponentPDFsmg;
    // A single component gets weight 1, stored as ln(1) = 0.
    m_flogWeights = LogDomainCalculator.calculateLog(new float[] { 1.0f });

    if (!isSumOfWeightsEqualToOne()) {
      End.throwError();
    }

    m_ntimeForWhichProbabilityIsValid = -1;
  }

  /**
   * Same as the log-domain constructor, except that the given weights are linear probabilities and
   * are converted to logs before the sum check.
   */
  public MixtureOfGaussianPDFs(GaussianPDF[] objComponentPDFsmg, float[] objVcompWeights, boolean weightsInLinearDomain) {

    if (objComponentPDFsmg == null || objVcompWeights == null)
      End.throwError("Attempt of constructing MixtureOfGaussianPDFs with null vector.");
    if (objComponentPDFsmg.length != objVcompWeights.length)
      End.throwError("Attempt of constructing MixtureOfGaussianPDFs with vector of different length.");

    m_gaussianPDFs = objComponentPDFsmg;
    m_flogWeights = LogDomainCalculator.calculateLog(objVcompWeights);

    if (!isSumOfWeightsEqualToOne()) {
      End.throwError();
    }

    m_ntimeForWhichProbabilityIsValid = -1;
  }

  /**
   * Builds nNumberOfComponents diagonal Gaussians of dimension nDim with equal weights; only
   * DIAGONAL is supported, since the array type only accepts diagonal components.
   */
  public MixtureOfGaussianPDFs(int nNumberOfComponents, int nDim, GaussianPDF.CovarianceType objCovType) {

    m_gaussianPDFs = new DiagonalCovarianceGaussianPDF[nNumberOfComponents];
    m_flogWeights = new float[nNumberOfComponents];

    if (objCovType.equals(GaussianPDF.CovarianceType.DIAGONAL)) {
      for (int i = 0 ; i < nNumberOfComponents ; ++i) {
        m_gaussianPDFs[i] = new DiagonalCovarianceGaussianPDF(nDim, 1.0f);
      }
    }else {
      Print.error("Not implemented");
      End.exit();
    }

    // The weights are filled with linear values first, normalized by their sum, and only then
    // converted in place to logs; for 4 components each becomes 0.25, then ln(0.25) ≈ -1.386.
    double sumOfWeights = 0;
    for (int i = 0 ; i < nNumberOfComponents ; ++i) {
      m_flogWeights[i] = 1.0f / nNumberOfComponents;
      sumOfWeights += m_flogWeights[i];
    }

    for (int i = 0 ; i < nNumberOfComponents ; ++i) {
      m_flogWeights[i] = (float) (m_flogWeights[i] / sumOfWeights);
    }

    LogDomainCalculator.convertToLog(m_flogWeights);

    m_ntimeForWhichProbabilityIsValid = -1;
  }

  public boolean wasReestimated() {
    return m_owasAlreadyReestimated;
  }

  public void setFlagThatIndicatesIfAlreadyReestimated(boolean alreadyReestimated) {
    m_owasAlreadyReestimated = alreadyReestimated;
  }

  public float getLastCalculatedLogProbability() {
    return m_flogProbability;
  }

  public int getTimeForWhichCalculatedProbabilityIsValid() {
    return m_ntimeForWhichProbabilityIsValid;
  }

  /**
   * Clears this mixture's cached time and every component's cache, so the next call with any time
   * recomputes the score.
   */
  public void resetTimeForWhichProbabilityIsValid() {
    m_ntimeForWhichProbabilityIsValid = -1;
    for (int l = 0 ; l < m_gaussianPDFs.length ; l++) {
      m_gaussianPDFs[l].resetTimeForWhichProbabilityIsValid();
    }
  }

  /**
   * Returns sum_i w_i * mean_i with linear weights; for example weights 0.75 and 0.25 with means 0
   * and 4 in one dimension give 1.0.
   */
  public float[] getWeightedAverageOfGaussianMeans() {

    // The dimension is taken from the first component, so this assumes at least one component and
    // equal dimensions.
    float[] fAverageOfGaussianMeans = new float[m_gaussianPDFs[0].getSpaceDimension()];
    float[] fWeightsInProbabilityDomain = getComponentsWeights();

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      float[] fGaussianMean = m_gaussianPDFs[i].getMean().clone();
      for (int k = 0 ; k < fAverageOfGaussianMeans.length ; k++) {
        fAverageOfGaussianMeans[k] += fWeightsInProbabilityDomain[i] * fGaussianMean[k];
      }
    }
    return fAverageOfGaussianMeans;
  }

  public GaussianPDF[] getGaussians() {
    return this.m_gaussianPDFs;
  }

  public GaussianPDF getSpecificGaussian(int i) {
    if (m_gaussianPDFs == null || i < 0 || i >= m_gaussianPDFs.length) {
      return null;
    }

    return m_gaussianPDFs[i];
  }

  public DiagonalCovarianceGaussianPDF getSpecificDiagonalCovarianceGaussian(int i) {
    // Returns null both for an invalid index and for a component that is not diagonal.
    if (m_gaussianPDFs == null || i < 0 || i >= m_gaussianPDFs.length || !m_gaussianPDFs[i].isDiagonalCovariance()) {
      return null;
    }

    return (DiagonalCovarianceGaussianPDF) m_gaussianPDFs[i];
  }

  public float[] getComponentsWeightsInLogDomain() {
    if (m_flogWeights == null) {
      return null;
    }

    return m_flogWeights.clone();
  }

  public float[] getComponentsWeights() {
    if (m_flogWeights == null) {
      return null;
    }

    // Returns a new array of exp(log weight), leaving the stored log weights unchanged.
    return LogDomainCalculator.calculateExp(m_flogWeights);
  }

  public int getSpaceDimension() {
    if (m_gaussianPDFs != null) {
      // Dimension of the first component; -1 only when the component array is null.
      return m_gaussianPDFs[0].getSpaceDimension();
    }
    return -1;
  }

  public int getNumberOfGaussians() {
    if (m_flogWeights != null) {
      return m_flogWeights.length;
    }
    return -1;
  }

  /**
   * Checks means, then covariances, then weights, stopping at the first failure.
   */
  public boolean isMixtureOk() {
    if (!isMeanOk() || !isCovarianceOk() || !isSumOfWeightsEqualToOne()) {
      return false;
    }

    return true;
  }

  public boolean isMeanOk() {
    if (m_gaussianPDFs == null) {
      return false;
    }

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      if (!m_gaussianPDFs[i].isMeanOk()) {
        return false;
      }
    }

    return true;
  }

  /**
   * @return false if the covariance of one of the components is not ok.
   */
  public boolean isCovarianceOk() {
    if (m_gaussianPDFs == null) {
      return false;
    }

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      if (!m_gaussianPDFs[i].isCovarianceOk()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks whether the component weights sum up to one; if not, this function returns false.
   */
  public boolean isSumOfWeightsEqualToOne() {
    // Weights are checked in the linear domain; any NaN or infinite value fails before the sum is
    // tested.
    float[] fcompWeights = getComponentsWeights();
    float fsumWeights = 0.0f;

    for (int i = 0 ; i < fcompWeights.length ; i++) {
      if (Float.isNaN(fcompWeights[i]) || Float.isInfinite(fcompWeights[i])) {
        Print.error("Mixture component weights: element " + i + " = " + fcompWeights[i]);
        return false;
      }

      fsumWeights += fcompWeights[i];
    }

    // Outside tolerance, both weight vectors are displayed before the error is raised through
    // End.throwError.
    if (Math.abs(1.0 - fsumWeights) > m_fprecision) {
      Print.dialog("Weights:");
      IO.DisplayVector(fcompWeights);
      Print.dialog("Weights in log domain:");
      IO.DisplayVector(m_flogWeights);
      End.throwError("MixtureOfGaussianPDFs: weights do NOT sum up to 1.");
      return false;
    }

    return true;
  }

  public void writeToStream(DataOutputStream objOut) {

    // The count and weights are written before the Gaussians, so the two arrays must agree in
    // length for the reader to pair them.
    if (m_gaussianPDFs.length != m_flogWeights.length) {
      Print.error("m_gaussianPDFs.length != m_flogWeights.length");
      End.exit();
    }

    try {
      // The component count is written as a float, and readFromStream casts it back to int.
      objOut.writeFloat(m_flogWeights.length);
      for (int i = 0 ; i < m_flogWeights.length ; i++) {
        objOut.writeFloat(m_flogWeights[i]);
      }

      for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
        m_gaussianPDFs[i].writeToStream(objOut);
      }
    }catch (IOException objEx) {
      objEx.printStackTrace();
      End.exit();
    }
  }

  /**
   * Reads the layout written by writeToStream; the weights read are log-domain values passed to
   * the log-domain constructor, which re-checks their sum.
   */
  public static MixtureOfGaussianPDFs readFromStream(DataInputStream objIn, int nDimension, GaussianPDF.CovarianceType objCovType) {
    GaussianPDF[] objComponentPDFsmg = null;
    float[] objVcompWeights = null;

    try {
      int nNumberOfComponents = (int) objIn.readFloat();

      objComponentPDFsmg = new GaussianPDF[nNumberOfComponents];
      objVcompWeights = new float[nNumberOfComponents];

      GaussianPDF objGaussianPDF = null;
      // A prototype Gaussian of the requested covariance type is made only so that its
      // readFromStream can build each component with the given dimension.
      if (objCovType == GaussianPDF.CovarianceType.FULL) {
        objGaussianPDF = new GaussianPDF(null, null);
      }else if (objCovType == GaussianPDF.CovarianceType.DIAGONAL) {
        objGaussianPDF = new DiagonalCovarianceGaussianPDF(2, 2.0f);
      }else {
        Print.error("MixtureOfGaussiansPDFs: unkonwn CovarianceMatrix.Type");
        End.exit();
      }

      for (int i = 0 ; i < nNumberOfComponents ; i++) {
        objVcompWeights[i] = objIn.readFloat();
      }

      for (int i = 0 ; i < nNumberOfComponents ; i++) {
        objComponentPDFsmg[i] = objGaussianPDF.readFromStream(objIn, nDimension);
      }
    }catch (IOException objEx) {
      objEx.printStackTrace();
      End.exit();
    }

    return new MixtureOfGaussianPDFs(objComponentPDFsmg, objVcompWeights);
  }

  /**
   * Creates a copy of this object that shares the same Gaussians and weights.
   * 
   * @return the new copy.
   */
  @Override
  public Object clone() {
    // Goes through the validating constructor, so the copy shares the Gaussian and weight arrays
    // and changes to either are seen by both.
    return new MixtureOfGaussianPDFs(m_gaussianPDFs, m_flogWeights);
  }

  public float calculateLogProbability(float[] data) {
    // Time -1 bypasses the cache but still overwrites m_flogProbability.
    return calculateLogProbability(data, -1);
  }

  /**
   * Double-precision variant; it does not store the result and resets the cached time to -1, so
   * any earlier cached float score will be recomputed.
   */
  public double calculateLogProbabilityAsDouble(float[] data) {
    double dlogProbability = LogDomainCalculator.m_dLOG_ZERO;
    int nNumberOfGaussians = getNumberOfGaussians();
    m_ntimeForWhichProbabilityIsValid = -1;

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      if (m_flogWeights[i] <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
        continue;
      }

      double dlnComponentProbability = m_gaussianPDFs[i].calculateLogProbabilityAsDouble(data);
      dlogProbability = LogDomainCalculator.add(dlogProbability, m_flogWeights[i] + dlnComponentProbability);
    }

    return dlogProbability;
  }

  /**
   * Returns log sum_i w_i p_i(x) over components whose weight exceeds the minimum; a repeated call
   * with the same non-negative time returns the stored value without touching the data.
   */
  public float calculateLogProbability(float[] fdata, int ntime) {

    // already calculated
    if (ntime != -1 && ntime == m_ntimeForWhichProbabilityIsValid) {
      return m_flogProbability;
    }// if

    // calculate
    m_flogProbability = -1.0e+10f;
    int nNumberOfGaussians = getNumberOfGaussians();

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      if (m_flogWeights[i] <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
        // In the logDomain: - NEG_LOG_WEIGHT => EXP(fComponentProbabilityLog +
        // m_flogWeights[i]) ~ EXP(fComponentProbabilityLog) * 0
        continue;
      }

      float fComponentProbabilityLog = m_gaussianPDFs[i].calculateLogProbability(fdata);
      m_flogProbability = LogDomainCalculator.add(m_flogProbability, fComponentProbabilityLog + m_flogWeights[i]);
    }

    m_ntimeForWhichProbabilityIsValid = ntime;
    return m_flogProbability;
  }

  /**
   * Scores every frame of a sequence, looping over components in the outer loop; flogProbabilities
   * must have at least data.length entries.
   */
  public void calculateSentenceLogProbabilityM(float[][] data, float[] flogProbabilities) {

    int lengthDataSequence = data.length;
    int nNumberOfGaussians = getNumberOfGaussians();
    for (int nt = 0 ; nt < lengthDataSequence ; nt++) {
      flogProbabilities[nt] = -1.0e+10f;
    }

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {

      if (m_flogWeights[i] <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
        continue;
      }

      for (int nt = 0 ; nt < lengthDataSequence ; nt++) {
        float fComponentProbabilityLog = m_flogWeights[i] + m_gaussianPDFs[i].calculateLogProbability(data[nt]);
        flogProbabilities[nt] = LogDomainCalculator.add(flogProbabilities[nt], fComponentProbabilityLog);
      }
    }

  }

  /**
   * Same result as calculateSentenceLogProbabilityM, because each frame still adds components in
   * index order, but here frames are the outer loop.
   */
  public void calculateSentenceLogProbabilityT(float[][] fdata, float[] flogProbabilities) {

    int lengthDataSequence = fdata.length;
    int nNumberOfGaussians = getNumberOfGaussians();

    for (int nt = 0 ; nt < lengthDataSequence ; nt++) {
      flogProbabilities[nt] = -1.0e+10f;
      for (int i = 0 ; i < nNumberOfGaussians ; i++) {

        float logWeight = m_flogWeights[i];
        if (logWeight <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
          continue;
        }

        float fComponentProbabilityLog = logWeight + m_gaussianPDFs[i].calculateLogProbability(fdata[nt]);
        flogProbabilities[nt] = LogDomainCalculator.add(flogProbabilities[nt], fComponentProbabilityLog);
      }
    }

  }

  /**
   * Writes into ans a per-dimension blend of the component per-element probabilities; with one
   * component the values are the component's own.
   */
  public void calculateContributionPerDimension(float[] data, float[] ans) {
    int mixtures = m_flogWeights.length;

    if (mixtures == 1) {
      m_gaussianPDFs[0].getProbabilityPerElement(data, ans);

    }else {
      int dimension = getSpaceDimension();

      float[][] gaussianProbPerElement = new float[mixtures][dimension];
      for (int i = 0 ; i < mixtures ; i++) {
        m_gaussianPDFs[i].getProbabilityPerElement(data, gaussianProbPerElement[i]);
      }

      float[] gaussianContribution = new float[mixtures];
      float[] componentWeights = getComponentsWeights();

      // Each component's contribution is w_i * (product of its per-element values) / (sum of
      // them), computed through logs; for values 0.2 and 0.4 and weight 0.5 that is 0.5 * 0.08 /
      // 0.6 ≈ 0.0667.
      for (int i = 0 ; i < mixtures ; i++) {
        // the sum of probabilities of i gaussian
        double totalForGaussian_log = 0;
        double totalForGaussian = 0;

        /**
         * calc log total for this 'i-th' gaussianPDFs
         */
        for (int d = 0 ; d < dimension ; d++) {
          totalForGaussian_log += LogDomainCalculator.calculateLog(gaussianProbPerElement[i][d]);
          totalForGaussian += gaussianProbPerElement[i][d];
        }// for

        totalForGaussian_log -= LogDomainCalculator.calculateLog(totalForGaussian);

        gaussianContribution[i] = (float) (componentWeights[i] * Math.exp(totalForGaussian_log));
      }

      // ans[d] = sum_j perElement[j][d] * contribution[j]; data.length must not exceed the mixture
      // dimension, since the per-element rows have that length.
      for (int i = 0 ; i < data.length ; i++) {
        ans[i] = 0.0f;
        for (int j = 0 ; j < mixtures ; j++) {
          ans[i] += gaussianProbPerElement[j][i] * gaussianContribution[j];
        }
      }
    }// else

  }

  public float[] calculateIndividualProbabilities(float[] fdata) {
    return calculateIndividualProbabilities(fdata, -1);
  }

  /**
   * Returns one more entry than there are components: entries 0..n-1 hold each component's
   * unweighted log probability (-1.0e+10 for skipped ones), and the last holds the weighted
   * mixture total, which is also cached for ntime.
   */
  public float[] calculateIndividualProbabilities(float[] data, int ntime) {
    int nNumberOfGaussians = getNumberOfGaussians();
    float[] flogIndividualProbabilities = new float[nNumberOfGaussians + 1];
    m_flogProbability = -1.0e+10f;

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      if (m_flogWeights[i] <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
        flogIndividualProbabilities[i] = -1.0e+10f;
        continue;
      }

      float fComponentProbabilityLog = m_gaussianPDFs[i].calculateLogProbability(data);
      flogIndividualProbabilities[i] = fComponentProbabilityLog;
      m_flogProbability = LogDomainCalculator.add(m_flogProbability, fComponentProbabilityLog + m_flogWeights[i]);
    }

    flogIndividualProbabilities[flogIndividualProbabilities.length - 1] = m_flogProbability;
    m_ntimeForWhichProbabilityIsValid = ntime;
    return flogIndividualProbabilities;
  }

  /**
   * Double version of calculateIndividualProbabilities that uses the calculator's log zero for
   * skipped components and does not touch the cache.
   */
  public double[] calculateIndividualProbabilitiesAsDouble(float[] data) {
    int nNumberOfGaussians = getNumberOfGaussians();
    double[] dlogIndividualProbabilities = new double[nNumberOfGaussians + 1];
    double dlogProbability = LogDomainCalculator.m_dLOG_ZERO;

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      if (m_flogWeights[i] <= MixtureOfGaussianPDFs.m_fMINIMUM_LOG_WEIGHT) {
        dlogIndividualProbabilities[i] = LogDomainCalculator.m_dLOG_ZERO;
        continue;
      }

      double dlnComponentProbability = m_gaussianPDFs[i].calculateLogProbabilityAsDouble(data);
      dlogIndividualProbabilities[i] = dlnComponentProbability;
      dlogProbability = LogDomainCalculator.add(dlogProbability, m_flogWeights[i] + dlnComponentProbability);
    }

    dlogIndividualProbabilities[dlogIndividualProbabilities.length - 1] = dlogProbability;
    return dlogIndividualProbabilities;
  }

  public void discardGaussianWithVerySmallWeights() throws ASRError {

    discardGaussianWithVerySmallWeights(m_fMINIMUM_LOG_WEIGHT);
  }

  /**
   * Keeps only components whose log weight is strictly greater than the threshold, in their
   * original order, and renormalizes the survivors; when anything is removed, the object is
   * already modified and the ASRError carries the number removed, while no removal returns
   * normally.
   */
  public void discardGaussianWithVerySmallWeights(float fLogMinimumProbability) throws ASRError {

    int nNumberOfMixturesToLeave = 0;

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      if (m_flogWeights[i] > fLogMinimumProbability) {
        nNumberOfMixturesToLeave++;
      }
    }// for

    if (nNumberOfMixturesToLeave != m_gaussianPDFs.length) {
      int nNumberOfDiscardedGaussians = m_gaussianPDFs.length - nNumberOfMixturesToLeave;
      float[] fnewLogWeights = new float[nNumberOfMixturesToLeave];
      GaussianPDF[] newGaussianPDFs = new GaussianPDF[nNumberOfMixturesToLeave];

      nNumberOfMixturesToLeave = 0;
      for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
        if (m_flogWeights[i] > fLogMinimumProbability) {
          fnewLogWeights[nNumberOfMixturesToLeave] = m_flogWeights[i];
          newGaussianPDFs[nNumberOfMixturesToLeave] = m_gaussianPDFs[i];
          nNumberOfMixturesToLeave++;
        }
      }// for

      m_flogWeights = fnewLogWeights;
      m_gaussianPDFs = newGaussianPDFs;

      makeWeightsSumUpToOne();

      throw new ASRError("Discarding " + nNumberOfDiscardedGaussians + " Gaussian(s) because of weight smaller than " + IO.format(fLogMinimumProbability), nNumberOfDiscardedGaussians);
    }// if
  }// discardGaussianWithVerySmallWeights

  @Override
  public String toString() {
    return toString(m_fMINIMUM_LOG_WEIGHT);
  }

  /**
   * Prints only components above the threshold but numbers them by their original position out of
   * the full count; the weight list that follows always includes every component.
   */
  public String toString(float fLogMinimumProbability) {
    String strCopy = "";

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      if (m_flogWeights[i] > fLogMinimumProbability) {
        strCopy = strCopy.concat("\nGaussian " + (i + 1) + " / " + m_gaussianPDFs.length + IO.m_NEW_LINE).concat(m_gaussianPDFs[i].toString() + IO.m_NEW_LINE);
      }
    }// for

    strCopy = strCopy.concat("\nComponent weights: (MIXW)" + IO.m_NEW_LINE).concat(IO.getPartOfVectorAsString(getComponentsWeights(), getComponentsWeights().length));
    return strCopy;
  }

  /**
   * Mixture headers with linear weights are emitted only for more than one component; no newline
   * follows the last component.
   */
  public String toStringAsInHTK() {
    int nNumberOfGaussians = m_gaussianPDFs.length;
    String strCopy = "";
    boolean oshowMixtureHeaders = false;
    if (nNumberOfGaussians > 1) {
      oshowMixtureHeaders = true;
      strCopy = strCopy.concat("<NUMMIXES> " + nNumberOfGaussians + IO.m_NEW_LINE);
    }
    float[] objProbabilityWeights = LogDomainCalculator.calculateExp(m_flogWeights);

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      int nmixNumber = i + 1;

      if (oshowMixtureHeaders) {
        strCopy = strCopy.concat("<MIXTURE> " + nmixNumber + " " + objProbabilityWeights[i] + IO.m_NEW_LINE);
      }

      if (i == nNumberOfGaussians - 1) {
        strCopy = strCopy.concat(m_gaussianPDFs[i].toStringAsInHTK());
      }else {
        strCopy = strCopy.concat(m_gaussianPDFs[i].toStringAsInHTK() + IO.m_NEW_LINE);
      }
    }// for
    return strCopy;
  }// toStringAsInHTK

  /**
   * Rescales the linear weights to sum to one and stores their logs; for example 0.2 and 0.2
   * become 0.5 and 0.5.
   */
  public void makeWeightsSumUpToOne() {
    int nNumberOfGaussians = getNumberOfGaussians();
    float[] objProbabilityWeights = LogDomainCalculator.calculateExp(m_flogWeights);
    float fSumOfWeights = 0.0f;

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      fSumOfWeights += objProbabilityWeights[i];
    }// for

    float fSumOfWeightsInverted = 1.0f / fSumOfWeights;

    for (int i = 0 ; i < nNumberOfGaussians ; i++) {
      objProbabilityWeights[i] *= fSumOfWeightsInverted;
    }

    m_flogWeights = LogDomainCalculator.calculateLog(objProbabilityWeights);
  }// makeWeightsSumUpToOne

  /**
   * Builds one mixture per row of gaussians, reading fweights[j] as linear-domain weights for row
   * j.
   */
  public static MixtureOfGaussianPDFs[] assembleMixtures(GaussianPDF[][] gaussians, float[][] fweights) {
    int nNumberOfMixtures = gaussians.length;
    MixtureOfGaussianPDFs[] mixturesOfGaussians = new MixtureOfGaussianPDFs[nNumberOfMixtures];
    for (int j = 0 ; j < nNumberOfMixtures ; j++) {
      mixturesOfGaussians[j] = new MixtureOfGaussianPDFs(gaussians[j], fweights[j], true);
    }// for
    return mixturesOfGaussians;
  }// assembleMixtures

  /**
   * Picks the component with the largest log weight; on ties the lowest index wins because the
   * comparison is strict.
   */
  public void splitGaussianWithLargestWeight() {
    int index = 0;
    float maxWeight = m_flogWeights[0];
    for (int i = 1 ; i < m_flogWeights.length ; i++) {
      if (m_flogWeights[i] > maxWeight) {
        index = i;
        maxWeight = m_flogWeights[i];
      }
    }
    splitGivenGaussian(index);
  }// splitGaussianWithLargestWeight

  /**
   * Removes the chosen component, keeps the others in order at the front, and appends its two
   * split halves at the end with half its weight each; for weights 0.6, 0.4 and index 0 the result
   * is 0.4, 0.3, 0.3.
   */
  public void splitGivenGaussian(int index) {

    float[] weights = getComponentsWeights();
    GaussianPDF objGaussianToSplit = m_gaussianPDFs[index];
    // The old array is kept here because m_gaussianPDFs is replaced on the next line.
    GaussianPDF[] newGaussians = m_gaussianPDFs;
    int oldLength = m_gaussianPDFs.length;
    m_gaussianPDFs = new GaussianPDF[oldLength + 1];
    float[] newWeights = new float[oldLength + 1];

    int j = 0;
    for (int i = 0 ; i < oldLength ; i++) {
      if (i != index) {
        m_gaussianPDFs[j] = newGaussians[i];
        newWeights[j] = weights[i];
        j++;
      }
    }// for

    DiagonalCovarianceGaussianPDF[] splittedGaussians = newGaussians[index].split();
    m_gaussianPDFs[m_gaussianPDFs.length - 2] = splittedGaussians[0];
    m_gaussianPDFs[m_gaussianPDFs.length - 1] = splittedGaussians[1];
    float halfWeight = weights[index] / 2.0f;
    newWeights[m_gaussianPDFs.length - 2] = halfWeight;
    newWeights[m_gaussianPDFs.length - 1] = halfWeight;
    m_flogWeights = LogDomainCalculator.calculateLog(newWeights);

    if (!isSumOfWeightsEqualToOne()) {
      End.throwError("Weights did not sum up to 1");
    }
  }// splitGivenGaussian

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MixtureOfGaussianPDFs))
      return false;

    MixtureOfGaussianPDFs other = (MixtureOfGaussianPDFs) obj;
    if (!CheckValues.areVectorsEqual(other.getComponentsWeights(), getComponentsWeights()))
      return false;

    if (m_gaussianPDFs.length != other.m_gaussianPDFs.length)
      return false;

    for (int i = 0 ; i < m_gaussianPDFs.length ; i++) {
      if (!m_gaussianPDFs[i].equals(other.m_gaussianPDFs[i]))
        return false;
    }

    return true;
  }

  /**
   * True for an empty mixture as well, since no component fails the check.
   */
  public boolean allGaussiansAreDiagonal() {
    int nGaussians = m_gaussianPDFs.length;
    for (int i = 0 ; i < nGaussians ; i++) {
      if (!m_gaussianPDFs[i].isDiagonalCovariance()) {
        return false;
      }
    }

    return true;
  }
}
