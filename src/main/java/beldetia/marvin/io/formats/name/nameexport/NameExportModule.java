/*
 * Holds one S2NOptions per export session and turns each molecule into one line of text for the
 * Structure to Name export. The open method must run first: it makes fresh IUPAC options and
 * clears the two flags before the base class takes the option string, and parseOption writes into
 * those options. Then convert hands each molecule, with those options and the license environment,
 * to IUPACNamer and adds the separator.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Structure to Name export module.
 */
public class NameExportModule extends MolExportModule implements Licensable {

    /**
     * Ends every result of convert, so the output holds one molecule per line, even where the name
     * is empty.
     */
    public static final char nameSeparator = '\n';
    private String licenseEnvironment = "";
    private boolean ignoreErrors = false;
    private boolean source = false;
	/**
	 * Null until open runs, so parseOption and convert both need open to be called before them.
	 */
	private S2NOptions options;

    protected void getOptionDescriptors(String fmtname, String optnames, List optionDescriptors) {
    }

    public Object convert(Molecule mol) throws MolExportException {
        // With the source option only the molecule's own name is written, and no name is
        // generated.
        if (source)
            return mol.getName() + nameSeparator;
        
        // An empty molecule gives an empty line, with no call to the namer and no license check.
        if (mol.getAtomCount() == 0)
            return "" + nameSeparator;

        String name = null;
        try {
        	name = IUPACNamer.generateName(mol, options, licenseEnvironment);
        }
        catch (IUPACNamer.Error e) {
            if (!ignoreErrors)
                throw e;
            name = "";
        }
        return name + nameSeparator;
    }
    
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        options = S2NOptions.IUPAC();
        // ignoreErrors and source are reset too, so a flag of an earlier open does not stay set.
        ignoreErrors = false;
        source = false;
        return super.open(fmtopts, props);
    }

    /**
     * Returns the index just after the option it takes, and returns i unchanged when it does not
     * know the option. Whole words are tried before the single-letter cases, so "ignoreErrors" is
     * not read as 'i'.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
    	String remaining = opts.substring(i);
        if (remaining.startsWith("+dict")) {
            options.traditionalFullNames = true;
            return i + "+dict".length();
        }
        if (remaining.startsWith("-dict")) {
        	options.traditionalFullNames = false;
            // Besides this flag, noDict turns off the dictionary lookup that the namer falls back
            // on after a failure.
            options.noDict = true;
            return i + "-dict".length();
        }
        if (remaining.startsWith("common")) {
            options.common = true;
            return i + "common".length();
        }
        if (remaining.startsWith("all")) {
            options.all = true;
            return i + "all".length();
        }
        if (remaining.startsWith("ignoreErrors")) {
            ignoreErrors = true;
            return i + "ignoreErrors".length();
        }
        if (remaining.startsWith("source")) {
            source = true;
            return i + "source".length();
        }

        if (remaining.startsWith("cas#")) {
            options.casNumber = true;
            return i + "cas#".length();
        }
        
        if (remaining.startsWith("ascii")) {
        	options.unicode = false;
            return i + "ascii".length();
        }
        
        int newI = super.parseOption(opts, i);
        if (newI != i)
            return newI;
        
        switch (opts.charAt(i)) {
        case 'u':
        	options.unicode = true;
            i++;
            break;
        case 't':
            // Example: for "timeout=30,u" at i = 0, end is the comma at 10, timeout becomes 30 and
            // 10 is returned.
            if (opts.substring(i).startsWith("timeout=")) {
                try {
                    int end = opts.indexOf(',', i);
                    if (end == -1)
                        end = opts.length();
                    options.timeout = Integer.parseInt(opts.substring(i + "timeout=".length(), end));
                    i = end;
                    break;
                }
                catch (Throwable t) { // Warning: catching all errors here!
                    // A value that does not parse leaves the option unread, because i comes back
                    // unchanged.
                    return i;
                }
            }
            // A plain 't' switches the options to the traditional style.
            options.resetToTraditional();
            i++;
            break;
        case 'i':
        	// The 'i' is read and skipped, and it changes nothing.
        	i++;
            break;
        default:
            return i;
        }
        return i;
    }

    public boolean isCleanable() {
        return false;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin"); 
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
