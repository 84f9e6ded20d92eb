// Stand-in for the chemistry toolkit's beldetia.struc.Molecule: a mutable molecular graph (atoms and bonds in
// insertion order, identity-keeping fuse, properties, S-groups); formats, stereo and layout go through CdkBridge.
package beldetia.struc;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Molecule {
    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    final List<Sgroup> sgroups = new ArrayList<>();
    private MPropertyContainer props = new MPropertyContainer();
    private String name;
    private String comment;
    private int dim;
    private boolean absStereo;

    public void add(MolAtom a) {
        if (!atoms.contains(a)) atoms.add(a);
        a.parent = this;
    }

    public void add(MolBond b) {
        if (!bonds.contains(b)) bonds.add(b);
        if (!b.getAtom1().bonds.contains(b)) b.getAtom1().bonds.add(b);
        if (!b.getAtom2().bonds.contains(b)) b.getAtom2().bonds.add(b);
    }

    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<>(a.bonds)) removeBond(b);
        atoms.remove(a);
        for (Sgroup g : sgroups) g.atoms.remove(a);
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /** Appends the atoms, bonds and S-groups of m (the same objects); m keeps its atoms and bonds. */
    public void fuse(Molecule m) {
        if (m == this) return;
        for (MolAtom a : m.atoms) add(a);
        for (MolBond b : m.bonds) add(b);
        sgroups.addAll(m.sgroups);
        m.sgroups.clear();
    }

    public void fuse(Molecule m, boolean b) {
        fuse(m);
    }

    public Molecule cloneMolecule() {
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        Molecule res = new Molecule();
        for (MolAtom a : atoms) {
            MolAtom c = a.clone();
            map.put(a, c);
            res.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getFlags());
            res.add(c);
        }
        for (MolAtom a : atoms) {
            if (a.stereoLigands != null) {
                MolAtom c = map.get(a);
                c.stereoLigands = new MolAtom[a.stereoLigands.length];
                for (int i = 0; i < a.stereoLigands.length; i++) c.stereoLigands[i] = map.get(a.stereoLigands[i]);
                c.stereoWinding = a.stereoWinding;
            }
        }
        for (Sgroup g : sgroups) res.sgroups.add(g.copy(map));
        res.props.map.putAll(props.map);
        res.name = name;
        res.comment = comment;
        res.dim = dim;
        res.absStereo = absStereo;
        return res;
    }

    private List<List<MolAtom>> components() {
        List<List<MolAtom>> res = new ArrayList<>();
        Set<MolAtom> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MolAtom start : atoms) {
            if (!seen.add(start)) continue;
            List<MolAtom> comp = new ArrayList<>();
            Deque<MolAtom> todo = new ArrayDeque<>();
            todo.add(start);
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                comp.add(a);
                for (MolBond b : a.bonds) {
                    MolAtom n = b.getOtherAtom(a);
                    if (atoms.contains(n) && seen.add(n)) todo.add(n);
                }
            }
            comp.sort((p, q) -> atoms.indexOf(p) - atoms.indexOf(q));
            res.add(comp);
        }
        return res;
    }

    /** @return the connected components as new molecules holding the same atom and bond objects */
    public Molecule[] findFrags(Class<? extends Molecule> c) {
        List<Molecule> res = new ArrayList<>();
        for (List<MolAtom> comp : components()) {
            Molecule frag = new Molecule();
            for (MolAtom a : comp) frag.add(a);
            for (MolBond b : bonds) if (comp.contains(b.getAtom1())) frag.add(b);
            frag.dim = dim;
            res.add(frag);
        }
        return res.toArray(new Molecule[0]);
    }

    public int getFragCount() {
        return components().size();
    }

    /** @return whether the bond lies on a cycle */
    public boolean isRingBond(int bondIndex) {
        MolBond bond = bonds.get(bondIndex);
        Set<MolAtom> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<MolAtom> todo = new ArrayDeque<>();
        todo.add(bond.getAtom1());
        seen.add(bond.getAtom1());
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            for (MolBond b : a.bonds) {
                if (b == bond) continue;
                MolAtom n = b.getOtherAtom(a);
                if (n == bond.getAtom2()) return true;
                if (seen.add(n)) todo.add(n);
            }
        }
        return false;
    }

    /** @return 0 not a stereo centre, 3 stereo centre without configuration, 8 R, 16 S, 32 r, 64 s */
    public int getChirality(int atomIndex) {
        return CdkBridge.getChirality(this, atomIndex);
    }

    public void setChirality(int atomIndex, int chirality) {
        CdkBridge.setChirality(this, atomIndex, chirality);
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /** @return whether the bond is a double bond that can carry cis/trans configuration */
    public boolean canBeCT(MolBond b) {
        return b.getType() == MolBond.DOUBLE && CdkBridge.canBeCT(this, b);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
    }

    public void setComment(String s) {
        comment = s;
    }

    public String getProperty(String key) {
        Object v = props.get(key);
        return v == null ? null : v.toString();
    }

    public void setProperty(String key, String value) {
        props.set(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        props.set(key, value);
    }

    public MPropertyContainer properties() {
        return props;
    }

    public void addSgroup(Sgroup g, boolean b) {
        sgroups.add(g);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    /** Removes the S-group, keeping its atoms. */
    public void ungroupSgroup(Sgroup g) {
        sgroups.remove(g);
    }

    /** @return the number of explicit hydrogen atoms */
    public int getExplicitHcount() {
        int n = 0;
        for (MolAtom a : atoms) if (a.getAtno() == 1) n++;
        return n;
    }

    /** @return the Hill formula, implicit hydrogens included, e.g. "C2H6O" */
    public String getFormula() {
        TreeMap<String, Integer> counts = new TreeMap<>();
        int c = 0, h = 0;
        for (MolAtom a : atoms) {
            h += a.getImplicitHcount();
            if (a.getAtno() == 6) c++;
            else if (a.getAtno() == 1) h++;
            else counts.merge(MolAtom.symbolOf(a.getAtno()), 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        if (c > 0) {
            append(sb, "C", c);
            append(sb, "H", h);
        } else if (h > 0) {
            counts.merge("H", h, Integer::sum);
        }
        counts.forEach((sym, n) -> append(sb, sym, n));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String sym, int n) {
        if (n == 0) return;
        sb.append(sym);
        if (n > 1) sb.append(n);
    }

    /** @return a code of the current graph, stereo and flags: equal codes mean no change was seen */
    public long getGrinvCC() {
        long h = absStereo ? 7 : 3;
        for (MolAtom a : atoms) {
            h = h * 31 + a.getAtno();
            h = h * 31 + a.getCharge();
            h = h * 31 + a.getRadical();
            h = h * 31 + a.getImplicitHcount();
            h = h * 31 + a.stereoWinding;
        }
        for (MolBond b : bonds) {
            h = h * 31 + b.getFlags();
            h = h * 31 + atoms.indexOf(b.getAtom1());
            h = h * 31 + atoms.indexOf(b.getAtom2());
        }
        return h;
    }

    public boolean hasValenceError() {
        for (MolAtom a : atoms) if (a.hasValenceError()) return true;
        return false;
    }

    public void valenceCheck() {
        for (MolAtom a : atoms) a.valenceCheck();
    }

    /** @return whether the molecule holds query atoms */
    public boolean isQuery() {
        for (MolAtom a : atoms) if (a.getAtno() == PeriodicSystem.ANY) return true;
        return false;
    }

    /** Empties the molecule before an import module fills it. */
    public void clearForImport(String format) {
        atoms.clear();
        bonds.clear();
        sgroups.clear();
        props = new MPropertyContainer();
        name = null;
        comment = null;
        dim = 0;
        absStereo = false;
    }

    public String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String exportToFormat(String fmt) throws IOException {
        return beldetia.formats.MolExporter.exportToFormat(this, fmt);
    }

    @Override
    public String toString() {
        return toFormat("cxsmiles");
    }
}
