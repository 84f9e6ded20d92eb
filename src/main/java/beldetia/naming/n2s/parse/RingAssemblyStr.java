package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Identical rings joined by single bonds, e.g. 2,2'-bipyridine, 1,1'-biphenyl.
 */
public class RingAssemblyStr extends Str {
    /** How many rings are joined. */
    private final int count;
    private final Str ring;
    /** The positions of the joining bonds, null if the name gives none. */
    private final LocantList locants;

    public RingAssemblyStr(int count, Str ring, LocantList locants) {
        super(ring == null ? "ring assembly" : ring.getName());
        this.count = count;
        this.ring = ring;
        this.locants = locants;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        // merge = false: the paired atoms are joined by a single bond instead of being fused.
        return join(Collections.nCopies(count, ring), locants, false);
    }

    /**
     * Joins ring components at pairs of locants (2,2' or 2,2',6',2''): the locants of component i
     * get i primes (their other labels go, but the place of indicated hydrogen), and each pair
     * of atoms is bonded, or merged into one spiro atom.
     *
     * @param rings the components; a ring without numbers on its atoms is numbered in atom order
     */
    static Molecule join(List<Str> rings, LocantList locants, boolean merge) {
        Molecule res = Util.newMolecule();
        for (int i = 0; i < rings.size(); i++) {
            Molecule m = rings.get(i).createParentMolecule();
            boolean numbered = false;
            for (MolAtom a : m.getAtomArray()) {
                // One atom whose label starts with a digit marks the ring as numbered. Otherwise
                // atoms are numbered 1, 2, ... in atom order.
                numbered |= a.getAliasstr() != null && Character.isDigit(a.getAliasstr().charAt(0));
            }
            for (int k = 0; k < m.getAtomCount(); k++) {
                MolAtom a = m.getAtom(k);
                String alias = numbered ? a.getAliasstr() : String.valueOf(k + 1);
                StringBuilder label = new StringBuilder();
                for (String key : alias == null ? new String[0] : TextUtils.split(alias, ',')) {
                    // Only numeric labels and the indicated hydrogen mark survive. The hydrogen
                    // mark gets no primes. For example, "3,loc1" on the third ring (i = 2) becomes
                    // "3''".
                    if (!key.isEmpty() && Character.isDigit(key.charAt(0)) || key.equals(Util.DEFAULT_HYDRO)) {
                        label.append(label.length() == 0 ? "" : ",").append(key)
                                .append(key.equals(Util.DEFAULT_HYDRO) ? "" : "'".repeat(i));
                    }
                }
                a.setAliasstr(label.length() == 0 ? null : label.toString());
            }
            res.fuse(m);
        }
        List<Locant> l = locants == null ? List.of() : locants.getLocantsList();
        // n rings need 2(n - 1) locants: two for a biphenyl (1,1'), four for a terphenyl. Null
        // locants count as none.
        if (l.size() != 2 * (rings.size() - 1)) {
            throw new RuntimeException("Expected " + 2 * (rings.size() - 1) + " locants for joining rings: " + locants);
        }
        for (int i = 0; i < l.size(); i += 2) {
            MolAtom a = find(res, l.get(i)), b = find(res, l.get(i + 1));
            // A locant matching no atom, or a pair naming the same atom, cannot form a bond.
            if (a == null || b == null || a == b) {
                throw new RuntimeException("Cannot join rings at " + l.get(i) + "," + l.get(i + 1));
            }
            if (!merge) {
                res.add(new MolBond(a, b, 1));
                continue;
            }
            // b's bonds move to a with the same flags, and b is then removed, so the pair becomes
            // one spiro atom.
            for (MolAtom n : b.getLigands()) {
                res.add(new MolBond(a, n, b.getBondTo(n).getFlags()));
            }
            res.removeAtom(b);
            // Keeping both labels lets later locants that name b find the merged atom, e.g.
            // "1,1'".
            a.setAliasstr(a.getAliasstr() + "," + b.getAliasstr());
        }
        return res;
    }

    private static MolAtom find(Molecule m, Locant l) {
        for (MolAtom a : m.getAtomArray()) {
            // Primes are part of the label, so "2" does not match "2'". The first atom that
            // matches is returned.
            if (a.getAliasstr() != null && Arrays.asList(TextUtils.split(a.getAliasstr(), ',')).contains(l.getBasicLocantString())) {
                return a;
            }
        }
        return null;
    }
}
