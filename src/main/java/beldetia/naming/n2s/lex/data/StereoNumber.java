package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Objects;

/**
 * Stereo descriptor, optionally at a position: 2R, S, 3E, Z, 2-cis, cis, endo, D, L, DL, RS.
 * <p>
 * The kind is one int code: 1 endo, 2 exo, 3 L, 4 D, 5 DL, 8 R, 16 S, 32 r, 64 s (the chiral codes
 * are the molecule's chirality values), 128 E, 256 Z, 512 cis, 1024 trans, and -42 for RS, which
 * names no configuration and is ignored. A descriptor with no position is empty.
 */
public class StereoNumber extends Locant {

    /**
     * The codes never overlap: 1 to 5 for endo to DL, powers of two from 8 to 1024 for the letters
     * and words, and -42 for RS.
     */
    static final int ENDO = 1;
    static final int EXO = 2;
    public static final int L = 3;
    public static final int D = 4;
    public static final int DL = 5;
    private static final int R = 8;
    static final int S = 16;
    private static final int LOWER_R = 32;
    private static final int LOWER_S = 64;
    private static final int E = 128;
    private static final int Z = 256;
    private static final int CIS = 512;
    private static final int TRANS = 1024;
    static final int IGNORE = -42;

    /** Bond flags of a cis and a trans double bond (same and opposite side). */
    private static final int BOND_CIS = 0x40;
    /**
     * The same flags getStereoFlag() returns for Z/cis and E/trans.
     */
    private static final int BOND_TRANS = 0x80;

    /**
     * Shared descriptors without position, lexed from "cis-", "trans-", "endo-" and "exo-". A
     * LocantList stores a copy of them, so that locating one does not change the shared one.
     */
    public static final Locant cis = new StereoNumber(CIS);
    public static final Locant trans = new StereoNumber(TRANS);
    public static final Locant endo = new StereoNumber(ENDO);
    public static final Locant exo = new StereoNumber(EXO);

    /** True if no position was given. */
    public boolean empty;

    private final int code;
    /** The position; null only for descriptors built from a bare code. */
    private Locant position;
    /** Relative descriptor, written with a star: R*, S*. */
    private boolean relative;
    /** Extra cis or trans after a chiral descriptor (1R-cis), else 0. */
    private int extra;

    /**
     * A descriptor without position given by its code, e.g. 4 (D), 3 (L), 5 (DL), 16 (S).
     */
    public StereoNumber(int code) {
        checkCode(code);
        this.code = code;
        // A bare code has no position, so position stays null and value stays 0.
        this.empty = true;
    }

    /**
     * A letter descriptor (R, S, r, s, E, Z, e, z, or '?' for RS) at position num. With empty set,
     * num is only a placeholder for the missing position.
     */
    public StereoNumber(int num, char stereo, boolean relative, boolean empty) {
        this.code = letterCode(stereo);
        this.relative = relative;
        this.empty = empty;
        // num is stored even when empty is set, but lookups and equals ignore it then.
        this.position = new SimpleLocant(num);
        this.value = num;
    }

    /**
     * A letter descriptor at the given position, e.g. the N of NR or the alpha of alphaS.
     */
    public StereoNumber(Locant l, char stereo, boolean relative) {
        this.code = letterCode(stereo);
        this.relative = relative;
        this.empty = false;
        locate(l);
    }

    /**
     * A word descriptor ("cis", "trans", "exo" or "endo") at position num, e.g. 2-cis.
     */
    public StereoNumber(int num, String kind) {
        this.code = wordCode(kind);
        this.empty = false;
        this.position = new SimpleLocant(num);
        this.value = num;
    }

    private static int letterCode(char c) {
        switch (c) {
            case 'R':
                return R;
            case 'S':
                return S;
            case 'r':
                return LOWER_R;
            case 's':
                return LOWER_S;
            case 'E':
            case 'e':
                return E;
            case 'Z':
            case 'z':
                return Z;
            case '?':
                // ? stands for RS, which names no configuration.
                return IGNORE;
            default:
                throw new IllegalArgumentException("Not a stereo descriptor: " + c);
        }
    }

    private static int wordCode(String kind) {
        switch (kind) {
            case "cis":
                return CIS;
            case "trans":
                return TRANS;
            case "exo":
                return EXO;
            case "endo":
                return ENDO;
            default:
                throw new IllegalArgumentException("Not a stereo descriptor: " + kind);
        }
    }

    private static void checkCode(int code) {
        switch (code) {
            case ENDO: case EXO: case L: case D: case DL:
            case R: case S: case LOWER_R: case LOWER_S:
            case E: case Z: case CIS: case TRANS: case IGNORE:
                return;
            default:
                throw new IllegalArgumentException("Not a stereo code: " + code);
        }
    }

    private void locate(Locant l) {
        position = l;
        int v = l.getSimpleValue();
        // A simple value of 0 or below is stored as 0. The locant itself stays in position for the
        // atom lookup.
        value = v > 0 ? v : 0;
        primes = l.getPrimes();
    }

    /**
     * Gives the descriptor its position, e.g. the locant written before "-(R)-".
     */
    public void setLocant(SimpleLocant l) {
        locate(l);
        // Clearing empty makes getBasicLocant() and getAtom() use the new position.
        empty = false;
    }

