package ufpa.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import ufpa.asr.util.End;

/**
 * Audio samples as integers together with the AudioFormat that tells how they are stored.
 * Supports linear PCM, signed or unsigned, with 8 or 16 bits per sample. Samples of all
 * channels are kept interleaved, frame after frame. Unsigned samples are kept centred on zero
 * (an 8-bit unsigned 128 is stored as 0), so the integers mean the same for every encoding.
 */
public class Audio
{
    /** Format of a headerless .raw file: 16 kHz, 16-bit signed, little-endian, mono. */
    private static final AudioFormat m_rawFormat = new AudioFormat(16000.0F, 16, 1, true, false);

    private int[] m_nsamples;
    private AudioFormat m_audioFormat;

    /**
     * Reads an audio file. The extensions wav, au and aif (or aiff) are read through
     * javax.sound.sampled; a .raw file has no header and is taken as 16 kHz, 16-bit signed,
     * little-endian, mono.
     * @param fileName The file to read.
     */
    public Audio(String fileName)
    {
        byte[] bytes = null;
        try {
            if (fileName.toLowerCase().endsWith(".raw")) {
                m_audioFormat = m_rawFormat;
                bytes = Files.readAllBytes(new File(fileName).toPath());
            } else {
                AudioInputStream ais = AudioSystem.getAudioInputStream(new File(fileName));
                m_audioFormat = ais.getFormat();
                bytes = ais.readAllBytes();
                ais.close();
            }
        } catch (UnsupportedAudioFileException | IOException e) {
            End.throwError("Could not read audio file " + fileName + ": " + e.getMessage());
        }
        if (!isFormatSupported(m_audioFormat)) {
            End.throwError("Audio file " + fileName + " has unsupported format " + m_audioFormat
                    + ". Only 8 or 16-bit linear PCM is supported.");
        }
        m_nsamples = bytesToSamples(bytes, m_audioFormat);
    }

    /**
     * Creates Audio from samples stored in the given format.
     * @param samples Samples, interleaved if there is more than one channel.
     * @param format Format used when the samples are turned into bytes.
     */
    public Audio(int[] samples, AudioFormat format)
    {
        if (!isFormatSupported(format)) {
            End.throwError("Unsupported audio format " + format + ". Only 8 or 16-bit linear PCM is supported.");
        }
        m_nsamples = samples.clone();
        m_audioFormat = format;
    }

    public AudioFormat getAudioFormat()
    {
        return m_audioFormat;
    }

    /**
     * Returns a copy of the samples, so the caller may change it freely.
     */
    public int[] getAudioDataAsIntegers()
    {
        return m_nsamples.clone();
    }

    /**
     * Returns the samples encoded as the format says: signed or unsigned, 8 or 16 bits, in its
     * byte order. A value outside the range of the sample size keeps only its low bits.
     */
    public byte[] getAudioDataAsBytes()
    {
        int bytesPerSample = m_audioFormat.getSampleSizeInBits() / 8;
        boolean bigEndian = m_audioFormat.isBigEndian();
        // unsigned samples are stored centred on zero, so the offset is added back here
        int offset = isSigned(m_audioFormat) ? 0 : 1 << (m_audioFormat.getSampleSizeInBits() - 1);
        byte[] bytes = new byte[m_nsamples.length * bytesPerSample];
        for (int i = 0; i < m_nsamples.length; i++) {
            int value = m_nsamples[i] + offset;
            int k = i * bytesPerSample;
            if (bytesPerSample == 1) {
                bytes[k] = (byte) value;
            } else if (bigEndian) {
                bytes[k] = (byte) (value >> 8);
                bytes[k + 1] = (byte) value;
            } else {
                bytes[k] = (byte) value;
                bytes[k + 1] = (byte) (value >> 8);
            }
        }
        return bytes;
    }

    /**
     * Returns a new stream over the bytes of getAudioDataAsBytes(), in this Audio's format.
     */
    public AudioInputStream getAudioInputStream()
    {
        byte[] bytes = getAudioDataAsBytes();
        int frameSize = (m_audioFormat.getSampleSizeInBits() / 8) * m_audioFormat.getChannels();
        return new AudioInputStream(new ByteArrayInputStream(bytes), m_audioFormat, bytes.length / frameSize);
    }

    private static boolean isSigned(AudioFormat format)
    {
        return format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
    }

    private static boolean isFormatSupported(AudioFormat format)
    {
        boolean pcm = isSigned(format) || format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
        int bits = format.getSampleSizeInBits();
        return pcm && (bits == 8 || bits == 16);
    }

    /**
     * Decodes bytes in the given format into samples centred on zero. A trailing incomplete
     * sample is dropped.
     */
    private static int[] bytesToSamples(byte[] bytes, AudioFormat format)
    {
        int bytesPerSample = format.getSampleSizeInBits() / 8;
        boolean bigEndian = format.isBigEndian();
        boolean signed = isSigned(format);
        int[] samples = new int[bytes.length / bytesPerSample];
        for (int i = 0; i < samples.length; i++) {
            int k = i * bytesPerSample;
            if (bytesPerSample == 1) {
                samples[i] = signed ? bytes[k] : (bytes[k] & 0xFF) - 128;
            } else {
                int high = bigEndian ? bytes[k] : bytes[k + 1];
                int low = (bigEndian ? bytes[k + 1] : bytes[k]) & 0xFF;
                // high keeps its sign as a byte, giving a signed 16-bit value
                int value = (high << 8) | low;
                samples[i] = signed ? value : (value & 0xFFFF) - 32768;
            }
        }
        return samples;
    }
} // end Audio class
