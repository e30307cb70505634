package ufpa.dsp;

import ufpa.asr.util.IO;

/**
 * DSP (Digital Signal Processing) defines some helper methods for processing many more general than real
 * time as in RealTimeDSP.
 */
public class DSP extends RealTimeDSP
{
    // static method to calculate first difference
    public static float[] firstDifference(float[] input, float input_prev)
    {
        float[] output = new float[input.length];
        // input_prev carries the last sample of the previous block, so blocks join without a gap.
        // For example, {3,5,4} with input_prev 1 gives {2,2,-1}. An empty input throws.
        output[0] = input[0] - input_prev;
        for (int f=1; f<input.length; f++) {
            output[f] = input[f] - input[f-1];
        }
        return output;
    }
    
    public static double calculateEnergy(double[] input)
    {
        double energy = 0.0D;
        for (int f=0; f<input.length; f++) {
            // This is the sum of squares, not divided by length.
            energy += input[f] * input[f];
        }
        return energy;
    }
    
    /**
     * Scale the input vector to maximum range of <scale_value>.
     * @param input_data
     * @param scale_value
     * @return
     */
    public static int[] scaleVector(int[] input_data, int scale_value)
    {
        int[] output = new int[input_data.length];
        double[] range = calculateDynamicRange(input_data);
        int scalea;
        // The larger magnitude of the minimum and maximum sets the factor. For example, range
        // [-2000, 1000] with scale_value 32767 gives a factor of 16.38, so -2000 maps to -32767.
        if(Math.abs(range[0])>Math.abs(range[1])) {
            scalea = (int) Math.floor(Math.abs(range[0]));
        } else {
            scalea = (int) Math.floor(Math.abs(range[1]));
        }
        double factor = ((double)scale_value)/scalea;
        for (int i=0; i<input_data.length; i++) {
            // The cast truncates toward zero.
            output[i] = (int) ( factor * (input_data[i]) );
        }
        return output;
    }

    public static double[] calculateDynamicRange(int[] input)
    {
        double low = Double.MAX_VALUE;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value, not
        // the most negative one. An empty input returns {MAX_VALUE, -MAX_VALUE}.
        double high = -low;
        for (int f=0; f<input.length; f++) {
            if (input[f] > high) high = input[f];
            if (input[f] < low) low = input[f];
        }
        double[] range = new double[2];
        range[0] = low;
        range[1] = high;
        return range;
    }
    
    // static method to calculate energy
    public static double calculateEnergy(int[] input)
    {
        double energy = 0.0D;
        for (int f=0; f<input.length; f++) {
            // Casting before multiplying avoids int overflow. For example, 50000 * 50000 = 2.5e9,
            // which is past Integer.MAX_VALUE.
            energy += (double)input[f] * input[f];
        }
        return energy;
    }
    
    public static double MSE(double[] s1, double[] s2)
    {
        double mse = 0.0D;
        // A length mismatch ends the process instead of returning.
        if (s1.length != s2.length) {
            System.out.println("Error in function MSE: different sizes: " + s1.length + " and " + s2.length + ".");
            System.exit(1);
        }
        // Sum of squared errors.
        for (int f = 0; f < s1.length; f++) {
            mse += (s1[f] - s2[f]) * (s1[f] - s2[f]);
        }
        return mse;
    }

    /**
     * Calculates complex magnitude of DFT (Discrete Fourier Transform)
     * using an explicit discrete Fourier transform.
     * @param v
     * @return
     */
    public static double[] DFTMagnitude(double[] v)
    {
        int vectorLen = v.length;
        // This is a direct O(N^2) sum over all N bins. For real input, bin k mirrors bin N-k. For
        // example, {1,1,1,1} gives about {4,0,0,0}.
        double theta = 2*Math.PI/vectorLen;
        double[] vectorReal = new double[vectorLen];
        double[] vectorImag = new double[vectorLen];
        double[] vectorMagn = new double[vectorLen];
        for (int w=0; w<vectorLen; w++) {
            for (int i=0; i<vectorLen; i++) {
                vectorReal[w] += v[i] * Math.cos(theta*w*i);
                vectorImag[w] -= v[i] * Math.sin(theta*w*i);
            }
        }
        for (int w=0; w<vectorLen; w++) {
            vectorMagn[w] = Math.sqrt((vectorReal[w]*vectorReal[w]) + (vectorImag[w]*vectorImag[w]));
        }
        return vectorMagn;
    } // end DFTMagnitude()
    

