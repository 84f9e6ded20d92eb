package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The bridge prefix of a bridged fused ring system (the methano of 1,4-methanonaphthalene): a
 * substituent of the ring system that joins the positions its locants give.
 */
public class Bridge extends Str {
    /** The positions of the parent the bridge joins. */
    private final LocantList locants;
    /** The bridge structure, e.g. C for methano. */
    private final Str bridge;

    public Bridge(String name, LocantList locants, Str bridge) {
        super(name);
        this.locants = locants;
        this.bridge = bridge;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Bridged ring systems are not there yet [n2s-rings]");
    }
}
