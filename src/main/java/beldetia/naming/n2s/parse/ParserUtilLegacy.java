package beldetia.naming.n2s.parse;

/**
 * Tests of the parser rules on hetero atoms.
 */
public class ParserUtilLegacy {
    /** The elements whose parent hydrides take the ane ending (borane, silane, azane, sulfane...). */
    private static final int[] CHAIN_ATOMS = {5, 7, 8, 14, 15, 16, 32, 33, 34, 50, 51, 52, 82, 83};

    private ParserUtilLegacy() {
    }

    /**
     * @return true if the atom forms chains named with the ane ending (silane, germane, triazane,
     * borane...)
     */
    public static boolean isHeteroChainAtom(HeteroAtomStr atom) {
        // Carbon is not in the list, so a carbon atom always gives false.
        for (int atno : CHAIN_ATOMS) {
            if (atom.getAtno() == atno) {
                return true;
            }
        }
        return false;
    }
}
