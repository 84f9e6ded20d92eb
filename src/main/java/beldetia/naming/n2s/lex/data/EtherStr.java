package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * An ether word (ether, sulfide, selenide; anhydride, whose O joins two acyl groups) whose two
 * substituents are named before it, as in "diethyl ether", "ethyl methyl sulfide" or "acetic
 * anhydride": the chalcogen atom joining them.
 */
public class EtherStr extends Str {
    /** Atomic number of the bridging atom: 8, 16 or 34. */
    private final int atno;
    /** The structure the ether is made from, as in "polyethylene glycol ether"; may be null. */
    private Str ether;
    /** The atom that joins the two substituents of a simple ether, once made. */
    private MolAtom bridge;

    public EtherStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    /**
     * Sets the structure the ether is made from (e.g. an ethylene glycol).
     */
    public void setEther(Str ether) {
        this.ether = ether;
    }

    @Override
    public boolean isSimpleEther() {
        return ether == null;
    }

    /**
     * The bridging atom, or the structure set by {@link #setEther(Str)} whose OH groups are the
     * esterification points where the substituents named before the word attach.
     */
    @Override
    public Molecule createParentMolecule() {
        // bridge is set only here, so until the parent is made getConnectionPoints uses the
        // default points.
        if (ether == null) {
            // ESTERIFIED: an acid named before the word (an anhydride) merges its OH into it
            bridge = new MolAtom(atno);
            bridge.setAliasstr("ESTERIFIED");
            Molecule res = Util.newMolecule();
            res.add(bridge);
            return res;
        }
        Molecule res = ether.getCompleteStructure();
        clearNumbering(res);
        for (MolAtom a : res.getAtomArray()) {
            // Only atoms of that element with exactly one hydrogen (the OH groups) are marked.
            if (a.getAtno() == atno && Util.getImplicitHcount(a) == 1) {
                a.setAliasstr("ester");
            }
        }
        return res;
    }

    /**
     * Both substituents of a simple ether attach at the bridging atom.
     */
    @Override
    MolAtom[] getConnectionPoints(Str part) {
        // A part with its own locant in the parent attaches there, even in a simple ether.
        if (bridge != null && part.locantInParent == null) {
            return new MolAtom[] {bridge};
        }
        return super.getConnectionPoints(part);
    }

    /**
     * The bridging atom may be merged into the OH of an acid; the merged atom bridges then.
     */
    @Override
    public void mergeAtoms(MolAtom oldAtom, MolAtom newAtom) {
        super.mergeAtoms(oldAtom, newAtom);
        // Without this, bridge would still be the old atom after the merge.
        if (oldAtom == bridge) {
            bridge = newAtom;
        }
    }
}
