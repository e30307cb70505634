/*
 * Writes a fixed set of 16-bit samples through AudioFileWriter, checks that Java Sound formats
 * read back unchanged, and checks that raw output clips samples and orders bytes as requested.
 */
package ufpa.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioFileWriterTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Covers zero, both 16-bit extremes and 258 (0x0102), whose two bytes differ and so expose the
     * byte order.
     */
    private static final int[] m_nsamples = {0, 1, -1, 32767, -32768, 1234, -4321, 258};

    private String path(String name)
    {
        return new File(m_folder.getRoot(), name).getPath();
    }

    @Test
    public void wavAuAndAifRoundTripThroughJavaSound()
    {
        // The format follows the extension, and the upper-case AIFF name is accepted as well.
        for (String name : new String[] {"a.wav", "a.au", "a.aif", "a.AIFF"}) {
            Audio audio = new Audio(m_nsamples, new AudioFormat(8000f, 16, 1, true, false));
            assertTrue(name, AudioFileWriter.writeAudioFile(audio, path(name)));
            assertArrayEquals(name, m_nsamples, new Audio(path(name)).getAudioDataAsIntegers());
        }
        // An extension with no matching writer makes the call return false.
        assertFalse(AudioFileWriter.writeAudioFile(new Audio(m_nsamples, new AudioFormat(8000f, 16, 1, true, false)), path("a.mp3")));
    }

    @Test
    public void shortRawIsClippedAndWrittenInTheChosenByteOrder() throws Exception
    {
        // 40000 and -40000 lie outside the 16-bit range and must clip to 0x7fff and 0x8000; the
        // returned 2 matches those two out-of-range samples.
        Audio audio = new Audio(new int[] {40000, -40000, 0x0102}, new AudioFormat(16000f, 16, 1, true, false));
        assertEquals(2, AudioFileWriter.writeAudioAsShortRAW(audio, path("be.raw"), true));
        assertEquals(2, AudioFileWriter.writeAudioAsShortRAW(audio, path("le.raw"), false));
        // Big-endian writes each sample high byte first (7f ff, 80 00, 01 02); the little-endian
        // file reverses each pair.
        assertArrayEquals(new byte[] {0x7f, (byte) 0xff, (byte) 0x80, 0, 1, 2}, Files.readAllBytes(new File(path("be.raw")).toPath()));
        assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 0, (byte) 0x80, 2, 1}, Files.readAllBytes(new File(path("le.raw")).toPath()));
    }
}
