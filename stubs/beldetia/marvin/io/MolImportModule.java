// Stand-in for the chemistry toolkit's beldetia.marvin.io.MolImportModule: base of plug-in import formats.
package beldetia.marvin.io;

import java.io.IOException;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

/** Use: setOptions, initMolImport, then readMol(createMol()) until it returns false. */
public abstract class MolImportModule {

    public abstract void initMolImport(MolInputStream in) throws IOException;

    /** Reads the next record into {@code m}; false at the end of the input. */
    public abstract boolean readMol(Molecule m) throws IOException;

    public Molecule createMol() {
        return new Molecule();
    }

    /** Format options (the part after "format:"); the base accepts and ignores them. */
    public void setOptions(String opts) {
    }
}
