package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.struc.Molecule;

/**
 * An oxide-type class word used as a suffix (oxide, sulfide, selenide): a chalcogen atom double
 * bonded to the atoms of its parent.
 */
public class OxideSuffix extends Suffix {
    private final int atno;

    /**
     * @param value the fragment as SMILES, e.g. "=S"
     * @param atno atomic number of the chalcogen
     */
    public OxideSuffix(String name, String value, int atno, LocantList locants, int multiplicity) {
        super(name, value, locants, multiplicity, 0);
        this.atno = atno;
    }

    /**
     * @return atomic number of the chalcogen
     */
    public int getAtno() {
        return atno;
    }

    @Override
    public Molecule getCompleteStructure() {
        throw new UnsupportedOperationException("Oxide suffixes are not there yet [n2s-systematic]");
    }
}
