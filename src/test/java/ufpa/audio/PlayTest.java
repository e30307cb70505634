/*
 * Runs playback in a child JVM, either Play itself or this class's main, and reads back the bytes
 * written to played.raw. Environment variables point the sound library at stubs/asound.conf and
 * tell it where to write the output. The captured bytes are compared with the expected samples in
 * 16-bit little-endian order.
 */
package ufpa.audio;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays through the sound card stand-in stubs/asound.conf in a child JVM (Play ends with
 * System.exit) and compares the bytes that reached the device with the samples.
 */
public class PlayTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private static final int[] m_nsamples = new int[3000];
    static {
        for (int i = 0; i < m_nsamples.length; i++) {
            // Steps by 977 modulo 65536 and then subtracts 32768: i = 0 gives -32768, the
            // full-scale minimum, and i = 1 gives -31791.
            m_nsamples[i] = (i * 977) % 65536 - 32768;
        }
    }

    /**
     * Child JVM entry: plays samples [begin, end) of a file with AudioPlayer.playRegion, or, given
     * the file alone, the whole file with AudioPlayer.playScaled.
     */
    public static void main(String[] args)
    {
        // One argument plays the whole file scaled; three arguments give the file, the first
        // sample and the end sample of the region.
        if (args.length == 1) {
            AudioPlayer.playScaled(new Audio(args[0]));
        } else {
            AudioPlayer.playRegion(new Audio(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        }
    }

    @Test
    public void playSendsTheWavSamplesToTheDevice() throws Exception
    {
        assertArrayEquals(littleEndian(0, m_nsamples.length), played(Play.class, writeWav()));
    }

    @Test
    public void playRegionSendsOnlyTheRegionAndKeepsTheLastSample() throws Exception
    {
        int n = m_nsamples.length;
        // The end lies 50 samples past the file, yet the expected bytes run from sample 1000
        // through the final sample, so the region is cut at the file's end without losing its last
        // sample.
        assertArrayEquals(littleEndian(1000, n), played(PlayTest.class, writeWav(), "1000", "" + (n + 50)));
    }

    @Test
    public void playScaledLeavesSilenceAndFullScaleAudioUnchanged() throws Exception
    {
        // 500 zero samples must arrive as 1000 zero bytes, so silence is not amplified.
        assertArrayEquals(new byte[2 * 500], played(PlayTest.class, writeWav(new int[500])));
        // the samples reach -32768
        assertArrayEquals(littleEndian(0, m_nsamples.length), played(PlayTest.class, writeWav()));
    }

    private String writeWav()
    {
        return writeWav(m_nsamples);
    }

    private String writeWav(int[] samples)
    {
        // Every call uses the same name, so each write replaces the previous in.wav.
        String wav = new File(m_folder.getRoot(), "in.wav").getPath();
        AudioFileWriter.writeAudioFile(new Audio(samples, new AudioFormat(16000f, 16, 1, true, false)), wav);
        return wav;
    }

    private byte[] played(Class<?> mainClass, String... args) throws Exception
    {
        File out = new File(m_folder.getRoot(), "played.raw");
        String[] command = {System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass.getName()};
        // The extra arguments go after the four fixed entries (java, -cp, class path, main class),
        // which is why the copy starts at index 4.
        command = Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, command, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        File conf = new File(System.getProperty("user.dir"), "stubs/asound.conf");
        // The system configuration is loaded first, then the project's file resolved against the
        // working directory, so the test must run from the project root.
        pb.environment().put("ALSA_CONFIG_PATH", "/usr/share/alsa/alsa.conf:" + conf.getPath());
        pb.environment().put("PLAYED_AUDIO", out.getPath());
        Process p = pb.start();
        // Waits at most 60 seconds and then kills the child regardless; if the child wrote
        // nothing, reading the output file throws.
        p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        return Files.readAllBytes(out.toPath());
    }

    private static byte[] littleEndian(int begin, int end)
    {
        // Two bytes per sample, low byte first: -32768 (0x8000) becomes 0x00 followed by 0x80.
        byte[] b = new byte[2 * (end - begin)];
        for (int i = begin; i < end; i++) {
            b[2 * (i - begin)] = (byte) m_nsamples[i];
            b[2 * (i - begin) + 1] = (byte) (m_nsamples[i] >> 8);
        }
        return b;
    }
}
