package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A structure from the vocabulary: a fragment name with its CXSMILES, whose {@code $...$} atom
 * labels give the locants and keywords of the atoms.
 */
public class StructureToken extends Str {
    /** The CXSMILES of the structure. */
    private String smiles;
    /** The molecule of the CXSMILES as read, for the structure tests; never changed. */
    private Molecule template;

    /**
     * Stereo configuration (as in {@link StereoNumber#getStereoData()}) that the structure is
     * written in: 4 = D, 3 = L, 0 = none.
     */
    protected int defaultStereo = 0;

    /** A lone element atom: [Na], [Na+], [Fe+3]. */
    private static final Pattern ELEMENT = Pattern.compile("\\[([A-Z][a-z]?)(\\+\\d*)?\\]");

    public StructureToken(String name, String cxsmiles) {
        super(name);
        this.smiles = cxsmiles;
    }

    /**
     * Makes the structure for a vocabulary entry: an {@link ElementStr} for a lone metal atom
     * such as [Na+] or [Fe+3], a plain StructureToken otherwise.
     */
    public static Str create(String name, String cxsmiles) {
        // Trimmed so surrounding spaces do not stop the match. Group 1 is the element symbol.
        Matcher m = ELEMENT.matcher(cxsmiles.trim());
        // Only metals become element structures; a lone non-metal such as [S] stays a plain
        // StructureToken.
        if (m.matches() && PeriodicSystem.isMetal(PeriodicSystem.findAtomicNumber(m.group(1)))) {
            return ElementStr.create(name, cxsmiles.trim());
        }
        return new StructureToken(name, cxsmiles);
    }

    /**
     * Makes the structure for a vocabulary entry of the given kind: AMINO (amino acid), NUCLEO
     * (nucleoside), SUGAR, or anything else for {@link #create(String, String)}.
     */
    public static Str create(String name, String cxsmiles, String kind) {
        switch (kind) {
            case "AMINO":
                return new AminoAcidStr(name, cxsmiles);
            case "NUCLEO":
                return new Nucleoside(name, cxsmiles);
            case "SUGAR":
                return new Sugar(name, cxsmiles);
            default:
                return create(name, cxsmiles);
        }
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
        // template is cleared so the structure tests read the new CXSMILES, not the old one.
        template = null;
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
        // Cut at the first bar, e.g. "CCO |$a;;$|" gives "CCO".
        return bar < 0 ? smiles.trim() : smiles.substring(0, bar).trim();
    }

    /**
     * The molecule of the CXSMILES, with the labels as atom aliases. When no atom is labelled,
     * the first atom is the default one ({@code def}).
     */
    @Override
    public Molecule createParentMolecule() {
        Molecule res = read();
        for (MolAtom a : res.getAtomArray()) {
            // One labelled atom is enough; def is added only when no atom carries a label.
            if (a.getAliasstr() != null) {
                return res;
            }
        }
        // An empty molecule (a word such as cyclo) gets no def atom.
        if (res.getAtomCount() > 0) {
            res.getAtom(0).setAliasstr("def");
        }
        return res;
    }

    /** @return the molecule of the value; an empty one for an empty value (words such as cyclo) */
    private Molecule read() {
        // An empty or missing SMILES gives an empty molecule instead of a parse error.
        if (basicSmiles() == null || basicSmiles().isEmpty()) {
            return Util.newMolecule();
        }
        try {
            return Formats.importCxSmiles(smiles);
        } catch (MolFormatException e) {
            // A bad vocabulary entry fails unchecked, with the entry name and its CXSMILES in the
            // message.
            throw new RuntimeException("Invalid structure of " + name + ": " + smiles, e);
        }
    }

    private Molecule template() {
        if (template == null) {
            // Read once and kept until setValue() clears it.
            template = read();
        }
        return template;
    }

    @Override
    int getDefaultStereo() {
        return defaultStereo;
    }

