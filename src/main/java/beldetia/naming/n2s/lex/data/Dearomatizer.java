package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns structures with partly aromatic ring systems (left by fusion or hydro prefixes) into a
 * valid form with localised bonds.
 * <p>
 * Each system of aromatic bonds needs one double bond at every atom that can take one
 * (a perfect matching); hetero atoms such as the N of pyrrole, and atoms marked as the place of
 * the indicated hydrogen, may carry a hydrogen instead. A system whose aromatic bonds all lie on
 * rings of aromatic bonds stays aromatic, unless an atom of it has too many bonds for an aromatic
 * atom (the O of furan); any other is written with single and double bonds.
 */
public class Dearomatizer {
    /** Prints what the dearomatisation does. */
    public static boolean dbg = false;

    private Dearomatizer() {
    }

    /**
     * @return the molecule without partial aromaticity (changed in place), or null if that is
     * not possible
     */
    public static Molecule removePartialAromatization(Molecule m) {
        List<MolBond> todo = new ArrayList<>();
        for (MolBond b : m.getBondArray()) {
            // Type 4 is an aromatic bond; each system is resolved once.
            if (b.getType() == 4) {
                todo.add(b);
            }
        }
        while (!todo.isEmpty()) {
            List<MolBond> system = system(todo.get(0));
            // The whole system is removed, so it is not resolved again from another of its bonds.
            todo.removeAll(system);
            if (!resolve(system)) {
                if (dbg) {
                    System.out.println("Dearomatizer: no double bond arrangement for " + system.size() + " aromatic bonds");
                }
                // One system that cannot be matched fails the molecule, but systems resolved
                // before it stay changed.
                return null;
            }
        }
        return m;
    }

