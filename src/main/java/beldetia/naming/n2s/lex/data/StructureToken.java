package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.struc.Molecule;

/**
 * A structure from the vocabulary: a fragment name with its CXSMILES, whose {@code $...$} atom
 * labels give the locants and keywords of the atoms.
 */
public class StructureToken extends Str {
    /** The CXSMILES of the structure. */
    private String smiles;

    /**
     * Stereo configuration (as in {@link StereoNumber#getStereoData()}) that the structure is
     * written in: 4 = D, 3 = L, 0 = none.
     */
    protected int defaultStereo = 0;

    public StructureToken(String name, String cxsmiles) {
        super(name);
        this.smiles = cxsmiles;
    }

    /**
     * Makes the structure for a vocabulary entry: a plain StructureToken or the subclass that
     * the entry needs (sugars, amino acids, nucleosides, elements...).
     */
    public static Str create(String name, String cxsmiles) {
        throw new UnsupportedOperationException("Structure tokens are not there yet [n2s-structure]");
    }

    /**
     * @return the CXSMILES of the structure
     */
    @Override
    public String getValue() {
        return smiles;
    }

    /**
     * Replaces the CXSMILES; the molecule made from the old one is dropped.
     */
    @Override
    public void setValue(String cxsmiles) {
        this.smiles = cxsmiles;
        resetMol();
    }

    /**
     * @return the SMILES part of the value, without the {@code |...|} extension
     */
    public String basicSmiles() {
        if (smiles == null) {
            return null;
        }
        int bar = smiles.indexOf('|');
        return bar < 0 ? smiles.trim() : smiles.substring(0, bar).trim();
    }

    /**
     * The molecule of the CXSMILES, with the labels as atom aliases.
     */
    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Structure tokens are not there yet [n2s-structure]");
    }

    @Override
    int getDefaultStereo() {
        return defaultStereo;
    }

    /**
     * Replaces the last oxygen of the acid group by the hetero atom (thio-, seleno- acids).
     *
     * @return false if there is no such oxygen
     */
    public boolean replaceLastO(HeteroAtomStr hetero) {
        throw new UnsupportedOperationException("Replacing acid oxygens is not there yet [n2s-structure]");
    }
}
