package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Text and SMILES helpers of the naming code.
 */
public class Util {
    private Util() {
    }

    /**
     * @return the unique SMILES of the molecule, the form in which structures are keyed in the
     * name dictionaries
     */
    public static String getDictionarySmiles(Molecule m) {
        // Unique SMILES, so that equal structures give the same text and hit the same dictionary
        // key.
        return m.toFormat("smiles:u");
    }

    /**
     * @return true for the ASCII digits 0-9 only
     */
    public static boolean isDigit(char c) {
        // Unlike Character.isDigit, digits of other scripts give false.
        return c >= '0' && c <= '9';
    }

    /**
     * @return the molecule of a SMILES (or CXSMILES) string, null when it cannot be read
     */
    static Molecule moleculeFromSmiles(String smiles) {
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the label of an atom locant as numbered by the structure-to-name parts: "" for 0
     * (unnumbered atom), else the number, with the letter of a fusion atom (4a for 4 + 1 *
     * {@link GeneralFusedRingSystem#LETTER})
     */
    static String locant(int locant) {
        // With L = GeneralFusedRingSystem.LETTER, locant 4 + L gives letter 1 and the label "4a",
        // and 4 + 2L gives "4b".
        int letter = locant / GeneralFusedRingSystem.LETTER;
        // Zero and negative locants give "", even though a letter is computed for them above.
        return locant <= 0 ? "" : locant % GeneralFusedRingSystem.LETTER + (letter > 0 ? String.valueOf((char) ('a' + letter - 1)) : "");
    }
}
