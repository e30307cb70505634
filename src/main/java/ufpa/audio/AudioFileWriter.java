package ufpa.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import ufpa.asr.util.IO;

/**
 * Handles the writing of audio files.
 */
public class AudioFileWriter
{
    /**
     * Writes the given Audio to the file fileName. The file type follows the file name extension
     * (wav, aif or au).
     * @param fileName
     * @return True if successful. False otherwise.
     */
    public static boolean writeAudioFile(Audio audioToWrite, String fileName)
    {
        AudioInputStream ais;
        AudioFileFormat.Type fileType;
        AudioFormat af = audioToWrite.getAudioFormat();
        // The non-short-circuit & means getAudioDataAsBytes() is called even when the format is
        // null; both the format and the byte data must be present for a write.
        if (!(af != null & audioToWrite.getAudioDataAsBytes() != null)) {
            System.out.println("ERROR in Speech class. This object is null and can not be written to file " + fileName);
            return false;
        }
        AudioFileFormat audioFileFormat;
        // lastIndexOf returns -1 when the name has no dot, so substring(0) yields the whole name
        // as the extension.
        String fileTypeString = fileName.substring(fileName.lastIndexOf(".") + 1);
        // Matching ignores case, so "wav", "WAV" and "wave" all select WAVE.
        if ( fileTypeString.equalsIgnoreCase(AudioFileFormat.Type.WAVE.toString()) | fileTypeString.equalsIgnoreCase("WAV") ) {
            // NOT_SPECIFIED leaves the frame length open, so AudioSystem.write takes the length
            // from the stream itself.
            audioFileFormat = (new AudioFileFormat(AudioFileFormat.Type.WAVE, af, AudioSystem.NOT_SPECIFIED));
        } else if (fileTypeString.equalsIgnoreCase(AudioFileFormat.Type.AIFF.toString()) | fileTypeString.equalsIgnoreCase("AIF")) {
            audioFileFormat = (new AudioFileFormat(AudioFileFormat.Type.AIFF, af, AudioSystem.NOT_SPECIFIED));
        } else if (fileTypeString.equalsIgnoreCase(AudioFileFormat.Type.AU.toString())) {
            audioFileFormat = (new AudioFileFormat(AudioFileFormat.Type.AU, af, AudioSystem.NOT_SPECIFIED));
        } else {
            System.out.println("ERROR in Speech class. Can not write unrecognized type file: " + fileTypeString + " of " + fileName);
            return false;
        }
        fileType = audioFileFormat.getType();
        ais = audioToWrite.getAudioInputStream();
        // try to write the stream to external file
        if (AudioSystem.isFileTypeSupported(fileType, ais)) {
            try {
                File myFile = new File(fileName);
                int bytes_written = AudioSystem.write(ais, fileType, myFile);
                // Zero bytes written counts as failure even though no IOException was thrown.
                if(bytes_written < 1) {
                    System.out.println("ERROR in Speech class. Wrote " + bytes_written + " bytes to " + fileName);
                    return false;
                } else {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            System.out.println("ERROR in Speech class. Could not write type file: " + fileName + " isFileTypeSupported() returned false.");
        }
        // This is reached only when isFileTypeSupported() returned false.
        return false;
    }
    
    /**
     * Writes audio data as a short RAW (2 byte samples) file with no headers, with big or little endian.
     * Endianness follows the bigEndian flag.
     * Returns how many samples were clipped.
     * @param fileName The file name.
     */
    public static int writeAudioAsShortRAW(Audio audioToWrite, String fileName, boolean bigEndian)
    {
        // Samples are clipped to the 16-bit range before writing. For example, 40000 becomes 32767
        // and -40000 becomes -32768, each adding one to the returned count.
        int[] audio = audioToWrite.getAudioDataAsIntegers();
        int numberOfClips = 0;
        // clip and convert to short integers
        short[] shortSamples = new short[audio.length];
        for (int f = 0; f < audio.length; f++) {
            // clip values outside the short range
            if (audio[f] > Short.MAX_VALUE) {
                shortSamples[f] = Short.MAX_VALUE;
                ++numberOfClips;
            } else if (audio[f] < Short.MIN_VALUE) {
                shortSamples[f] = Short.MIN_VALUE;
                ++numberOfClips;
            } else {
                // Inside the range the cast to short is exact.
                shortSamples[f] = (short) audio[f];
            }
        } // end f loop
        // The file has no header, so a reader must already know the sample rate and the byte order
        // chosen here.
        if (bigEndian) {
            // Write out sample stream to a file (big endian).
            IO.writeVectorToBinaryFile(fileName, shortSamples);
        } else {
            // write little endian samples to a file.
            IO.writeVectorToLittleEndianBinaryFile(fileName, shortSamples);
        }
        // A non-zero count tells the caller the written file differs from the source data.
        return numberOfClips;
    }
    
} // end AudioFileWriter class
