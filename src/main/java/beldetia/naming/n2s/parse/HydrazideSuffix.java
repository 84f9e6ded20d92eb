package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The hydrazide class word used as a suffix: the acid group of its parent becomes a hydrazide.
 */
public class HydrazideSuffix extends Suffix {
    /** The hydrazide structure the suffix was made from. */
    private final Str source;

    public HydrazideSuffix(Str source, LocantList locants, int multiplicity) {
        super(source == null ? "hydrazide" : source.getName(), source == null ? null : source.getValue(), locants,
                multiplicity, 0);
        this.source = source;
    }

    /**
     * @return the hydrazide structure the suffix was made from
     */
    public Str getSource() {
        return source;
    }

    @Override
    public Molecule getCompleteStructure() {
        throw new UnsupportedOperationException("Hydrazide suffixes are not there yet [n2s-systematic]");
    }
}
