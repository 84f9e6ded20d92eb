// Stand-in for the chemistry toolkit's beldetia.struc.MolAtom: an atom with charge, radical code, alias (locant)
// label, stereo group, properties and its bonds; implicit hydrogens are derived from the valence rules.
package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MolAtom implements Cloneable {
    private int atno;
    private int charge;
    private int radical;
    private int valenceProp = -1;
    private int implicitH = -1;
    private String aliasstr;
    private String extraLabel;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private Map<String, Object> props = new LinkedHashMap<>();
    List<MolBond> bonds = new ArrayList<>();
    Molecule parent;
    double x, y;
    /** Tetrahedral configuration: ligands in order (this atom stands for an implicit H) and 1 = clockwise, 2 = anticlockwise. */
    MolAtom[] stereoLigands;
    int stereoWinding;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public static int numOf(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    public static String symbolOf(int atno) {
        return PeriodicSystem.symbol(atno);
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        implicitH = -1;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        implicitH = -1;
    }

    /** @return 0 none, 1 monovalent, 2 divalent, 3 trivalent (attaches by a triple bond), 6 divalent attaching by a double bond */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int code) {
        radical = code;
        implicitH = -1;
    }

    public int getRadicalCount() {
        return radicalValence();
    }

    int radicalValence() {
        switch (radical) {
            case 1: return 1;
            case 2: case 6: return 2;
            case 3: return 3;
            default: return 0;
        }
    }

    /** @param v 0: no implicit hydrogens; -1: the default valence */
    public void setValenceProp(int v) {
        valenceProp = v;
        implicitH = -1;
    }

    public int getImplicitHcount() {
        if (implicitH >= 0) return implicitH;
        if (valenceProp == 0) return 0;
        int used = bondValence() + radicalValence();
        int v = defaultValence(used);
        return v < 0 ? 0 : Math.max(0, v - used);
    }

    public void setImplicitHcount(int n) {
        implicitH = n;
    }

    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) if (b.getOtherAtom(this).atno == 1) n++;
        return n;
    }

    /** @return the sum of bond orders and implicit hydrogens */
    public int getValence() {
        return bondValence() + getImplicitHcount();
    }

    public void valenceCheck() {
        // implicit hydrogens and the valence error are derived on each read
    }

    public boolean hasValenceError() {
        if (valenceProp == 0 || implicitH >= 0) return false;
        int used = bondValence() + radicalValence();
        return defaultValence(used) == -2;
    }

    int bondValence() {
        int sum = 0;
        boolean aromatic = false;
        for (MolBond b : bonds) {
            sum += b.valenceOrder();
            aromatic |= b.getType() == MolBond.AROMATIC;
        }
        return aromatic ? sum + 1 : sum;
    }

    /**
     * The smallest usual valence that is at least {@code used}: -1 when the atom takes no implicit
     * hydrogens (metals, pseudo atoms), -2 when every usual valence is exceeded.
     */
    private int defaultValence(int used) {
        if (!PeriodicSystem.isElement(atno)) return -1;
        if (atno == 1) return charge == 0 ? (used > 1 ? -2 : 1) : used > 0 ? -2 : 0;
        int group = PeriodicSystem.getColumn(atno);
        if (group < 13 || PeriodicSystem.isMetal(atno) && charge >= 0) return -1;
        int eff = group - charge;
        int base;
        if (eff >= 14 && eff <= 17) base = 18 - eff;
        else if (eff == 13) base = 3;
        else if (eff == 18) base = 0;
        else return -1;
        boolean hyper = atno > 10 && eff >= 15 && eff <= 17;
        for (int v = base; v <= (hyper ? base + 6 : base); v += 2) {
            if (v >= used) return v;
        }
        return -2;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) if (b.getOtherAtom(this) == other) return b;
        return null;
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] res = new MolAtom[bonds.size()];
        for (int i = 0; i < res.length; i++) res[i] = getLigand(i);
        return res;
    }

    public Molecule getParent() {
        return parent;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    /** @return 0 none, 1 absolute, 2 relative ("or"), 3 racemic ("and") */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public boolean isLinkNode() {
        return false;
    }

    public Object getProperty(String k) {
        return props.get(k);
    }

    public void putProperty(String k, Object v) {
        props.put(k, v);
    }

    public boolean containsPropertyKey(String k) {
        return props.containsKey(k);
    }

    public int propertyCount() {
        return props.size();
    }

    public void clearProperties() {
        props.clear();
    }

    /** @return a copy without bonds, parent or stereo configuration */
    @Override
    public MolAtom clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.props = new LinkedHashMap<>(props);
            a.bonds = new ArrayList<>();
            a.parent = null;
            a.stereoLigands = null;
            a.stereoWinding = 0;
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
