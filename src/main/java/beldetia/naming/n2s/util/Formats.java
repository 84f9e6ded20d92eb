package beldetia.naming.n2s.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Structure import for the name-to-structure code.
 */
public class Formats {
    /**
     * Static helpers only; the class is not instantiated.
     */
    private Formats() {
    }

    /**
     * Reads a CXSMILES whose {@code $...$} atom labels become the atoms' alias strings (the
     * locant keywords of fragments). Text after the SMILES and its layer (such as the
     * "Radical: 0" of suffix values) is the title and does not change the structure.
     */
    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        // The format is named, so the text is always read as CXSMILES.
        return MolImporter.importMol(cxsmiles, "cxsmiles");
    }
}
