package beldetia.naming.n2s.lex.data;

/**
 * Fusion descriptor: the side letter of the base component and the two positions of the attached
 * component that are fused to it, e.g. 2,3-b in thieno[2,3-b]pyridine. A bare letter ([b]) is
 * written as 1,2 and the letter. The value is the letter's position in the alphabet (a = 1).
 */
public class FusedLocant extends Locant {

    private final int locant1;
    private final int locant2;
    private final char letter;

    public FusedLocant(int locant1, int locant2, char letter) {
        this.locant1 = locant1;
        this.locant2 = locant2;
        this.letter = letter;
        // E.g. the b of [2,3-b] gives 2.
        this.value = letter - 'a' + 1;
    }

    @Override
    public boolean equals(Object o) {
        // The letter is not compared here; it counts only through the value set from it.
        if (!super.equals(o)) {
            return false;
        }
        FusedLocant oo = (FusedLocant) o;
        return locant1 == oo.locant1 && locant2 == oo.locant2;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + locant1) + locant2;
    }

    @Override
    public String toString() {
        return locant1 + "," + locant2 + "-" + letter;
    }
}