    /**
     * A ring bond in the structure.
     */
    @Override
    public boolean isCyclic() {
        Molecule m = template();
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.isRingBond(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMonoAtomic() {
        return template().getAtomCount() == 1;
    }

    /**
     * An unbranched chain of carbon atoms written without bonds or brackets (CCCC), the form
     * whose SMILES length is the chain length.
     */
    @Override
    public boolean isChain() {
        String s = basicSmiles();
        // Only plain carbons fit: CCCC (length 4) matches, while CC(C)C, C=C or [CH4] do not.
        return s != null && s.matches("C+");
    }

    /**
     * Chains and rings take the ane ending, and so do lone atoms of groups 13 to 17 (borane,
     * silane, sulfane).
     */
    @Override
    public boolean acceptsAne() {
        if (isChain() || isCyclic()) {
            return true;
        }
        if (isMonoAtomic()) {
            // E.g. boron (group 13) and sulfur (group 16) take ane; lone atoms of groups 1 and 2
            // do not.
            int group = PeriodicSystem.getColumn(template().getAtom(0).getAtno());
            return group >= 13 && group <= 17;
        }
        return false;
    }

    /**
     * The labels fix where the structure attaches (defaultRadical, multiRadical, defCon), so
     * locants written before it name its own atoms.
     */
    @Override
    public boolean hasDefaultLocants() {
        for (MolAtom a : template().getAtomArray()) {
            if (hasKeyword(a, "defaultRadical") || hasKeyword(a, "multiRadical") || hasKeyword(a, "defCon")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the first atom still has a hydrogen to replace
     */
    @Override
    public boolean firstAtomSubstituable() {
        Molecule m = template();
        return m.getAtomCount() > 0 && Util.getImplicitHcount(m.getAtom(0)) > 0;
    }

    /**
     * Takes the locants before a fused ring parent that cite the positions of its hetero atoms
     * (the 1 of 2H-1-benzopyran): they must be exactly the ring's hetero atoms.
     */
    @Override
    public boolean consume(LocantList locants, int mul) {
        Molecule m = getParentMol();
        List<MolAtom> heteros = new ArrayList<>();
        boolean fused = false;
        for (MolAtom a : m.getAtomArray()) {
            int ringBonds = 0;
            for (int i = 0; i < a.getBondCount(); i++) {
                // Counts the ring bonds of each atom; more than two mark a fusion atom.
                ringBonds += m.isRingBond(m.indexOf(a.getBond(i))) ? 1 : 0;
            }
            if (ringBonds > 0 && a.getAtno() != 6) {
                heteros.add(a);
            }
            fused |= ringBonds > 2;
        }
        // Only an unmultiplied use (mul -1) of a fused parent qualifies, with non-stereo locants,
        // one for each ring heteroatom.
        if (mul != -1 || !fused || locants.isStereo() || locants.size() != heteros.size()) {
            return false;
        }
        for (Locant l : locants.getLocantsList()) {
            // Each matched atom is removed, so a repeated locant fails the second time. A locant
            // that maps to no atom also fails, because null is not in the list.
            if (!heteros.remove(getAtom(l))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the last oxygen of the acid group (a terminal, singly bonded O) by the hetero atom
     * (thio-, seleno- acids).
     *
     * @return false if there is no such oxygen
     */
    public boolean replaceLastO(HeteroAtomStr hetero) {
        Molecule m = read();
        // Searched from the last atom backwards, so the last fitting oxygen is replaced.
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom a = m.getAtom(i);
            MolBond b = a.getBondCount() == 1 ? a.getBond(0) : null;
            // A single bond to its only neighbour means a hydroxy-type oxygen, never the C=O one.
            if (a.getAtno() == 8 && b != null && b.getType() == 1) {
                a.setAtno(hetero.getAtno());
                // Stored through setValue(), which also drops the cached template and molecule.
                setValue(m.toFormat("cxsmiles"));
                return true;
            }
        }
        return false;
    }
}
