package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.GeneralFusedRingSystem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // Both components must be non-null here.
        first.setParent(this);
        second.setParent(this);
    }


    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * The base component with a copy of the attached one fused at each side letter of the
     * descriptor (a = bond 1-2 of the base, b = 2-3... round its periphery in locant order;
     * the attached locants 3,2 of [3,2-b] go onto 2 and 3 in that order), then numbered as a
     * whole by the fusion rules.
     */
    @Override
    public Molecule createParentMolecule() {
        if (fusion == null) {
            throw new RuntimeException("Fusion descriptor missing in " + getName());
        }
        final Molecule res = rightStructure.createParentMolecule();
        // the base component's atoms in locant order: the side letters count bonds along it
        List<MolAtom> periphery = new ArrayList<MolAtom>(Arrays.asList(res.getAtomArray()));
        // Locants come from the labels of the base component, or from atom order when it has none;
        // atoms without a usable locant sort last.
        Collections.sort(periphery, new Comparator<MolAtom>() {
            public int compare(MolAtom a, MolAtom b) {
                return Integer.compare(order(locant(res, a)), order(locant(res, b)));
            }
        });
        for (Locant l : fusion.getLocantsList()) {
            // "3,2-b" splits into {"3", "2", "b"}; more attached locants or a two-letter side are
            // rejected.
            String[] f = l.toString().split("[,-]");
            if (f.length != 3 || f[2].length() != 1) {
                throw new RuntimeException("Unsupported fusion descriptor " + l + " in " + getName());
            }
            // Side b is 1, so it joins the second and third atoms in locant order, positions 2 and
            // 3. The modulo wraps the last side onto the bond that closes the ring.
            int side = f[2].charAt(0) - 'a';
            MolAtom b1 = periphery.get(side % periphery.size()), b2 = periphery.get((side + 1) % periphery.size());
            // One attached molecule is made per descriptor.
            Molecule attached = leftStructure.createParentMolecule();
            MolAtom a1 = atom(attached, f[0]), a2 = atom(attached, f[1]);
            // Both pairs must be bonded, or the two components would not share an edge.
            if (b1.getBondTo(b2) == null || a1 == null || a2 == null || a1.getBondTo(a2) == null) {
                throw new RuntimeException("Cannot fuse at " + l + " in " + getName());
            }
            // the attached component's fusion bond goes; its atoms a1, a2 merge into b1, b2, whose
            // carbon takes the attached atom's element
            res.fuse(attached);
            // Removed before merging; otherwise a1 would pass its bond to a2 on to b1, leaving a
            // bond to a removed atom.
            res.removeBond(a1.getBondTo(a2));
            for (MolAtom[] pair : new MolAtom[][] {{a1, b1}, {a2, b2}}) {
                for (MolAtom n : pair[0].getLigands()) {
                    // Each outer bond of the attached atom is rebuilt on the base atom with the
                    // same flags.
                    res.add(new MolBond(pair[1], n, pair[0].getBondTo(n).getFlags()));
                }
                res.removeAtom(pair[0]);
                // Only a base carbon is replaced; a base hetero atom keeps its element.
                if (pair[1].getAtno() == 6 && pair[0].getAtno() != 6) {
                    pair[1].setAtno(pair[0].getAtno());
                }
                pair[1].setCharge(pair[1].getCharge()); // hydrogens worked out again
            }
        }
        // Overwrites the labels used above with those of the whole system.
        number(res);
        return res;
    }

    /** @return the atom labelled with the locant, by atom order if the molecule has no labels */
    private static MolAtom atom(Molecule m, String locant) {
        // Returns null when no atom has that locant.
        for (MolAtom a : m.getAtomArray()) {
            if (locant.equals(locant(m, a))) {
                return a;
            }
        }
        return null;
    }

    /** @return the position label of the atom, its number in atom order if none is labelled */
    private static String locant(Molecule m, MolAtom a) {
        boolean labelled = false;
        for (MolAtom x : m.getAtomArray()) {
            // A label may list several keys separated by commas; only those starting with a digit
            // count as locants, and the first such key of the atom is returned.
            for (String key : x.getAliasstr() == null ? new String[0] : TextUtils.split(x.getAliasstr(), ',')) {
                if (!key.isEmpty() && Character.isDigit(key.charAt(0))) {
                    if (x == a) {
                        return key;
                    }
                    labelled = true;
                }
            }
        }
        // Atom-order numbers apply only when no atom is labelled; in a labelled molecule an
        // unlabelled atom has no locant. Index 0 gives "1".
        return labelled ? null : String.valueOf(m.indexOf(a) + 1);
    }

    /** @return a sort key of a locant: 4 &lt; 4a &lt; 4b &lt; 5; a large one for none (or a primed one) */
    private static int order(String locant) {
        // Primed locants such as 4' do not match, so they sort with the unlabelled ones.
        if (locant == null || !locant.matches("\\d+[a-z]?")) {
            return Integer.MAX_VALUE;
        }
        char last = locant.charAt(locant.length() - 1);
        boolean letter = Character.isLetter(last);
        int n = Integer.parseInt(letter ? locant.substring(0, locant.length() - 1) : locant);
        // "4a" passes 4 plus one LETTER unit; "4" passes 4.
        return GeneralFusedRingSystem.order(n + (letter ? last - 'a' + 1 : 0) * GeneralFusedRingSystem.LETTER);
    }

    /**
     * Labels the atoms by the fusion rules: numbering goes round the periphery from the atom next
     * to a fusion atom of a terminal ring, away from it; fusion carbon atoms take the number
     * before them with a letter. Of these numberings the one with the lowest locants for the
     * hetero atoms (all together, then in the order O, S, Se, Te, N...), then for the fusion
     * carbon atoms, then for the fusion hetero atoms wins. (Orientation in a row is taken for
     * granted: angular systems can come out numbered otherwise than the rules say.)
     */
    private static void number(Molecule m) {
        List<Set<MolAtom>> rings = new ArrayList<Set<MolAtom>>();
        for (MolBond b : m.getBondArray()) {
            Set<MolAtom> ring = smallestRing(b);
            // Each bond's smallest ring is kept once, since two bonds of one ring give equal sets.
            if (ring != null && !rings.contains(ring)) {
                rings.add(ring);
            }
        }
        // ringCount: the number of rings of each atom; fusion atoms lie in more than one
        Map<MolAtom, Integer> ringCount = new HashMap<MolAtom, Integer>();
        for (Set<MolAtom> ring : rings) {
            for (MolAtom a : ring) {
                Integer c = ringCount.get(a);
                ringCount.put(a, c == null ? 1 : c + 1);
            }
        }
        int[] best = null;
        List<MolAtom> bestWalk = null;
        List<String> bestLocants = null;
        // every start next to a fusion atom of a terminal ring (one with two fusion atoms) is tried
        for (Set<MolAtom> ring : rings) {
            List<MolAtom> fusionAtoms = new ArrayList<MolAtom>();
            for (MolAtom a : ring) {
                if (ringCount.get(a) > 1) {
                    fusionAtoms.add(a);
                }
            }
            // Two fusion atoms mark a terminal ring; an unfused ring has none, and an inner ring
            // of a linear system has four.
            if (fusionAtoms.size() != 2) {
                continue;
            }
            // Both ends of the fusion bond are tried, giving the two directions round the
            // periphery.
            for (MolAtom start : fusionAtoms) {
                List<MolAtom> walk = walk(start, ring, rings);
                List<String> locants = new ArrayList<String>();
                int number = 0, letter = 0;
                for (MolAtom a : walk) {
                    boolean fusionCarbon = ringCount.get(a) > 1 && a.getAtno() == 6;
                    // Runs of fusion carbons share the number before them with letters a, b...;
                    // fusion hetero atoms and all others take the next number. Naphthalene gives
                    // 1,2,3,4,4a,5,6,7,8,8a.
                    letter = fusionCarbon ? letter + 1 : 0;
                    number += fusionCarbon ? 0 : 1;
                    locants.add(number + (fusionCarbon ? String.valueOf((char) ('a' + letter - 1)) : ""));
                }
                int[] key = criteria(walk, locants, ringCount);
                // Only a strictly lower key replaces the best, so on a tie the first walk found is
                // kept.
                if (best == null || GeneralFusedRingSystem.compare(key, best) < 0) {
                    best = key;
                    bestWalk = walk;
                    bestLocants = locants;
                }
            }
        }
        for (MolAtom a : m.getAtomArray()) {
            int i = bestWalk == null ? -1 : bestWalk.indexOf(a);
            // Atoms off the periphery get no label; if no terminal ring exists, every label is
            // cleared.
            a.setAliasstr(i < 0 ? null : bestLocants.get(i));
        }
    }

    /** @return the atoms of the smallest ring through the bond, null if it is no ring bond */
    private static Set<MolAtom> smallestRing(MolBond bond) {
        // breadth-first search from one end of the bond to the other that does not use the bond itself
        Map<MolAtom, MolAtom> from = new IdentityHashMap<MolAtom, MolAtom>();
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        from.put(bond.getAtom1(), bond.getAtom1());
        todo.add(bond.getAtom1());
        // Stops as soon as the far end is reached, so the first path found is a shortest one.
        while (!todo.isEmpty() && !from.containsKey(bond.getAtom2())) {
            MolAtom x = todo.poll();
            for (int i = 0; i < x.getBondCount(); i++) {
                MolAtom y = x.getLigand(i);
                // The bond itself is skipped, or the path would be that single bond.
                if (x.getBond(i) != bond && !from.containsKey(y)) {
                    from.put(y, x);
                    todo.add(y);
                }
            }
        }
        // No other path means the bond is not in a ring.
        if (!from.containsKey(bond.getAtom2())) {
            return null;
        }
        Set<MolAtom> res = new HashSet<MolAtom>();
        // Follows the predecessors back from atom2; atom1 is its own predecessor, so it is added
        // after the loop.
        for (MolAtom x = bond.getAtom2(); x != bond.getAtom1(); x = from.get(x)) {
            res.add(x);
        }
        res.add(bond.getAtom1());
        return res;
    }

    /**
     * @return the periphery (bonds in one ring only) from the neighbour of the fusion atom
     * {@code start} in {@code ring}, going away from it, round to {@code start}
     */
    private static List<MolAtom> walk(MolAtom start, Set<MolAtom> ring, List<Set<MolAtom>> rings) {
        List<MolAtom> res = new ArrayList<MolAtom>();
        MolAtom prev = start, cur = null;
        for (MolAtom n : start.getLigands()) {
            // Of the start's neighbours, takes the one in this ring over a bond of one ring only:
            // not the other fusion atom and not the neighbour in the next ring.
            if (ring.contains(n) && peripheral(start, n, rings)) {
                cur = n;
            }
        }
        while (cur != null && cur != start) {
            res.add(cur);
            MolAtom next = null;
            for (MolAtom n : cur.getLigands()) {
                // Continues over bonds of one ring only, and stops back at start or when no such
                // bond is left.
                if (n != prev && peripheral(cur, n, rings)) {
                    next = n;
                }
            }
            prev = cur;
            cur = next;
        }
        // The start comes last, so it gets the final locant, as 8a in naphthalene.
        res.add(start);
        return res;
    }

    /** @return whether the bond a-b lies in one ring only */
    private static boolean peripheral(MolAtom a, MolAtom b, List<Set<MolAtom>> rings) {
        int n = 0;
        for (Set<MolAtom> ring : rings) {
            // Counts the rings that hold both atoms, not the bond itself.
            n += ring.contains(a) && ring.contains(b) ? 1 : 0;
        }
        return n == 1;
    }

    /** @return the numbering criteria of the walk, those of {@link GeneralFusedRingSystem#fusionCriteria} */
    private static int[] criteria(List<MolAtom> walk, List<String> locants, Map<MolAtom, Integer> ringCount) {
        boolean[] fusion = new boolean[walk.size()];
        int[] orders = new int[walk.size()];
        for (int i = 0; i < orders.length; i++) {
            fusion[i] = ringCount.get(walk.get(i)) > 1;
            orders[i] = order(locants.get(i));
        }
        return GeneralFusedRingSystem.fusionCriteria(walk.toArray(new MolAtom[0]), fusion, orders);
    }
}
