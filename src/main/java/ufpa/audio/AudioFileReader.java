package ufpa.audio;

/**
 * Knows which audio files can be read.
 */
public class AudioFileReader
{
    private static final String[] m_supportedExtensions = {"wav", "au", "aif", "raw"};

    /**
     * Tells whether the file name ends with an extension that Audio reads: wav, au, aif or raw,
     * in any case.
     * @param fileName The file name.
     * @return True if the extension is supported. False otherwise.
     */
    public static boolean isExtensionSupported(String fileName)
    {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        for (int i = 0; i < m_supportedExtensions.length; i++) {
            // a name with no dot yields the whole name, which is a plain name, not an extension
            if (fileName.indexOf(".") >= 0 && extension.equalsIgnoreCase(m_supportedExtensions[i])) {
                return true;
            }
        }
        return false;
    }
} // end AudioFileReader class
