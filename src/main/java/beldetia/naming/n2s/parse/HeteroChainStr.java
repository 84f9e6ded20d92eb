package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A chain of hetero atoms named with the ane ending: one element (silane, disilane, triazane)
 * or two alternating ones (disilazane, silathiane).
 */
public class HeteroChainStr extends Str {
    /** The atom the chain starts with. */
    private final HeteroAtomStr first;
    /** The atom that alternates with the first one; null for a chain of one element. */
    private final HeteroAtomStr second;
    /** Number of atoms of the chain, as the multiplier gives it. */
    private final int length;

    /**
     * A chain of {@code length} atoms of one element.
     */
    public HeteroChainStr(HeteroAtomStr atom, int length) {
        // The name of a one-element chain is the atom's name alone; the multiplier is not part of
        // it.
        super(atom == null ? null : atom.getName());
        this.first = atom;
        this.second = null;
        this.length = length;
    }

    /**
     * A chain of two alternating elements; the name gives {@code first} before {@code second}
     * (sil-az-ane: first sil, second az).
     */
    public HeteroChainStr(HeteroAtomStr second, HeteroAtomStr first, int length) {
        super((first == null ? "" : first.getName()) + (second == null ? "" : second.getName()));
        this.first = first;
        this.second = second;
        this.length = length;
    }

    /**
     * @return atomic number of the atom the chain starts with
     */
    public int getAtom() {
        return first == null ? -1 : first.getAtno();
    }

    /**
     * @return atomic number of the atom that alternates with the first, -1 for a chain of one
     * element
     */
    public int getAtom2() {
        return second == null ? -1 : second.getAtno();
    }

    /**
     * @return true if two elements alternate in the chain
     */
    public boolean hasBoth() {
        return first != null && second != null;
    }

    /**
     * @return the number of atoms of the chain
     */
    public int getMultiplicity() {
        return length;
    }

    /**
     * The chain numbered from 1, its ends labelled loc1 and loc2; two alternating elements make
     * {@code 2 * length - 1} atoms that start and end with the first one (disilazane: Si-N-Si).
     */
    @Override
    public Molecule createParentMolecule() {
        // Two alternating elements give 2 * length - 1 atoms: length 2 is Si-N-Si (3 atoms),
        // length 3 is 5 atoms. One element gives length atoms.
        int n = hasBoth() ? 2 * length - 1 : length;
        Molecule res = Util.newMolecule();
        for (int i = 0; i < n; i++) {
            // Even indices hold the first element and odd ones the second, so both ends are always
            // the first element.
            HeteroAtomStr h = i % 2 == 1 && hasBoth() ? second : first;
            MolAtom a = new MolAtom(h.getAtno());
            a.setCharge(h.getCharge());
            // A chain of one atom gets both end labels: "1,loc1,loc2".
            setLocant(a, (i + 1) + (i == 0 ? ",loc1" : "") + (i == n - 1 ? ",loc2" : ""));
            res.add(a);
            if (i > 0) {
                // Each atom is bonded only to the one before it, so the chain stays open.
                res.add(new MolBond(res.getAtom(i - 1), a));
            }
        }
        return res;
    }

    @Override
    public boolean acceptsAne() {
        return true;
    }
}
