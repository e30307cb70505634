package ufpa.audio;

import java.security.AccessControlException;
import java.security.AccessController;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioPermission;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import ufpa.asr.util.DialogWindow;
import ufpa.asr.util.End;
import ufpa.asr.util.Print;
import ufpa.math.MatrixOld;

/**
 * AudioPlayer contains several playback methods with support for scaling of audio.
 */
public class AudioPlayer
{
    private final static int m_nminimumBufferLengthInBytes = 512;
    public static final int m_nscalingFactorUsingByJavasound = 1;
    private static int m_nbufferSizeInMilliseconds = 400;

    /**
     * Stretches the peak magnitude toward 32767 with an integer factor. For example, a peak of
     * 10000 gives 32767/10000 = 3, so the peak plays at 30000. A peak above 16383, -32768
     * included, gives a factor of 1 and the audio is unchanged, and so is silence.
     */
    public static void playScaled(Audio input)
    {
    	// get the elements of the wave into an integer array. At this point wave_int is NOT scaled
    	int[] wave_int = input.getAudioDataAsIntegers();
    	
        // find the maximum in absolute values (positive or negative, whatever is highest)
        int int_pos_amp = Math.abs(MatrixOld.getMaximumValueOfVector(wave_int));
        int int_neg_amp = Math.abs(MatrixOld.getMinimumValueOfVector(wave_int));
        int absolute_amp;
        if (int_pos_amp > int_neg_amp) {
        	absolute_amp = int_pos_amp;
        } else {
        	absolute_amp = int_neg_amp;
        }
        int scale_factor = (absolute_amp == 0) ? 1 : Math.max(1, Short.MAX_VALUE/absolute_amp);
        for (int i = 0; i < wave_int.length; i++) {
            wave_int[i] = wave_int[i] * scale_factor;
        }
        Audio scaledWave = new Audio(wave_int, input.getAudioFormat());
        AudioPlayer.play(scaledWave);
    }
    
    /**
     * Scales and plays Audio with given scaling factor (multiplied by it.)
     */
    public static void playScaled(Audio input, int scale_factor)
    {
    	// get the elements of the wave into an integer array. At this point wave_int is NOT scaled
    	int[] wave_int = input.getAudioDataAsIntegers();
    	
        // Samples are multiplied without clipping, so the factor should keep every product within
        // what the audio format can hold.
        for (int i = 0; i < wave_int.length; i++) {
            wave_int[i] = wave_int[i] * scale_factor;
        }

        Audio scaledWave = new Audio(wave_int, input.getAudioFormat());
        AudioPlayer.play(scaledWave);
    }
    
    /**
     * Plays the audio data of an Audio object, converted to a byte array.
     * A byte is stored as two's complement signed number from -128 to +127, or
     * unsigned number between 0 and 255.
     * If playing from an integer array, please create an object of class Audio
     * first and then use the static method play(Audio).
     * @param input Audio data.
     */
    public static void play(Audio input)
    {
    	// Playback blocks until the line has drained.
    	play(input.getAudioDataAsBytes(), input.getAudioFormat());
    }
    
    /**
     * Plays a piece of the Audio array.
     * @param input
     * @param begin
     * @param end
     */
    public static void playRegion(Audio input, int begin, int end)
    {
    	// get the elements of wave into an integer array
    	int[] wave = input.getAudioDataAsIntegers();
    	if (begin < 0)
    		begin = 0;
    	if (end > wave.length)
    		end = wave.length;
    	// The region runs from begin up to but not including end. For example, begin 100 and end
    	// 150 gives 50 samples.
    	int [] piece = new int[end-begin];
    	for (int i=0; i<piece.length; i++)
    	{
    		piece[i] = wave[i+begin];
    	}
        Audio piece_audio = new Audio( piece, input.getAudioFormat() );
        play( piece_audio );
    }
    
    /**
     * Plays a piece of the Audio array with playScaled()
     * @param input
     * @param begin
     * @param end
     */
    public static void playRegionScaled(Audio input, int begin, int end)
    {
    	// get the elements of wave into an integer array
    	int[] wave = input.getAudioDataAsIntegers();
    	if (begin < 0)
    		begin = 0;
    	if (end > wave.length)
    		end = wave.length;
    	// The region runs from begin up to but not including end; scaling then uses the peak of
    	// this piece only.
    	int [] piece = new int[end-begin];
    	for (int i=0; i<piece.length; i++)
    	{
    		piece[i] = wave[i+begin];
    	}        
        Audio piece_audio = new Audio( piece, input.getAudioFormat() );
    	playScaled( piece_audio );
    }
    

