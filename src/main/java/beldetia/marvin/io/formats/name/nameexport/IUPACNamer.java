package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * API class for the Structure to Name Plugin.
 */
public class IUPACNamer {
    /**
     * Delegates with an empty license environment; license check and option handling follow the
     * three-argument overload.
     */
    static String generateName(Molecule m, S2NOptions options) throws Error {
		return generateName(m, options, "");
	}
	
	/**
	 * Checks the license before any naming work, so an unlicensed call fails with LicenseException
	 * and never reaches S2NTask.
	 */
	static String generateName(Molecule m, S2NOptions options, String licenseEnvironment) throws Error {
		checkLicense(licenseEnvironment);
		return S2NTask.generateName(m, options);
	}

    /**
     * Generates a preferred name for a molecule.
     *
     * This method simply calls the {@link #generateName(Molecule,int,boolean,String)} method with the default timeout
     * and throwErrors set to true.
     *
     * @see #generateName(Molecule, int, boolean, String)
     *
     */
    @Deprecated
	public static String generateName(Molecule m) throws Error {
        // Uses an empty license environment; equivalent to generateName(m, -1, true, "").
        return generateName(m, "");
    }

    /**
     * Generates preferred name for a molecule.
     *
     * This method simply calls the {@link #generateName(Molecule,int,boolean,String)} method with the default timeout
     * and throwErrors set to true.
     *
     * @see #generateName(Molecule, int, boolean, String)
     *
     */
    @Deprecated
	public static String generateName(Molecule m, String licenseEnvironment) throws Error {
        // Passes -1 so the default timeout of 20 seconds applies, and true so failures are thrown,
        // not returned as text.
        return generateName(m, -1, true, licenseEnvironment);
    }

    /**
     * A simplified variant of {@link #generateName(Molecule,int,boolean,String)} using an empty
     * license environment.
     *
     * If the {@code throwErrors} parameter is set, the method can throw one of the sub-classes of {@link Error},
     * which can be investigated to see why the molecule couldn't be named. If throwErrors is false, any
     * {@link Error} will cause the method to return a string starting with
     * <code>"NO NAME: "</code> (this can be handled using a simple <code>startsWith</code> call).
     *
     * The timeout is given in seconds with the {@code timeout} parameter; the value -1 selects the default timeout.
     *
     * This method doesn't accept the name generation options.
     */
	public static String generateName(Molecule m, int timeout, boolean throwErrors) throws Error {
        // Delegates with an empty license environment string.
        return generateName(m, timeout, throwErrors, "");
    }

    /**
     * A simplified variant of {@link #generateName(Molecule,S2NOptions,String)} for Structure to Name client
     * applications. It uses the default naming options, but allows the caller to specify a timeout
     * in seconds.
     *
     *
     * @param timeout The timeout in seconds -- name generation will be terminated after this amount of time is over
     *                and a {@link TimeoutError} exception thrown. The value -1 selects the default of 20 seconds.
     *
     * @param throwErrors If true, the method can throw an {@link Error} exception if the molecule 
     * could not be named for any reason, if false, an {@link Error} will cause this method to 
     * return a string starting with <code>"NO NAME: "</code>
     * (this can be handled using a simple <code>startsWith</code> call.
     *
     * @param licenseEnvironment license environment string
     */
    public static String generateName(Molecule m, int timeout, boolean throwErrors, String licenseEnvironment) throws Error {
        // Only exactly -1 maps to the default; any other value, including 0 or other negatives, is
        // passed through to the options unchanged.
        if (timeout == -1)
            timeout = 20;
        
		// Options are copied from the static, deprecated Options fields, so changes made there
		// affect every call through this overload.
		S2NOptions options = Options.create();
        options.timeout = timeout;
		
		// With throwErrors set, any Error propagates to the caller, including a LicenseException
		// if that is an Error subtype.
		if (throwErrors)
			return generateName(m, options, licenseEnvironment);
		
		try {
			return generateName(m, options, licenseEnvironment);
		}
		catch (Error e) {
			// The fallback embeds the input as SMILES, for example "NO NAME: CCO", so callers can
			// test the prefix and still see which molecule failed.
			return "NO NAME: " + m.toFormat("smiles");
		}
    }
    
