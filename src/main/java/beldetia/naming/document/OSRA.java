package beldetia.naming.document;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstalledComponent;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

/**
 * Provides static methods to use the OSRA executable.
 * You should not use this class directly.
 */
public class OSRA {

	private static final Logger logger = LoggingUtil.getLogger(OSRA.class);
	private static final InstalledComponent component = InstalledComponent.get("osra", "1.3.8.2", true);
	private static final String osraExe = Environment.MSWINDOWS ? "osra.exe" : "osra";

	/**	
	 * The OSRA executable is searched in the following order:
	 * <ol>
	 * <li>The file or directory given by the OSRA environment variable.
	 * <li>{@link #osraExe} in the PATH.
	 * </ol>
	 * If neither is found, the installed OSRA component can be used
	 * through {@link #isAvailable(boolean)}.
	 */
	private static String osraExecutable = getOsraExecutable();
	static {
		// osraDir points at the folder holding the executable; it is added to the library paths
		// when OSRA runs.
		if (osraExecutable != null) {
			osraDir = new File(osraExecutable).getParent();
		}
		logger.fine("OSRA executable: " + osraExecutable);
	}

	/**
	 * This field has no initializer, so the value assigned by the static block above is kept.
	 */
	private static String osraDir;
	private static boolean usingOSRAJar = false;

	public final static String OSRA_CONFIDENCE_KEY = "Confidence_Estimate";

	private static String getOsraExecutable() {
		String osraEnvVar = System.getenv("OSRA");
		if (osraEnvVar != null) {
			String res = getOsraExecutable(osraEnvVar, osraExe);
			if (res != null) {
				return res;
			}
		}

		// When found on the PATH, the bare name is stored and osraDir stays null.
		if (inPath(osraExe)) {
			return osraExe;
		}
		return null;
	}

	private static void useOSRAJar() {
		// An executable that is already known, from the environment or the PATH, takes precedence
		// over the installed component.
		if (osraExecutable != null) {
			return;
		}
		try {
			osraDir = component.getInstalledDir().getPath();
			osraExecutable = getOsraExecutable(osraDir, osraExe);
			usingOSRAJar = true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "OSRA component was not found", e);
		}
	}

	private static String getOsraExecutable(String osraEnvVar, String osraExe) {
		File f = new File(osraEnvVar);
		if (f.isDirectory()) {
			f = new File(f, osraExe);
		}
		// Tries to make the file executable before checking whether it can be run.
		if (!f.canExecute()) { f.setExecutable(true); }
		if (f.canExecute()) {
			String res = f.getAbsolutePath();
			logger.fine("OSRA path from environment variable: " + res);
			return res;
		}
		if (!f.exists()) {
			logger.severe("The OSRA environment variable denotes a non-existing file: " + osraEnvVar);
		} else {
			logger.severe("The OSRA environment variable denotes a non-executable file: " + osraEnvVar);
		}
		return null;
	}

	private static boolean inPath(String osraExe) {
		Process p = null;
		try {
			// OSRA counts as on the PATH only if it runs, prints a line containing "osra", and
			// exits with 0.
			p = Runtime.getRuntime().exec(osraExe + " --version");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			boolean available = false;
			String line;
			while (!available && ((line = reader.readLine()) != null)) {
				if (line.toLowerCase().contains("osra")) {
					available = true;
				}
			}
			available &= p.waitFor() == 0;
			return available;
		} catch (java.lang.InterruptedException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Closes the process's streams, the reader's among them.
			if (p != null) {
				p.destroy();
			}
		}
	}
	
	/**
	 * @param canUseInternal whether the installed OSRA component may be used
	 * @return true if an OSRA executable was found
	 */
	public static boolean isAvailable(boolean canUseInternal) {
		if (canUseInternal) {
			useOSRAJar();
		}
		return osraExecutable != null;
	}

	/**
	 * Runs OSRA on the image file without a resolution argument.
	 */
	static String process(File imageFile, D2S.Options options) throws IOException, InterruptedException {
		return process(imageFile, options, -1);
	}

	static String process(File imageFile, D2S.Options options, int dpi) throws IOException, InterruptedException {
		return process(imageFile, options.enableOSRA == D2S.Options.OnOffDefault.On, options.osraTimeout, dpi);
	}

	/**
	 * The osra process is started with following parameters:
	 * <pre>
	 * osra -p -f sdf [-r &lt;dpi&gt;] &lt;imageFile&gt;
	 * </pre>
	 * 
	 * @return the SDF output, or null if OSRA could not be run or failed
	 */
	static String process(File file, boolean canUseInternal, int timeout, int dpi) throws IOException, InterruptedException {
		if (file == null || !file.exists() || !isAvailable(canUseInternal)) {
			return null;
		}
		// Even when an executable is now known, the installed component is not used unless the
		// caller allows it.
		if (!canUseInternal && usingOSRAJar) {
			return null;
		}
		CommandLine commandLine = new CommandLine(osraExecutable);
		commandLine.addArgument("-p");
        // output format
		commandLine.addArgument("-f");
		commandLine.addArgument("sdf");
        // A dpi of zero or less leaves out "-r", so OSRA uses its own resolution.
        if (dpi > 0) {
            commandLine.addArgument("-r");
            commandLine.addArgument(Integer.toString(dpi));
        }
		commandLine.addArgument(file.getAbsolutePath(), false);
		ProcessManager p = new ProcessManager(commandLine);
		
		// Environment for OSRA's dependencies (Open Babel, ImageMagick, libraries)
		if (osraDir != null) {
			p.addEnvironment("BABEL_LIBDIR", osraDir);
			p.addEnvironment("MAGICK_CONFIGURE_PATH", osraDir);
			p.addEnvironment("LD_LIBRARY_PATH", osraDir);
		}
		if (Environment.MSWINDOWS) {
			// Limits OpenMP to a single thread on Windows.
			p.addEnvironment("OMP_NUM_THREADS", "1");
		}

		// The timeout is given in seconds; a null result is treated as a failure, the same as a
		// non-zero exit code.
		Integer exitValue = p.waitFor(timeout * 1000);
		String errors = p.getStderr();
		if (errors != null && errors.length() > 0) {
			logger.warning(errors);
		}

		if (exitValue != null && exitValue.intValue() == 0) {
			String sdf = p.getStdout().replace("<Confidence_estimate>", "<" + OSRA_CONFIDENCE_KEY + ">"); // OSRA 2.x spelling
			return sdf;
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("OSRA result: " + process(new File(args[0]), true, 20, -1));
	}

}
