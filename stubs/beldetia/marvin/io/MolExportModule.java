// Stand-in for the chemistry toolkit's beldetia.marvin.io.MolExportModule: base of plug-in export formats.
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/** Use: open(options, props) once, then convert(m) per molecule; convert's result is written out. */
public abstract class MolExportModule {

    /**
     * Parses the comma-separated option string with {@link #parseOption}; an option that
     * parseOption does not consume is an error. Returns the header to write, null for none.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String opts = fmtopts == null ? "" : fmtopts;
        int i = 0;
        while (i < opts.length()) {
            if (opts.charAt(i) == ',') {
                i++;
                continue;
            }
            int next = parseOption(opts, i);
            if (next <= i) {
                throw new MolExportException("Unknown option: " + opts.substring(i));
            }
            i = next;
        }
        return null;
    }

    /** Consumes the option starting at {@code i} and returns the index after it; {@code i} if not understood. */
    protected int parseOption(String opts, int i) {
        return i;
    }

    public abstract Object convert(Molecule m) throws MolExportException;
}
