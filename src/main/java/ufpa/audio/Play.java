/*
 * Plays a single audio file, or every file with a supported extension found under a directory, and
 * exits with status 1 on a wrong argument count, an unsupported single file, or a directory with
 * no supported file. The main method checks the argument, then either builds one Audio and passes
 * it to AudioPlayer.play, or walks the file list from DirectoryTree and plays each supported
 * entry.
 */
package ufpa.audio;

import java.io.File;

import ufpa.asr.util.DirectoryTree;
import ufpa.asr.util.Print;

/**
 * Play.
 * Main purpose is to play audio files and check wave forms.
 */
public class Play
{
    /**
     * Main method that is called by the JVM.
     */
    public static void main(String[] args)
    {
        if(args.length != 1){
            Print.dialog("Usage: java run.Play <audio file> OR <directory with audio files>");
            Print.dialog("If argument is a directory, searches recursively it and plays all files");
            Print.dialog("Valid extensions are: wav, au, aif and raw");
            Print.dialog("Files with extension raw are considered 16kHz, little-endian");
            System.exit(1);
        }
        File f = new File(args[0]);
        // Anything that is not a regular file, a missing path included, goes to the directory
        // branch.
        if(f.isFile() == true){
            if(AudioFileReader.isExtensionSupported(args[0]) == true) {
            	Audio audio = new Audio(args[0]);
                AudioPlayer.play(audio);
            } else {
                Print.error("File " + args[0] + " does not have valid extension: wav, au, aif or raw");
                System.exit(1);
            }
        } else {
            DirectoryTree d = new DirectoryTree(args[0]);
            String [] allFiles = d.getFilesAsStrings();
            Print.dialog("Found " + allFiles.length + " files under " + args[0]);
            // Stays false if every file found is skipped for its extension, so that case still
            // ends in an error exit.
            boolean process = false;
            for (int i=0; i<allFiles.length; i++) {
                if(AudioFileReader.isExtensionSupported(allFiles[i]) == true) {
                    Print.dialog("Playing " + allFiles[i]);
                    Audio audio = new Audio(allFiles[i]);
                    // AudioPlayer.play drains its line before returning, so the files play one
                    // after another and never overlap.
                    AudioPlayer.play(audio);
                    process = true;
                }
            }
            if(process == false) {
                Print.error("No file found under " + args[0] + " had valid extension: wav, au, aif or raw");
                System.exit(1);
            }
        }
        // The exit status is 1 on the error paths above and 0 after playback.
        System.exit(0);
    }
} // end Play class
