package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Molecule helpers of the name-to-structure code.
 */
public class Util {
    private Util() {
    }

    /**
     * @return a new empty molecule
     */
    public static Molecule newMolecule() {
        return new Molecule();
    }

    /**
     * Reads a structure given as SMILES, CXSMILES or any other format the importer recognizes.
     */
    public static Molecule parseSmilesOrAny(String s) throws MolFormatException {
        return MolImporter.importMol(s);
    }

    /**
     * @return the property as text, or null if it is not set
     */
    public static String getProperty(Molecule m, String key) {
        return m.getProperty(key);
    }
}
