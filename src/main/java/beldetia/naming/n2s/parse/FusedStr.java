package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * A fused ring system named by fusion nomenclature, e.g. furo[3,2-b]pyridine: a prefix
 * component fused to a base component at the bond the fusion locants give.
 */
public class FusedStr extends Str {
    /** The prefix (attached) component, e.g. furo. */
    public Str leftStructure;
    /** The base component, e.g. pyridine. */
    public Str rightStructure;
    /** The fusion descriptor, e.g. [3,2-b]; null if the name gives none. */
    private final LocantList fusion;

    public FusedStr(Str first, Str second, LocantList fusion) {
        super((first == null ? "" : first.getName()) + (second == null ? "" : second.getName()));
        this.leftStructure = first;
        this.rightStructure = second;
        this.fusion = fusion;
    }

    /**
     * @return the fusion descriptor, null if the name gives none
     */
    public LocantList getFusion() {
        return fusion;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Fused ring systems are not there yet [n2s-rings]");
    }
}
