package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of locants as one token, e.g. 2,3 or (2S,3R) or [2.2.1] or [2,3-b].
 * <p>
 * The type code comes from the kind of locants the list holds: 0 ring numbering (RingNumber),
 * 3 colon pairs (ComplexLocant), 4 charges (IonNumber), 5 fusion descriptors (FusedLocant) and
 * 12 for plain, atom, stereo and all other locants (also for an empty list). A list whose locants
 * are of different kinds has type -1. {@link #tryAddLocant(Locant)} only adds a locant of the
 * list's kind, and a stereo descriptor only to stereo descriptors; {@link #addLocant(Locant)}
 * adds without checking.
 */
public class LocantList extends Token {

    private static final int RING_NUMBERING = 0;
    static final int COMPLEX = 3;
    private static final int ION = 4;
    private static final int FUSED = 5;
    private static final int LOCANTS = 12;
    private static final int MIXED = -1;

    /**
     * Just below Integer.MAX_VALUE, so these values lie above any numeric locant.
     */
    static final int ALPHA = Integer.MAX_VALUE - 3;
    static final int BETA = Integer.MAX_VALUE - 2;

    private ArrayList<Locant> locants = new ArrayList<Locant>();
    /** The brackets the list was written in, 0 if none. */
    private char open = 0;
    private char close = 0;

    public LocantList() {
        super("locants");
    }

    /**
     * A list holding the given locant.
     */
    public static LocantList simpleList(Locant l) {
        LocantList res = new LocantList();
        res.addLocant(l);
        return res;
    }

    public static LocantList simpleList(int l) {
        return simpleList(new SimpleLocant(l));
    }

    public static LocantList simpleList(int l1, int l2) {
        LocantList res = simpleList(l1);
        res.addLocant(new SimpleLocant(l2));
        return res;
    }

    public static LocantList simpleList(int l1, int l2, int l3) {
        LocantList res = simpleList(l1, l2);
        res.addLocant(new SimpleLocant(l3));
        return res;
    }

    public static LocantList create(Locant... locants) {
        LocantList res = new LocantList();
        for (Locant l : locants) {
            res.addLocant(l);
        }
        return res;
    }

    /**
     * The backing list; changes to it change this list.
     */
    public ArrayList<Locant> getLocantsList() {
        return locants;
    }

    public Locant getLocant(int i) {
        return locants.get(i);
    }

    public int size() {
        return locants.size();
    }

    /**
     * True if the list is not empty.
     */
    public boolean hasLocant() {
        return !locants.isEmpty();
    }

    /**
     * The only locant, or null if there are none or several.
     */
    public Locant getSingleLocant() {
        return locants.size() == 1 ? locants.get(0) : null;
    }

    /**
     * The only locant if it is a SimpleLocant, else null.
     */
    public SimpleLocant getSimpleLocant() {
        Locant l = getSingleLocant();
        return l instanceof SimpleLocant ? (SimpleLocant) l : null;
    }

    /**
     * True if the list holds just this locant.
     */
    public boolean is(Locant l) {
        return locants.size() == 1 && locants.get(0).equals(l);
    }

    /**
     * Adds the locant without checking it.
     */
    public void addLocant(Locant l) {
        locants.add(own(l));
    }

    public void addFirstLocant(Locant l) {
        locants.add(0, own(l));
    }

    public void removeLocant(int i) {
        locants.remove(i);
    }

    /**
     * Adds the locant if it is of the same kind as those already in the list (see the class
     * comment). Repeated locants are allowed (1,1-dimethyl).
     */
    public boolean tryAddLocant(Locant l) {
        if (l == null || !fits(l)) {
            return false;
        }
        locants.add(own(l));
        return true;
    }

    /**
     * Adds all locants of the other list, or none of them if one does not fit.
     */
    public boolean tryAddLocant(LocantList other) {
        if (other == null) {
            return false;
        }
        // Copied first, so adding a list to itself does not iterate over the list being added to.
        ArrayList<Locant> adding = new ArrayList<Locant>(other.locants);
        // Tried on a clone, so that a locant that does not fit leaves this list unchanged. The new
        // locants are also checked against each other.
        LocantList test = clone();
        for (Locant l : adding) {
            if (!test.tryAddLocant(l)) {
                return false;
            }
        }
        for (Locant l : adding) {
            // The locants are shared with the other list, apart from the shared stereo descriptors
            // that own copies.
            locants.add(own(l));
        }
        return true;
    }

    private boolean fits(Locant l) {
        int kind = kind(l);
        boolean stereo = l instanceof StereoNumber;
        for (Locant old : locants) {
            // Every locant present must match in kind and in being a stereo descriptor; an empty
            // list accepts any locant.
            if (kind(old) != kind || (old instanceof StereoNumber) != stereo) {
                return false;
            }
        }
        return true;
    }

    private static int kind(Locant l) {
        if (l instanceof RingNumber) {
            return RING_NUMBERING;
        }
        if (l instanceof ComplexLocant) {
            return COMPLEX;
        }
        if (l instanceof IonNumber) {
            return ION;
        }
        if (l instanceof FusedLocant) {
            return FUSED;
        }
        return LOCANTS;
    }

    /**
     * The shared cis, trans, endo and exo descriptors are stored as copies, so that giving them a
     * position later does not change the shared ones.
     */
    private static Locant own(Locant l) {
        // Compared by identity, so only the shared instances are copied.
        if (l == StereoNumber.cis || l == StereoNumber.trans || l == StereoNumber.endo || l == StereoNumber.exo) {
            return l.clone();
        }
        return l;
    }

    @Override
    public int getType() {
        if (locants.isEmpty()) {
            return LOCANTS;
        }
        int kind = kind(locants.get(0));
        for (Locant l : locants) {
            if (kind(l) != kind) {
                return MIXED;
            }
        }
        return kind;
    }

    @Override
    public String getTypeInString() {
        switch (getType()) {
            case RING_NUMBERING:
                return "RING_NUMBERING";
            case COMPLEX:
                return "COMPLEX";
            case ION:
                return "ION";
            case FUSED:
                return "FUSED";
            case LOCANTS:
                return "LOCANTS";
            default:
                return "MIXED";
        }
    }

    /**
     * The locants as the list would be given for n positions. A single ortho, meta or para locant
     * gives 1,2 / 1,3 / 1,4 for two positions; sym, asym and vic give the usual positions for
     * three (1,3,5 / 1,2,4 / 1,2,3) and four (1,2,4,5 / 1,2,3,5 / 1,2,3,4), and asym and vic for
     * two (1,1 / 1,2). Anything else comes back unchanged, so callers compare the size with n.
     */
    public LocantList expandOMP(int n) {
        // One position needs no expansion.
        if (locants.size() != 1 || n == 1) {
            return this;
        }
        Locant l = locants.get(0);
        int[] values = null;
        if (l.isOrthoMetaPara()) {
            if (n == 2) {
                // The second position is the locant's own value, e.g. meta gives 1,3.
                values = new int[]{1, l.getValue()};
            }
        } else if (l == SpecialLocant.sym) {
            values = n == 3 ? new int[]{1, 3, 5} : n == 4 ? new int[]{1, 2, 4, 5} : null;
        } else if (l == SpecialLocant.asym) {
            values = n == 2 ? new int[]{1, 1} : n == 3 ? new int[]{1, 2, 4} : n == 4 ? new int[]{1, 2, 3, 5} : null;
        } else if (l == SpecialLocant.vicinal) {
            values = n == 2 ? new int[]{1, 2} : n == 3 ? new int[]{1, 2, 3} : n == 4 ? new int[]{1, 2, 3, 4} : null;
        }
        if (values == null) {
            return this;
        }
        LocantList res = new LocantList();
        for (int v : values) {
            // Every new locant keeps the primes of the special locant.
            res.addLocant(new SimpleLocant(v, l.getPrimes()));
        }
        // The position is kept, so neighbours() still works on the expanded list.
        res.setPosition(getPosition());
        return res;
    }

    /**
     * A copy with the primes of every locant removed.
     */
    public LocantList withoutPrimes() {
        LocantList res = clone();
        for (int i = 0; i < res.locants.size(); i++) {
            res.locants.set(i, res.locants.get(i).withoutPrimes());
        }
        return res;
    }

    /**
     * True if the list is not empty and holds only stereo descriptors.
     */
    public boolean isStereo() {
        return all(Check.STEREO);
    }

    /**
     * True if the list is not empty and holds only D, L or DL descriptors.
     */
    public boolean isStereoDL() {
        return all(Check.DL);
    }

    /**
     * True if the list is not empty and holds only Greek letters (alpha, beta, gamma, omega).
     */
    public boolean isGreek() {
        return all(Check.GREEK);
    }

    /**
     * True if the list is not empty and holds only numbers tagged with a Greek letter (2α, 3β).
     */
    public boolean isAllNumGreek() {
        return all(Check.NUM_GREEK);
    }

    /**
     * True if the list is not empty and holds only ortho, meta and para locants.
     */
    public boolean isOrthoMetaPara() {
        return all(Check.OMP);
    }

    /**
     * True if the list is just alpha.
     */
    public boolean isAlpha() {
        Locant l = getSingleLocant();
        return l instanceof SimpleLocant && l.getValue() == ALPHA;
    }

    /**
     * True if the list is just beta (or the B that stands for it).
     */
    public boolean isBeta() {
        Locant l = getSingleLocant();
        // Guards the call on l below.
        if (l == null) {
            return false;
        }
        return l.isEquivalentToBeta() || (l instanceof SimpleLocant && l.getValue() == BETA);
    }

    private enum Check {
        STEREO, DL, GREEK, NUM_GREEK, OMP
    }

    private boolean all(Check check) {
        if (locants.isEmpty()) {
            return false;
        }
        for (Locant l : locants) {
            boolean ok;
            switch (check) {
                case STEREO:
                    ok = l instanceof StereoNumber;
                    break;
                case DL:
                    ok = l instanceof StereoNumber && ((StereoNumber) l).isDLconfiguration();
                    break;
                case GREEK:
                    ok = l.isGreekLetter();
                    break;
                case NUM_GREEK:
                    ok = l.isNumGreekLocant();
                    break;
                default:
                    ok = l.isOrthoMetaPara();
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public boolean hasCis() {
        for (Locant l : locants) {
            if (l.isCis()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTrans() {
        for (Locant l : locants) {
            if (l.isTrans()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the stereo descriptors without position (in order) the locants of the other list,
     * e.g. (S) and 2 make 2S. The other list must hold one simple locant per such descriptor;
     * otherwise nothing changes and false is returned.
     */
    public boolean addLocantsToStereo(LocantList positions) {
        ArrayList<Integer> emptyOnes = new ArrayList<Integer>();
        for (int i = 0; i < locants.size(); i++) {
            Locant l = locants.get(i);
            if (l instanceof StereoNumber && l.isEmpty()) {
                emptyOnes.add(i);
            }
        }
        // The counts must match exactly, e.g. (2R,S) has one descriptor without a position and
        // takes exactly one locant.
        if (emptyOnes.isEmpty() || positions == null || positions.size() != emptyOnes.size()) {
            return false;
        }
        // Every position is checked before any descriptor changes, so a failure leaves the list as
        // it was.
        for (Locant p : positions.locants) {
            if (!(p instanceof SimpleLocant)) {
                return false;
            }
        }
        Iterator<Locant> it = positions.locants.iterator();
        for (int i : emptyOnes) {
            // A clone takes the position, so the descriptor object that may be held elsewhere is
            // left unchanged.
            StereoNumber sn = ((StereoNumber) locants.get(i)).clone();
            sn.setLocant((SimpleLocant) it.next());
            locants.set(i, sn);
        }
        return true;
    }

    /**
     * Remembers the brackets the list was written in.
     */
    public void setBrackets(char open, char close) {
        this.open = open;
        this.close = close;
    }

    public boolean isUnbracketed() {
        return open == 0;
    }

    /**
     * True if both lists were lexed from the name at most maxDistance tokens apart. Lists made
     * while parsing have no place in the name and are nobody's neighbours.
     */
    public boolean neighbours(LocantList other, int maxDistance) {
        // A position of 0 or less marks a list made while parsing.
        if (other == null || getPosition() <= 0 || other.getPosition() <= 0) {
            return false;
        }
        // E.g. positions 3 and 5 are neighbours for maxDistance 2 but not for 1.
        return Math.abs(getPosition() - other.getPosition()) <= maxDistance;
    }

    /**
     * The locants as text, e.g. "2,3" (ring numberings "2.2.1").
     */
    @Override
    public String getValue() {
        return toString();
    }

    /**
     * The locants are copied too (the shared special locants stay shared).
     */
    @Override
    public LocantList clone() {
        LocantList res = (LocantList) super.clone();
        // Replaced, so the copy and the original never share one ArrayList.
        res.locants = new ArrayList<Locant>(locants.size());
        for (Locant l : locants) {
            res.locants.add(l.clone());
        }
        return res;
    }

    @Override
    public String toString() {
        // Ring numberings are joined by dots (2.2.1); every other list, mixed ones included, is
        // joined by commas.
        char separator = getType() == RING_NUMBERING ? '.' : ',';
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < locants.size(); i++) {
            if (i > 0) {
                res.append(separator);
            }
            res.append(locants.get(i));
        }
        return res.toString();
    }
}
