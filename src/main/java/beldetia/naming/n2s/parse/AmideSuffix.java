package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The amide class word used as a suffix: the acid group of its parent becomes an amide.
 */
public class AmideSuffix extends Suffix {
    /** The amide structure the suffix was made from. */
    private final Str source;

    public AmideSuffix(Str source, LocantList locants, int multiplicity) {
        super(source == null ? "amide" : source.getName(), source == null ? null : source.getValue(), locants,
                multiplicity, 0);
        this.source = source;
    }

    /**
     * @return the amide structure the suffix was made from
     */
    public Str getSource() {
        return source;
    }

    @Override
    public Molecule getCompleteStructure() {
        throw new UnsupportedOperationException("Amide suffixes are not there yet [n2s-systematic]");
    }
}
