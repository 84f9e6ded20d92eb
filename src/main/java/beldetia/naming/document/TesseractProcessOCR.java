package beldetia.naming.document;

import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;

/**
 * OCR by the {@code tesseract} program found in the PATH.
 */
public class TesseractProcessOCR implements OCR {
    private static final String tesseract = "tesseract";
    private Boolean available;

    /**
     * @return true if {@code tesseract --version} runs and exits with 0; the answer is kept
     */
    @Override
    public synchronized boolean isAvailable() {
        // The probe runs once per instance, and the synchronized method keeps concurrent callers
        // from starting a second one.
        if (available == null) {
            CommandLine commandLine = new CommandLine(tesseract);
            commandLine.addArgument("--version");
            try {
                available = new ProcessManager(commandLine).waitFor(0) == 0;
            } catch (IOException e) {
                // A program that cannot be started counts as unavailable, and this answer is kept
                // too.
                available = false;
            }
        }
        return available;
    }

    /**
     * Runs {@code tesseract IMAGE stdout}.
     * @return the text written by tesseract
     * @throws IOException if tesseract cannot be run or fails
     */
    @Override
    public String process(File image) throws IOException {
        CommandLine commandLine = new CommandLine(tesseract);
        // With false, the path is passed unquoted as one argument, so spaces do not split it.
        commandLine.addArgument(image.getAbsolutePath(), false);
        // The output base "stdout" makes tesseract write its text to standard output instead of to
        // a file.
        commandLine.addArgument("stdout");
        ProcessManager p = new ProcessManager(commandLine);
        if (p.waitFor(0) != 0) {
            throw new IOException("tesseract failed on " + image + ": " + p.getStderr());
        }
        return p.getStdout();
    }
}
