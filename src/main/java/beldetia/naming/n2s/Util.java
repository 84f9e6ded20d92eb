package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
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

    /**
     * @return the number of implicit hydrogens of the atom, from its element, charge, radical and
     * bonds
     */
    public static int getImplicitHcount(MolAtom a) {
        throw new UnsupportedOperationException("Implicit hydrogen counts are not there yet [n2s-structure]");
    }

    /**
     * @return one number per atom, in atom order, equal for atoms that the symmetry of the graph
     * makes equivalent
     */
    public static int[] getGraphInvariants(Molecule m) {
        throw new UnsupportedOperationException("Graph invariants are not there yet [n2s-structure]");
    }

    /**
     * @return true if the atom lies on a ring of its molecule
     */
    public static boolean isRingAtom(MolAtom a) {
        Molecule m = a.getParent();
        if (m == null) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            int index = m.indexOf(a.getBond(i));
            if (index >= 0 && m.isRingBond(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the atom is the OH (or its S, Se, Te analogue) of a carboxylic-type acid
     * group
     */
    public static boolean isOHOrAnalogInCOOH(MolAtom a) {
        throw new UnsupportedOperationException("Acid group detection is not there yet [n2s-structure]");
    }

    /**
     * Gives a double bond the cis/trans configuration of {@code flag}.
     */
    public static void setEZ(MolBond bond, int flag) {
        throw new UnsupportedOperationException("E/Z configuration is not there yet [n2s-structure]");
    }

    /**
     * Adds the bond to the molecule unless its two atoms are bonded already.
     */
    public static void addBond(Molecule m, MolBond bond) {
        throw new UnsupportedOperationException("Adding bonds is not there yet [n2s-structure]");
    }

    /**
     * Marks the atom as the place for an indicated hydrogen when the name gives none.
     */
    public static void enableDefaultHydro(MolAtom a) {
        throw new UnsupportedOperationException("Indicated hydrogen is not there yet [n2s-structure]");
    }
}