    /** @return the aromatic bonds connected to b through aromatic bonds */
    private static List<MolBond> system(MolBond b) {
        List<MolBond> res = new ArrayList<>();
        Deque<MolBond> queue = new ArrayDeque<>();
        queue.add(b);
        res.add(b);
        while (!queue.isEmpty()) {
            MolBond c = queue.poll();
            for (MolAtom a : new MolAtom[] {c.getAtom1(), c.getAtom2()}) {
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolBond n = a.getBond(i);
                    if (n.getType() == 4 && !res.contains(n)) {
                        res.add(n);
                        queue.add(n);
                    }
                }
            }
        }
        return res;
    }

    /** Atom kinds: takes no double bond, must take one, may take one or keep a hydrogen. */
    private static final int NONE = 0, REQUIRED = 1, OPTIONAL = 2;

    private static boolean resolve(List<MolBond> bonds) {
        List<MolAtom> atoms = new ArrayList<>();
        for (MolBond b : bonds) {
            for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                if (!atoms.contains(a)) {
                    atoms.add(a);
                }
            }
        }
        Map<MolAtom, Integer> kind = new HashMap<>();
        for (MolAtom a : atoms) {
            kind.put(a, kind(a));
        }
        Map<MolAtom, MolBond> matched = new HashMap<>();
        if (!matchMost(atoms, bonds, kind, matched)) {
            return false;
        }
        boolean aromatic = true;
        for (MolBond b : bonds) {
            // A single bond that is not on a ring of aromatic bonds makes the whole system
            // localised.
            aromatic &= onAromaticRing(b, bonds);
        }
        for (MolAtom a : atoms) {
            // an aromatic form the valence model refuses (the O of furan) is written localised
            aromatic &= !a.hasValenceError();
        }
        if (dbg) {
            System.out.println("Dearomatizer: " + bonds.size() + " aromatic bonds " + (aromatic ? "kept" : "localised"));
        }
        for (MolBond b : bonds) {
            if (!aromatic) {
                // matched maps both ends of a double bond to that bond, so checking the first atom
                // is enough; every other bond becomes single.
                b.setType(matched.get(b.getAtom1()) == b ? 2 : 1);
            }
        }
        for (MolAtom a : atoms) {
            if (kind.get(a) == OPTIONAL) {
                // the hydrogen count is worked out again: the pyrrole-type atoms keep a hydrogen
                a.setCharge(a.getCharge());
            }
            // aromatic bonds count as if one were double; the hetero atoms without one (the S
            // of thiophene) get their hydrogens fixed
            if (aromatic && !matched.containsKey(a) && (kind.get(a) == OPTIONAL || a.getAtno() != 6)) {
                a.setImplicitHcount(Math.max(0, freeValence(a)));
            }
        }
        return true;
    }

    /**
     * Matches the required atoms and as many of the optional ones as can take a double bond too
     * (no NH in pyrazine), leaving the indicated-hydrogen places last: the largest set of
     * optional atoms that can be matched is tried first.
     */
    private static boolean matchMost(List<MolAtom> atoms, List<MolBond> bonds, Map<MolAtom, Integer> kind,
            Map<MolAtom, MolBond> matched) {
        List<MolAtom> optional = new ArrayList<>();
        for (MolAtom a : atoms) {
            if (kind.get(a) == OPTIONAL && !Str.hasKeyword(a, Util.DEFAULT_HYDRO)) {
                optional.add(a);
            }
        }
        // Capped at 12 optional atoms: 2^12 = 4096 subsets for each size. Optional atoms past the
        // twelfth keep their kind and may still serve as partners.
        int n = Math.min(optional.size(), 12);
        for (int size = n; size >= 0; size--) {
            for (int set = 0; set < 1 << n; set++) {
                // Sizes go from largest to smallest, so the first match found gives double bonds
                // to as many optional atoms as possible.
                if (Integer.bitCount(set) != size) {
                    continue;
                }
                // A new copy for each try, so atoms made required for one set do not carry over to
                // the next.
                Map<MolAtom, Integer> tried = new HashMap<>(kind);
                for (int i = 0; i < n; i++) {
                    if ((set >> i & 1) != 0) {
                        tried.put(optional.get(i), REQUIRED);
                    }
                }
                matched.clear();
                if (match(atoms, 0, bonds, tried, matched)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the required atoms from index i on with a neighbour each, by backtracking: the
     * required neighbours first, then optional ones, the indicated-hydrogen places last.
     */
    private static boolean match(List<MolAtom> atoms, int i, List<MolBond> bonds, Map<MolAtom, Integer> kind,
            Map<MolAtom, MolBond> matched) {
        // Skips atoms that need no partner and atoms already paired as the neighbour of an earlier
        // atom.
        while (i < atoms.size() && (kind.get(atoms.get(i)) != REQUIRED || matched.containsKey(atoms.get(i)))) {
            i++;
        }
        if (i == atoms.size()) {
            return true;
        }
        MolAtom a = atoms.get(i);
        for (int pass = 0; pass < 3; pass++) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                MolAtom n = a.getLigand(k);
                int nk = kind.get(n) == null ? NONE : kind.get(n);
                boolean defHydro = Str.hasKeyword(n, Util.DEFAULT_HYDRO);
                // p is the pass in which n may be tried. Atoms outside the system (no kind) and
                // NONE atoms give -1 and are never partners.
                int p = nk == REQUIRED ? 0 : nk == OPTIONAL && !defHydro ? 1 : nk == OPTIONAL ? 2 : -1;
                // Only bonds of this system may become double.
                if (p != pass || !bonds.contains(b) || matched.containsKey(n)) {
                    continue;
                }
                matched.put(a, b);
                matched.put(n, b);
                // Every atom before i is now paired or not required, so the search goes on after
                // i.
                if (match(atoms, i + 1, bonds, kind, matched)) {
                    return true;
                }
                // Undone before the next neighbour is tried, so a failed branch leaves no pairs
                // behind.
                matched.remove(a);
                matched.remove(n);
            }
        }
        return false;
    }

    private static int kind(MolAtom a) {
        int free = freeValence(a);
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            if (t == 2 || t == 3) {
                // an exocyclic double bond (as in pyridinone) takes the place of the ring one
                return NONE;
            }
        }
        // The bonds already fill the atom's usual valence.
        if (free < 1) {
            return NONE;
        }
        // && binds tighter than ||. An indicated-hydrogen place is always optional; otherwise only
        // an uncharged non-carbon with one free valence is optional, such as the N of pyrrole.
        if (Str.hasKeyword(a, Util.DEFAULT_HYDRO) || free == 1 && a.getAtno() != 6 && a.getCharge() == 0) {
            return OPTIONAL;
        }
        return REQUIRED;
    }

    /**
     * @return the usual valence of the atom (by group and charge) less its bonds, aromatic ones
     * counted as single, and its radical electrons
     */
    private static int freeValence(MolAtom a) {
        // The charge shifts the group, e.g. N+ (group 15, charge +1) is treated as group 14.
        int eff = PeriodicSystem.getColumn(a.getAtno()) - a.getCharge();
        // Groups 14 to 17 get 18 less the group (4, 3, 2, 1) and group 13 gets 3. Every other
        // group gets 0, so its atoms never take a double bond.
        int valence = eff >= 14 && eff <= 17 ? 18 - eff : eff == 13 ? 3 : 0;
        int used = a.getRadical() == 1 ? 1 : a.getRadical() == 2 || a.getRadical() == 6 ? 2 : a.getRadical() == 3 ? 3 : 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            // Aromatic bonds count 1. E.g. the N of pyrrole: 3 less two aromatic bonds gives 1.
            used += t == 4 ? 1 : t <= 3 ? t : 0;
        }
        return valence - used;
    }

    /** @return true if the bond lies on a ring made of the aromatic bonds */
    private static boolean onAromaticRing(MolBond bond, List<MolBond> bonds) {
        List<MolAtom> seen = new ArrayList<>();
        Deque<MolAtom> queue = new ArrayDeque<>();
        queue.add(bond.getAtom1());
        seen.add(bond.getAtom1());
        while (!queue.isEmpty()) {
            MolAtom a = queue.poll();
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                MolAtom n = a.getLigand(i);
                // The bond itself is left out, so reaching its second atom means a second path,
                // which is a ring.
                if (b == bond || !bonds.contains(b) || seen.contains(n)) {
                    continue;
                }
                if (n == bond.getAtom2()) {
                    return true;
                }
                seen.add(n);
                queue.add(n);
            }
        }
        return false;
    }
}
