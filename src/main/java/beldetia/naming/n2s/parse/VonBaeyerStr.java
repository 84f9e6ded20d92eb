package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * A bridged ring system named by the von Baeyer system, e.g. bicyclo[2.2.1]heptane.
 */
public class VonBaeyerStr extends Str {
    /** The bracketed numbers, e.g. [2.2.1], with superscript positions of further bridges. */
    private final LocantList ringNumbering;
    /** Atomic number of the ring atoms. */
    private final int atom;
    /** Atomic number of the atom alternating with {@code atom}, -1 if none. */
    private final int atom2;

    public VonBaeyerStr(LocantList ringNumbering, int atom, int atom2) {
        super("cyclo");
        this.ringNumbering = ringNumbering;
        this.atom = atom;
        this.atom2 = atom2;
    }


    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Numbered from a main bridgehead (1) round the largest bridge to the other main bridgehead,
     * back round the second bridge, then the main bridge from the end next to atom 1, then each
     * secondary bridge (n^x,y) from the end next to its higher-numbered bridgehead.
     */
    @Override
    public Molecule createParentMolecule() {
        List<Locant> bridges = ringNumbering.getLocantsList();
        // Starts at 2 for the two main bridgeheads; each bridge adds its atom count. For [2.2.1]
        // that is 2 + 2 + 2 + 1 = 7.
        int n = 2;
        for (int i = 0; i < bridges.size(); i++) {
            int[] b = bridge(bridges.get(i));
            // At least three numbers are needed; the first three carry no superscripts and every
            // further one carries both.
            if (bridges.size() < 3 || (b[2] == -1) != (i < 3)) {
                throw new RuntimeException("Invalid von Baeyer descriptor [" + ringNumbering + "]");
            }
            n += b[0];
        }
        Molecule res = atoms(n, atom, atom2);
        // The main ring is both bridgeheads plus the first two bridges: [2.2.1] gives 2 + 2 + 2 =
        // 6.
        int b1 = bridge(bridges.get(0))[0], ring = b1 + bridge(bridges.get(1))[0] + 2;
        // Closes the main ring through atoms 2 to ring and back to atom 1; atom b1 + 2 is the
        // other main bridgehead.
        int next = path(res, 1, ring - 1, 1, 2);
        // The main bridge joins atom 1 to atom b1 + 2; with a 0 bridge the two bond directly. For
        // [2.2.1] atom 7 lies between atoms 1 and 4.
        next = path(res, 1, bridge(bridges.get(2))[0], b1 + 2, next);
        for (int i = 3; i < bridges.size(); i++) {
            int[] b = bridge(bridges.get(i));
            // Runs from the higher-numbered bridgehead, so the bridge atoms are numbered from that
            // end.
            next = path(res, Math.max(b[1], b[2]), b[0], Math.min(b[1], b[2]), next);
        }
        return res;
    }

    /**
     * @return the number of a ring numbering (n, n^x or n^x,y as the lexer writes it) and its
     * superscripts, -1 where not given
     */
    static int[] bridge(Locant l) {
        // "1^3,5" gives {1, 3, 5} and "2" gives {2, -1, -1}.
        String[] s = l.toString().split("[\\^,]");
        int[] res = {Integer.parseInt(s[0]), -1, -1};
        for (int i = 1; i < s.length; i++) {
            res[i] = Integer.parseInt(s[i]);
        }
        return res;
    }

    /**
     * @return a molecule of n unbonded atoms labelled 1 to n; atom2, if set, takes the even
     * positions
     */
    static Molecule atoms(int n, int atom, int atom2) {
        Molecule res = Util.newMolecule();
        for (int i = 0; i < n; i++) {
            // With atom2 set, odd indices, which are positions 2, 4 and so on, take atom2.
            MolAtom a = new MolAtom(atom2 > 0 && i % 2 == 1 ? atom2 : atom);
            a.setAliasstr(String.valueOf(i + 1));
            res.add(a);
        }
        return res;
    }

    /**
     * Bonds atom {@code from} through {@code count} new atoms (numbered from {@code next}) to
     * atom {@code to}; positions are 1-based.
     *
     * @return the number of the next new atom
     */
    static int path(Molecule m, int from, int count, int to, int next) {
        MolAtom prev = m.getAtom(from - 1);
        for (int i = 0; i < count; i++, next++) {
            m.add(new MolBond(prev, m.getAtom(next - 1), 1));
            prev = m.getAtom(next - 1);
        }
        m.add(new MolBond(prev, m.getAtom(to - 1), 1));
        return next;
    }
}
