// Stand-in for the chemistry toolkit's beldetia.struc.MolBond: a bond with an int flag word
// (type in the low 4 bits, wedge 0x10/0x20, cis/trans 0x40/0x80; other bits kept as given).
package beldetia.struc;

public class MolBond {
    public static final int SINGLE = 1, DOUBLE = 2;
    static final int TRIPLE = 3, AROMATIC = 4, COORDINATE = 9;
    static final int TYPE_MASK = 0xF, WEDGE_UP = 0x10, WEDGE_DOWN = 0x20;
    /** Double bond flags: the first ligands on the same side, on opposite sides. */
    public static final int CIS = 0x40, TRANS = 0x80;
    private final MolAtom atom1, atom2;
    private int flags;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /** Bond order as counted for valence: aromatic 1 (plus one per atom, see MolAtom), coordinate 0. */
    int valenceOrder() {
        int t = getType();
        return t == AROMATIC ? 1 : t <= TRIPLE ? t : 0;
    }
}
