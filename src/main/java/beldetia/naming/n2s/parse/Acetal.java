package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * An acetal of an aldehyde, as in "acetaldehyde diethyl acetal".
 */
public class Acetal extends Str {
    /** How many alkoxy groups the name gives (the multiplier before them). */
    private final int multiplier;
    private final Str aldehyde;

    public Acetal(int multiplier, Str aldehyde) {
        super("acetal");
        this.multiplier = multiplier;
        this.aldehyde = aldehyde;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public Str getAldehyde() {
        return aldehyde;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Acetals are not there yet [n2s-systematic]");
    }
}