	/**
	 * Throws LicenseException when the license handler rejects the "Structure to Name Plugin"
	 * feature for the given environment.
	 */
	static void checkLicense(String licenseEnvironment) throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Structure to Name Plugin", licenseEnvironment);
	}
	
    /**
     * Thrown when name generation has failed because of a problem in the input molecule,
     * mainly some feature the algorithm cannot handle. 
     */
	public static class Error extends MolExportException {
		Error(String message, Throwable cause) {
			// The cause's text is appended to the message, so getMessage shows both without
			// unwrapping.
			super(message + ": " + cause, cause);
		}

		Error(String message) {
			super(message);
		}
	}

/**
 * Thrown when the name generation has exceeded the timelimit set in the parameter of the generateName method.
 */	
	public static class TimeoutError extends Error {
		public final int timeout;
		
		TimeoutError(int timeout, String stackTrace) {
			// The captured stack trace becomes part of the message, so it is printed wherever the
			// message is logged.
			super("Timeout after " + timeout + "s while computing name. Stack trace at the time of the timeout:\n" + stackTrace);
			this.timeout = timeout;
		}
	}

    /**
     * Thrown when a common name is requested but not available in the dictionary.
     */
	public static class NoCommonName extends Error {
		NoCommonName() {
			super("No common name is known for this structure");
		}
	}
	
    /**
     * Thrown for any unexpected failure.
     */
    public static class Failure extends RuntimeException {
        /**
         * Unlike Error, this is unchecked, and the generateName fallback does not catch it.
         */
        Failure(String message) {
            super("Name generation failed for an unexpected reason: " + message);
        }

        Failure(Throwable t) {
            super("Name generation failed for an unexpected reason", t);
        }
    }

    /**
     * Thrown when the input molecule contains features not supported by the algorithm, such as
     * multi-centered attachment points or pseudo-atoms.
     */
    public static class UnsupportedError extends RuntimeException {
		/**
		 * Unchecked, so throwErrors=false does not turn it into a "NO NAME: " result.
		 */
		UnsupportedError(String message) {
            super("Naming is not supported on this structure: " + message);
        }

		/**
		 * Always throws and never returns, despite the declared return type; callers may write
		 * "throw unsupportedPseudoAtom(n)" to satisfy flow analysis.
		 */
		static UnsupportedError unsupportedPseudoAtom(int atno) {
             String msg;
            switch (atno) {
            case 131:
                msg = "query atom (\"any\", \"*\", \"A\")";
                break;
            case 137:
                msg = "multicenter";
                break;
            default:
                msg = "unknown pseudo-atom #" + atno;
                break;
            }
            throw new UnsupportedError(msg);
        }
    }

    /**
     * Reads one SMILES per line from standard input until end of stream; leading arguments
     * starting with '-' are options.
     */
    public static void main(String args[]) {
        // Never set to true here, so the banner and timing output stay disabled.
        boolean interactive = false;
        boolean printSmiles = false;
        int arg = 0;
        // An empty argument throws StringIndexOutOfBoundsException on charAt(0).
        while (arg < args.length && args[arg].charAt(0) == '-') {
            String argument = args[arg];
            if (argument.equals("-smiles")) {
                printSmiles = true;
            } else {
                System.out.println("Unknown option: " + argument);
            }
            ++arg;
        }
        
        if (interactive)
            System.out.println("IUPAC Preferred Name calculator\n");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        try {
            while ((line = reader.readLine()) != null)
                handleInputLine(line, printSmiles, interactive);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void handleInputLine(String line, boolean printSmiles, boolean interactive) {
        Molecule m;
        m = Util.moleculeFromSmiles(line);
        if (m == null) {
            System.out.println("Invalid SMILES string");
            return;
        }
        long time = System.currentTimeMillis();
        
        S2NOptions options = S2NOptions.IUPAC();
        // Sets timeout to 0 rather than the 20-second default used by the public overloads.
        options.timeout = 0;

        String name;
        try {
            name = generateName(m, options);
        } catch (Error e) {
            if (!printSmiles) {
                System.out.println("Could not generate name:");
                e.printStackTrace(System.out);
                return;
            }
            // With -smiles the error replaces the name, so every input line still produces exactly
            // one output line.
            name = "ERROR: " + e;
        }
        
        if (printSmiles) {
            System.out.println(line + " \"" + name + "\"");
        } else {
            System.out.println(name);
        }
        time = System.currentTimeMillis() - time;
        if (interactive)
            System.out.println("Generation time: " + time + "ms");
    }
}
