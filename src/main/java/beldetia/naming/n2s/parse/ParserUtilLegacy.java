package beldetia.naming.n2s.parse;

/**
 * Tests of the parser rules on hetero atoms.
 */
public class ParserUtilLegacy {
    private ParserUtilLegacy() {
    }

    /**
     * @return true if the atom forms chains named with the ane ending (silane, germane, triazane,
     * borane...)
     */
    public static boolean isHeteroChainAtom(HeteroAtomStr atom) {
        throw new UnsupportedOperationException("Hetero chains are not there yet [n2s-systematic]");
    }
}