    public void setExtraCis() {
        extra = CIS;
    }

    public void setExtraTrans() {
        extra = TRANS;
    }

    /**
     * E, Z, cis or trans: the descriptor names a double bond (or the sides of a ring).
     */
    public boolean isBondStereo() {
        return code == E || code == Z || code == CIS || code == TRANS;
    }

    /**
     * R, S, r, s or RS.
     */
    public boolean isChiral() {
        // RS counts as chiral here, yet getChirality() gives 0 for it, so no atom gets a
        // configuration from it.
        return code == R || code == S || code == LOWER_R || code == LOWER_S || code == IGNORE;
    }

    public boolean isDLconfiguration() {
        return code == L || code == D || code == DL;
    }

    /**
     * The kind code (see the class comment): 1/2 endo/exo, 3 L, 4 D, 5 DL, -42 ignore, the chirality
     * for R/S/r/s.
     */
    public int getStereoData() {
        return code;
    }

    /**
     * The atom chirality to set: 8 R, 16 S, 32 r, 64 s; 0 for other descriptors.
     */
    public int getChirality() {
        // IGNORE is left out so RS never sets a chirality.
        if (code == R || code == S || code == LOWER_R || code == LOWER_S) {
            return code;
        }
        return 0;
    }

    /**
     * The double bond flag to set: 0x40 (same side) for Z and cis, 0x80 (opposite sides) for E and
     * trans; 0 for other descriptors.
     */
    public int getStereoFlag() {
        if (code == Z || code == CIS) {
            return BOND_CIS;
        }
        if (code == E || code == TRANS) {
            return BOND_TRANS;
        }
        return 0;
    }

    /**
     * Gives atom a of m the chirality (8 R, 16 S, 32 r, 64 s). False if the atom is not a stereo
     * centre of m or the configuration cannot be set.
     */
    public static boolean setChirality(Molecule m, MolAtom a, int chirality) {
        int i = m.indexOf(a);
        // The atom is not part of m.
        if (i < 0) {
            return false;
        }
        int current = m.getChirality(i);
        // The molecule already has this configuration, so nothing is changed.
        if (current == chirality) {
            return true;
        }
        // A chirality of 0 means the atom is not a stereo centre of m, so none is forced on it.
        if (current == 0) {
            return false;
        }
        m.setChirality(i, chirality);
        // The molecule may not take the value; reading it back tells whether it did.
        return m.getChirality(i) == chirality;
    }

    @Override
    boolean isCis() {
        // An extra cis after a chiral descriptor (1R-cis) also counts as cis.
        return code == CIS || extra == CIS;
    }

    @Override
    boolean isTrans() {
        return code == TRANS || extra == TRANS;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /**
     * The position; an empty descriptor has none and stands for itself.
     */
    @Override
    public Locant getBasicLocant() {
        // position is null for descriptors built from a bare code.
        if (empty || position == null) {
            return this;
        }
        return position;
    }

    @Override
    public String getBasicLocantString() {
        if (empty || position == null) {
            return toString();
        }
        return position.getBasicLocantString();
    }

    @Override
    public MolAtom getAtom(Str str) {
        if (empty || position == null) {
            return null;
        }
        return position.getAtom(str);
    }

    @Override
    MolAtom getAtomHarder(Str str) {
        if (empty || position == null) {
            return null;
        }
        return position.getAtomHarder(str);
    }

    @Override
    public StereoNumber toStereoNumber() {
        return this;
    }

    @Override
    public StereoNumber clone() {
        StereoNumber res = (StereoNumber) super.clone();
        // The position is copied so the copy and the original never share one locant object.
        if (position != null) {
            res.position = position.clone();
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match, so a subclass instance never equals a StereoNumber.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StereoNumber oo = (StereoNumber) o;
        if (code != oo.code || extra != oo.extra || relative != oo.relative || empty != oo.empty) {
            return false;
        }
        // Empty descriptors ignore their placeholder position, so an empty 2R equals an empty 5R.
        return empty || Objects.equals(position, oo.position);
    }

    @Override
    public int hashCode() {
        // Hashes only what equals always compares, so equal descriptors hash alike; empty ones
        // skip the position.
        return 31 * code + (empty || position == null ? 0 : position.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        boolean located = !empty && position != null;
        if (located) {
            res.append(position);
        }
        res.append(codeString(located));
        if (relative) {
            res.append('*');
        }
        if (extra == CIS) {
            res.append("-cis");
        } else if (extra == TRANS) {
            res.append("-trans");
        }
        return res.toString();
    }

    private String codeString(boolean located) {
        // Words take a dash after a position (2-cis) but letters do not (2R).
        String dash = located ? "-" : "";
        switch (code) {
            case ENDO:
                return dash + "endo";
            case EXO:
                return dash + "exo";
            case CIS:
                return dash + "cis";
            case TRANS:
                return dash + "trans";
            case L:
                return "L";
            case D:
                return "D";
            case DL:
                return "DL";
            case R:
                return "R";
            case S:
                return "S";
            case LOWER_R:
                return "r";
            case LOWER_S:
                return "s";
            case E:
                return "E";
            case Z:
                return "Z";
            default:
                // Only IGNORE arrives here, since the constructors allow no other code.
                return "RS";
        }
    }
}