    public static void play(byte[] audioData, AudioFormat format)
    {
        // Make sure we actually have data, otherwise report an error
        if (audioData.length == 0) {
            // An empty array is rejected before any line is opened.
            End.throwError("Tried to playback an array with 0 bytes.");
        }
        SourceDataLine line = null;
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            System.out.println("Source line matching " + info + " not supported.");
            // An unsupported format ends the whole process, not only this call.
            System.exit(1);
        }
        // Determine how many bytes to buffer direct from settings instead of from line later
        int frameSize = format.getFrameSize();
        float rate = format.getFrameRate();
        // For example, 400 ms at 16000 frames/s with 2-byte frames gives 0.4 * 16000 * 2 = 12800
        // bytes.
        int bufferLengthInBytes = (int) ((m_nbufferSizeInMilliseconds / 1000.0F) * rate * frameSize);
        if (bufferLengthInBytes < m_nminimumBufferLengthInBytes) bufferLengthInBytes = m_nminimumBufferLengthInBytes;
        // buffer needs to contain a whole number of frames
        bufferLengthInBytes = (bufferLengthInBytes / frameSize) * frameSize;
        // Buffered playback
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            // The line may choose a buffer size different from the one requested, so the size is
            // read back below.
            line.open(format, bufferLengthInBytes);
        } catch (LineUnavailableException e) {
            Print.error("Current m_nbufferSizeInMilliseconds is " + m_nbufferSizeInMilliseconds + ". You may try another value.");
            End.throwError("Unable to open the line: " + e);
        }
        // Use line buffer length rather than our bufferLengthInBytes
        int lineBufferSize = line.getBufferSize();
        // use lineBufferSize set fairly small so line updates position frequently
        lineBufferSize /= 5;
        // For example, a 12800-byte line buffer gives 2560-byte writes. The 512-byte floor keeps
        // very short settings from producing tiny writes.
        if (lineBufferSize < m_nminimumBufferLengthInBytes) lineBufferSize = m_nminimumBufferLengthInBytes;
        // buffer needs to contain a whole number of frames
        lineBufferSize = (lineBufferSize / frameSize) * frameSize;
        // set up index variables
        int numFullBuffers = audioData.length / lineBufferSize;
        int ptr = 0;
        // Starting before writing lets the first blocking write begin playback instead of only
        // filling the buffer.
        line.start();
        // write the bytes in full buffers
        if (numFullBuffers > 0) {
            for ( ; ptr < numFullBuffers; ptr++) {
                line.write(audioData, (ptr * lineBufferSize), lineBufferSize);
            } // main playback loop end
        } // end if ( numFullBuffers > 0 )
        // add any left over bytes
        int remainingBytes = audioData.length - (numFullBuffers * lineBufferSize);
        if (remainingBytes > 0) {
            // Rounding down to whole frames drops a trailing partial frame, because
            // SourceDataLine.write rejects a length that is not a whole number of frames.
            remainingBytes = (remainingBytes / frameSize) * frameSize;
            line.write(audioData, (numFullBuffers * lineBufferSize), remainingBytes);
        }
        // drain() must come before stop() and close(), or the queued tail of the audio would be
        // cut off.
        line.drain();
        line.stop();
        line.close();
        line = null;
    } // end play method
    
    /**
     * A denied permission shows a dialog and prints a stack trace, then the method returns
     * normally; callers are not told.
     */
    static void checkAudioPermissions(String audioPermission)
    {
        AudioPermission audperm = new AudioPermission(audioPermission);
        try{ AccessController.checkPermission(audperm);
        }
        catch(AccessControlException ace) {
            String dialogText =
                "The applet does not have permission to "+ audioPermission +" !\n\n"+
                "In order to avoid malicious applets recording and playing sound,\n"+
                "Sun decided that the user must explicitly grant such permissions.\n\n"+
                "Please, set up your file ''.java.policy'' properly.\n"+
                "You can find an example of a .java.policy file that\n"+
                "grants permission for recording and playing sound at\n"+
                "http://policy-host.example/.java.policy"+
                "\nBasically, the .java.policy file is a text file that "+
                "should include the line:\n\n"+
                "permission javax.sound.sampled.AudioPermission ''*'';\n\n"+
                "The location of .java.policy depends on your platform.\n"+
                "For Windows 98, it is usually stored at C:\\Windows directory.\n"+
                "You can edit .java.policy or use PolicyTool provided by Sun to\n"+
                "include this permission.\n\n"+
                "More information can be found at\n"+
                "http://java.sun.com/docs/books/tutorial/security1.2/tour1/step2.html\n";
            new DialogWindow(dialogText);
            System.out.println("Don't have permission to " + audioPermission);
            ace.printStackTrace();
        }
    }
    
	public static int getBufferSizeInMilliseconds() {
		return m_nbufferSizeInMilliseconds;
	}
	
	/**
	 * The new value applies from the next play() call, since the buffer length is computed on each
	 * call. Any value that yields fewer than 512 bytes is raised to 512.
	 */
	public static void setBufferSizeInMilliseconds(
			int m_nbufferSizeInMilliseconds) {
		AudioPlayer.m_nbufferSizeInMilliseconds = m_nbufferSizeInMilliseconds;
	}    
} // end AudioPlayer class
