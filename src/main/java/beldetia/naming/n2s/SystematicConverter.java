package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Converts systematic (IUPAC and CAS) names: lexer, rewrite-rule parser, structure builder.
 */
public class SystematicConverter implements NameConverter {
    /**
     * Kept per thread, so concurrent conversions each keep their own prefix mode.
     */
    private final ThreadLocal<Boolean> prefixMode = ThreadLocal.withInitial(() -> false);

    /**
     * Lexes, parses and builds the name (after the language rewriting), then checks the result.
     * Lexer failures (unknown tokens, prefixes) pass through; any other failure of the parser or
     * the builder becomes a NameFormatException.
     */
    @Override
    public Molecule convert(String name) throws NameFormatException {
        Molecule res;
        try {
            ArrayList<Token> tokens = NameLexer.parse(LanguageRewriter.rewrite(name), prefixMode.get());
            res = new RevolutionParser().parse(tokens, prefixMode.get()).getCompleteStructureClear();
        } catch (LicenseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new NameFormatException(e);
        }
        // The check runs before the ion filter, because balancing a salt can change the net charge
        // to zero.
        check(res);
        if (Util.getCharge(res) != 0 && !N2S.getOptions().convertIons) {
            throw new NameFormatException.FilteredCase("Ion not converted: " + name);
        }
        // Marked only after the structure passed the check and the filter.
        N2S.getState().systematic = true;
        return res;
    }

    /**
     * In prefix mode the lexer and the parser run in data-mining mode; the lexer reports names
     * that end too early with a NamePrefixException.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode.set(prefixMode);
        return true;
    }

    /**
     * Checks a structure built from a systematic name, and fixes it in place where possible: a
     * neutral nitrogen over its valence with a double bond to a terminal oxygen (an N-oxide) is
     * written charge separated. A salt whose cations outweigh its one anion (calcium acetate,
     * iron(3+) chloride) takes as many anions as balance it; another unbalanced salt of one cation
     * and one anion, whose name gives no count (sodium butanedioate, aluminium butanedioate),
     * takes both to the least common multiple of their charges. A valence error left is refused
     * unless the options turn the valence check off.
     *
     * @throws NameFormatException if a valence error remains and the options check valences
     */
    public static void check(Molecule m) throws NameFormatException {
        m.valenceCheck();
        for (MolAtom a : m.getAtomArray()) {
            // An example is a neutral N with four bonds, one of them =O to a terminal oxygen; it
            // becomes [N+]-[O-], after which the N has three plus one bonds with charges that
            // balance.
            if (a.hasValenceError() && a.getAtno() == 7 && a.getCharge() == 0) {
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolBond b = a.getBond(i);
                    MolAtom o = b.getOtherAtom(a);
                    if (b.getType() == 2 && o.getAtno() == 8 && o.getBondCount() == 1) {
                        b.setType(1);
                        a.setCharge(1);
                        o.setCharge(-1);
                        break;
                    }
                }
            }
        }
        Molecule anion = null;
        Molecule cation = null;
        int anions = 0;
        int cations = 0;
        // The fragments come from a clone, so fusing copies into m does not change this loop. With
        // several anions, anion is the last one seen.
        for (Molecule f : m.cloneMolecule().findFrags(Molecule.class)) {
            if (Util.getCharge(f) < 0) {
                anion = f;
                anions++;
            } else if (Util.getCharge(f) > 0) {
                cation = f;
                cations++;
            }
        }
        int excess = Util.getCharge(m);
        // Calcium acetate: Ca2+ and one acetate give excess 1; 1 % -1 == 0, so one more acetate is
        // fused. Iron(3+) chloride: excess 2, so two more chlorides are fused. The remainder takes
        // the sign of excess, so a negative divisor is fine.
        if (anions == 1 && excess > 0 && excess % Util.getCharge(anion) == 0) {
            for (int i = excess / -Util.getCharge(anion); i > 0; i--) {
                m.fuse(anion.cloneMolecule());
            }
        } else if (anions == 1 && cations == 1 && excess != 0) {
            // This also covers a negative excess, e.g. sodium sulfate (1+ and 2-) gets a second
            // Na.
            int plus = Util.getCharge(cation), minus = -Util.getCharge(anion);
            int lcm = minus;
            // Both charges are positive here, so the loop ends by plus * minus at the latest.
            // Aluminium butanedioate: plus 3, minus 2, lcm 2, 4, then 6.
            while (lcm % plus != 0) {
                lcm += minus;
            }
            // The molecule already holds one of each, hence > 1: lcm 6 adds one more Al and two
            // more butanedioates.
            for (int i = lcm / plus; i > 1; i--) {
                m.fuse(cation.cloneMolecule());
            }
            for (int i = lcm / minus; i > 1; i--) {
                m.fuse(anion.cloneMolecule());
            }
        }
        // Without the valence check option the structure is returned even with errors.
        if (m.hasValenceError() && N2S.getOptions().valenceCheck) {
            throw new NameFormatException("Valence error in the structure of the name");
        }
    }
}