    // static method to read wavelet data and parameters
    public static double[][] readWaveletFile(String fn, String pfn, int nanalysisLevel)
    {
        double[] data = IO.ReadFiletoDoubleVector(fn);
        double[] params = IO.ReadFiletoDoubleVector(pfn);
        // params holds L+1 level lengths followed by the total coefficient count. For example,
        // {10,10,20,40,80} gives L = 3, 80/8 = 10 features, and starting points {0,10,20,40}.
        int L = params.length - 2;
        if (nanalysisLevel > L)
        {
            System.out.println("Error: nanalysisLevel = " + nanalysisLevel + " is bigger than L = " + L );
            System.exit(1);
        }
        // set up number of feature values
        int numberOfWaveletFeatures = (int) params[params.length - 1];
        numberOfWaveletFeatures /= (int)Math.pow(2, L);
        int firstWaveletCoefficientLevel = 0;  // this should always be 0
        int lastWaveletCoefficientLevel = nanalysisLevel;
        int totalNumberOfWaveletLevels=0;
        // Level 0 contributes 1 column and level f contributes 2^(f-1), so nanalysisLevel 3 gives
        // 1+1+2+4 = 8 columns.
        for (int f = firstWaveletCoefficientLevel; f <= lastWaveletCoefficientLevel; f++)
        {
            if(f==0)
            {
                totalNumberOfWaveletLevels+=1;
            }
            else
            {
                totalNumberOfWaveletLevels+=(int)Math.pow(2,f-1);
            }
        }
        // Create array with starting points.
        int[] starting_points = new int[ params.length-1 ];
        starting_points[0]=0;
        for(int f=1; f<starting_points.length; f++) {
            starting_points[f] = starting_points[f-1] + (int) params[f-1];
        }
        double[][] waveletFeatures = new double[numberOfWaveletFeatures][totalNumberOfWaveletLevels];
        int decompLevelCount = 0;
        for (int f = firstWaveletCoefficientLevel; f <= lastWaveletCoefficientLevel; f++)
        {
            int levelLength;
            if(f==0)
            {
                levelLength = 1;
            }
            else
            {
                levelLength = (int)Math.pow(2, f-1);
            }
            for (int i = 0; i < numberOfWaveletFeatures; i++)
            {
                for (int j = 0; j < levelLength; j++)
                {
                    // Within a level, each feature's coefficients are contiguous, levelLength
                    // values apiece.
                    int currentpoint = starting_points[f] + i * (levelLength) + j;
                    waveletFeatures[i][decompLevelCount + (j)] = data[currentpoint];
                }
            }
            decompLevelCount += levelLength;
        }
        return waveletFeatures;
    }
    
    /**
     * This method, given a speech vector, trims the beginning and ending silences out of it.
     * @param wave1
     * @param framesize
     * @return
     */
    public static int[] estimateEndPoints(int[] wave1, int framesize)
    {
        // Samples past the last whole frame are ignored. At least 4 frames are needed, or the
        // threshold lookups below go out of bounds.
        int number_of_frames = wave1.length / framesize;
        double[] tempframe = new double[framesize];
        double[] framesenergy = new double[number_of_frames];
        for (int nf=0; nf < number_of_frames; nf++)
        {
            // copy the samples from this frame into the the temp frame
            for (int i=0; i<framesize; i++)
                tempframe[i] = wave1[(nf*framesize)+i];
            // The frame energy is the root of the sum of squares divided by framesize, so the same
            // threshold works for any frame length.
            framesenergy[nf] = Math.sqrt(DSP.calculateEnergy(tempframe)) / framesize;
        }
        // these is the threshold
        double average_energy_at_begin, average_energy_at_end;
        // the threshold is defined by the maximum of the first 3 frames and is used to search both the beginning and the end
        average_energy_at_begin = framesenergy[0];
        if (framesenergy[1] > average_energy_at_begin)
            average_energy_at_begin = framesenergy[1];
        if (framesenergy[2] > average_energy_at_begin)
            average_energy_at_begin = framesenergy[2];
        average_energy_at_end = framesenergy[number_of_frames-2];
        if (framesenergy[number_of_frames-3] > average_energy_at_end)
            average_energy_at_end = framesenergy[number_of_frames-3];
        if (framesenergy[number_of_frames-4] > average_energy_at_end)
            average_energy_at_end = framesenergy[number_of_frames-4];

        // average_energy_at_end is not used at the moment
        
        // this is the number of frames to ignore at the beginning
        int frames_to_ignore = 3;
        // this is the number of adjacent frames (to the left or to the right) that must have energy > average_energy_at_begin to consider the boundary
        // at the beginning or at the end.
        int number_adjacent_frames_high_energy = 3;
        // now start finding the beginning and then the end.
        int ini = frames_to_ignore;
        int number_of_consecutive_frames_with_high_energy = 0;
        // The search stops at 3 consecutive frames above the threshold, or at frame
        // number_of_frames-5.
        for (int temp=frames_to_ignore;( (number_of_consecutive_frames_with_high_energy < number_adjacent_frames_high_energy) & (temp < number_of_frames-5)); temp++)
        {
            if (framesenergy[temp] > average_energy_at_begin)
            {
                // add one more to the counter
                number_of_consecutive_frames_with_high_energy++;
                // now this point will be the candidate to consider whether to cut or not at the beginning.
                ini = temp;
            }
            else
                number_of_consecutive_frames_with_high_energy=0;
        }
        // step back to the frame just before the run that exceeded the threshold
        ini = ini - number_adjacent_frames_high_energy;
        // now the same concept but starting from the end to the beginning
        int finish = number_of_frames - 5;
        number_of_consecutive_frames_with_high_energy = 0;
        for (int temp=number_of_frames-5; ((number_of_consecutive_frames_with_high_energy < number_adjacent_frames_high_energy) & (temp > 4)); temp--)
        {
            if (framesenergy[temp] > average_energy_at_begin)
            {
                // add one more to the counter
                number_of_consecutive_frames_with_high_energy++;
                // now this point will be the candidate to consider whether to cut or not at the end.
                finish = temp;
            }
            else
                number_of_consecutive_frames_with_high_energy=0;
        }
        // step forward to the frame just after the run that exceeded the threshold
        finish = finish + number_adjacent_frames_high_energy;
        
        // Both boundary frames are included, so the output is a whole number of frames.
        int[] temp_wave = new int[((finish-ini+1)*framesize)];
        // now copy only the samples we want
        for (int nf=0; nf < (finish-ini+1); nf++)
        {
            for (int i=0; i<framesize; i++)
                temp_wave[(nf*framesize)+i] = wave1[((ini+nf)*framesize)+i];
        }
        return temp_wave;
    }
}// end class (ufpa.dsp.DSP)
