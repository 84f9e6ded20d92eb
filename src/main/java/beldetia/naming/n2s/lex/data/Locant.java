/*
 * Abstract base for positions in a name, made of an int value and a prime count. getParent and
 * setParent read and write that same prime count. Most queries default to false, null or -1 for
 * subclasses to override. Atom lookup reads the Str locant map keyed by getBasicLocantString, with
 * getAtomHarder as an empty fallback. Equality needs the same concrete class, value and parent.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable {

    protected int value = 0;
    protected int primes = 0;

    /**
     * Shallow copy through Object.clone; the class implements Cloneable, so the catch does not run
     * for it.
     */
    @Override
    public Locant clone() {
        try {
            return (Locant) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    protected int getSortOrder() {
        throw new RuntimeException("Sorting not handled for this kind of locant");
    }

    public int getParent() {
        return primes;
    }

    public int getPrimes() {
        return primes;
    }

    public void setPrimes(int primes) {
        this.primes = primes;
    }

    public void setParent(int parent) {
        this.primes = parent;
    }

    public Locant withoutPrimes() {
        Locant res = clone();
        res.removePrimes();
        return res;
    }

    public boolean isGreekLetter() {
        if (isEquivalentToBeta()) {
            return true;
        }
        return false;
    }

    public boolean isEquivalentToBeta() {
        return false;
    }

    /**
     * Digits build a number, and the first lowercase letter is added as a two-digit code and ends
     * parsing: "4a" gives 4*100+1 = 401, "12b" gives 1202. Other characters are skipped.
     */
    protected static int stringToInt(String string) {
        int value = 0;
        char[] chArr = string.toCharArray();
        for (int i = 0; i < chArr.length; i++) {
            if (Character.isDigit(chArr[i])) {
                value *= 10;
                value += Character.getNumericValue(chArr[i]);
            } else if (Character.isLowerCase(chArr[i])) {
                value *= 100;
                value += chArr[i] - 'a' + 1;
                break;
            }
        }

        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o.getClass() != getClass()) {
            return false;
        }
        Locant oo = (Locant) o;
        return getValue() == oo.getValue()
                && getParent() == oo.getParent();
    }

    @Override
    public int hashCode() {
        // Built from value and primes: 2 with one prime hashes to 201.
        return 100 * value + primes;
    }

    public boolean isSimpleNumber() {
        return false;
    }

    boolean isCis() {
        return false;
    }

    boolean isTrans() {
        return false;
    }

    public boolean isOne() {
        return false;
    }

    public boolean isOrthoMetaPara() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isNumGreekLocant() {
        return false;
    }

    public int getSimpleValue() {
        // Only SimpleLocant exposes its value here; any other kind returns -1, which AtomLocant
        // treats as invalid.
        if (!(this instanceof SimpleLocant)) {
            return -1;
        }
        return getValue();
    }

    public void removePrimes() {
        setParent(0);
    }

    public Locant getBasicLocant() {
        return this;
    }

    public String getBasicLocantString() {
        return getBasicLocant().toString();
    }

    public MolAtom getAtom(Str str) {
        // Default lookup uses the basic locant string as the map key; subclasses with other
        // spellings override this.
        return str.getLocantMap().get(getBasicLocantString());
    }

    MolAtom getAtomHarder(Str str) {
        return null;
    }

    public boolean applyToParent(Str str) {
        return false;
    }

    public void applyTo(MolAtom a) {
    }

    public int getUnmatchedAtno() {
        return -1;
    }

    public StereoNumber toStereoNumber() {
        return null;
    }
}
