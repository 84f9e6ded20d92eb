/*
 * Locant naming a heteroatom, as in N2 or O3', by atomic number plus an optional position index
 * and primes. Lookup first tries the locant map, then getAtomHarder. That method tries the
 * numbered position or a matching neighbour of it. With no index, it searches the parent for one
 * substitutable atom of that element, dropping ester oxygens to break ties. A numbered atom of the
 * wrong element is still returned, but it is flagged atomUnmatched, which getUnmatchedAtno
 * reports. getValue is blocked, so the atomic number must be read through getAtno.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.Iterator;

public class AtomLocant extends Locant {

    /**
     * Shared bare element locants with index 0 and no primes; they resolve through the
     * element-wide search in getAtomHarder.
     */
    public static final Locant N = create('N');
    public static final Locant O = create('O');
    public static final Locant S = create('S');
    public static final Locant B = create('B');

    public static AtomLocant create(char atom) {
        return create(0, atom);
    }

    public static AtomLocant create(int num, char atom) {
        return create(num, 0, atom);
    }

    public static AtomLocant create(int num, int primes, char atom) {
        return create(num, primes, MolAtom.numOf("" + atom));
    }

    public static AtomLocant create(int num, int primes, int atno) {
        return new AtomLocant(num, primes, atno);
    }

    /**
     * Position number the atom sits at or next to; 0 means only the element was named.
     */
    protected int locantIndex = 0;

    @Override
    public int getUnmatchedAtno() {
        if (atomUnmatched) {
            return getAtno();
        }
        return super.getUnmatchedAtno();
    }

    /**
     * Set by getAtomHarder when the numbered atom exists but neither it nor a neighbour with
     * implicit hydrogen is of this element.
     */
    public boolean atomUnmatched;

    private AtomLocant(int num, int primes, int atno) {
        value = atno;
        locantIndex = num;
        setParent(primes);
        // Each construction through the factory methods sets structureMatches on the shared N2S
        // state.
        N2S.getState().structureMatches = true;
    }

    public AtomLocant(Locant l, int atno) {
        value = atno;
        locantIndex = l.getSimpleValue();
        // Only positive simple locants are accepted; any other kind gives -1 from getSimpleValue
        // and is rejected.
        if (locantIndex <= 0) {
            throw new RuntimeException("Invalid atom locant");
        }
        primes = l.primes;
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex) {
        this.locantIndex = locantIndex;
    }

    /**
     * just sets the locant if it was missing, which may be desired anyway
     *
     * @return true if sucessfull, false if invalid
     */
    public boolean setLocantIndex(LocantList l) {
        return setLocantIndex(l.getSingleLocant());
    }

    private boolean setLocantIndex(Locant locant) {
        // Returns false without change if an index is already set, the list has no single locant,
        // or its value is not positive.
        if (locantIndex != 0) {
            return false;
        }
        if (locant == null) {
            return false;
        }
        int value = locant.getSimpleValue();
        if (value <= 0) {
            return false;
        }
        locantIndex = value;
        return true;
    }

    @Override
    public String toString() {
        String res = getAtomSymbol();
        if (locantIndex > 0) {
            res += Integer.toString(locantIndex);
        }
        int i = getPrimes();
        // Appends one apostrophe per prime, so O with index 3 and two primes prints O3''.
        while (--i >= 0) {
            res += "'";
        }
        return res;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AtomLocant)) {
            return false;
        }
        AtomLocant oo = (AtomLocant) o;
        return getAtno() == oo.getAtno()
                && locantIndex == oo.locantIndex
                && getPrimes() == oo.getPrimes();
    }

    @Override
    public StereoNumber toStereoNumber() {
        // Sulfur (atomic number 16) doubles as the S stereo descriptor; other elements give none.
        if (getAtno() == 16) {
            return new StereoNumber(StereoNumber.S);
        }
        return null;
    }

    @Override
    public int getValue() {
        throw new RuntimeException("use getAtno");
    }

    public int getAtno() {
        return value;
    }

    @Override
    public boolean isEquivalentToBeta() {
        // Boron (atomic number 5) counts as beta, so getAtom falls back to the Beta locant when no
        // B atom is mapped.
        return getAtno() == 5;
    }

    @Override
    public MolAtom getAtom(Str str) {
        MolAtom res = super.getAtom(str);
        if (res == null && isEquivalentToBeta()) {
            res = str.getAtom(SimpleLocant.Beta);
        }
        return res;
    }

    @Override
    MolAtom getAtomHarder(Str str) {
        // Example: N2 looks up position 2; if that atom is carbon, a neighbouring nitrogen with
        // implicit hydrogen is used instead.
        if (getLocantIndex() > 0) {
            atomUnmatched = false;
            Locant base = new SimpleLocant(getLocantIndex(), getParent());
            MolAtom res = str.getAtom(base);
            if (res != null) {
                if (res.getAtno() == getAtno()) {
                    return res;
                }
                for (MolAtom a : res.getLigands()) {
                    if (a.getAtno() == getAtno() && Util.getImplicitHcount(a) > 0) {
                        return a;
                    }
                }
                // no matching atom found, return the located atom and mark it unmatched
                atomUnmatched = true;
                return res;
            }
        }

        // Primes, or an index that found nothing, end the search here; the element-wide search
        // below is only for bare element locants.
        if (getParent() != 0 || getLocantIndex() > 0) {
            //TODO try primes as well?
            return null;
        }
        ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
        for (MolAtom a : str.parentAtoms()) {
            if (a.getAtno() != getAtno() || !str.canSubstitute(a, false)) {
                continue;
            }
            candidates.add(a);
        }
        // If the candidates are not all equivalent, oxygens with the ester keyword are removed and
        // exactly one candidate must remain, else null is returned.
        if (!Str.allEquivalent(str.getParentMol(), candidates)) {
            Iterator<MolAtom> it = candidates.iterator();
            while (it.hasNext()) {
                MolAtom a = it.next();
                if (a.getAtno() == 8 && Str.hasKeyword(a, "ester")) {
                    it.remove();
                }
            }
            if (candidates.size() != 1) {
                candidates = null; //parent does not have any or the proper locants (ambiguous)
            }
        }
        if (candidates != null) {
            MolAtom res = candidates.get(0);
            // A sulfur whose only bond is a double bond, on a root that also has a singly bonded
            // oxygen, has the two bond orders swapped, and a -1 charge on that oxygen is cleared.
            if (res.getAtno() == 16
                    && res.getBondCount() == 1
                    && res.getBond(0).getType() == 2) {
                //sulphoxide -> sulphinate
                MolBond b1 = res.getBond(0);
                MolAtom root = res.getLigand(0);
                for (MolAtom other : root.getLigands()) {
                    int atno = other.getAtno();
                    if (atno == 8) {
                        MolBond b2 = root.getBondTo(other);
                        if (b2.getType() == 1) {
                            b1.setType(1);
                            b2.setType(2);
                            if (other.getCharge() == -1) {
                                other.setCharge(0);
                            }
                            return res;
                        }
                    }
                }
            }

            return res;
        }
        return null;
    }
}
