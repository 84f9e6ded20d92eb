package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts peptide sequences written with three-letter codes of the L amino acids, N-terminus
 * first (e.g. Gly-Ala, or gly-ala as lowercased), into the peptide with free amino and carboxy
 * ends. A sequence with an unknown code is no peptide for this converter.
 */
public class PeptideConverter implements NameConverter {
    /**
     * At least two codes are required, so a single three-letter word is never taken for a peptide.
     */
    private static final Pattern SEQUENCE = Pattern.compile("[A-Za-z]{3}(-[A-Za-z]{3})+");

    /**
     * Codes with their side chains from the alpha carbon, or with the whole residue from N to the
     * carbonyl carbon where it does not have the common form.
     */
    private static final String[] RESIDUES = {
        "gly", "NCC(=O)", "pro", "N1[C@@H](CCC1)C(=O)", "ala", "C", "val", "C(C)C", "leu", "CC(C)C",
        "ile", "[C@@H](C)CC", "phe", "Cc1ccccc1", "trp", "Cc1c[nH]c2ccccc12", "tyr", "Cc1ccc(O)cc1",
        "ser", "CO", "thr", "[C@@H](C)O", "cys", "CS", "met", "CCSC", "asp", "CC(=O)O", "glu", "CCC(=O)O",
        "asn", "CC(N)=O", "gln", "CCC(N)=O", "lys", "CCCCN", "arg", "CCCNC(=N)N", "his", "Cc1cnc[nH]1",
    };
    private static final Map<String, String> FRAGMENTS = new HashMap<String, String>();
    static {
        for (int i = 0; i < RESIDUES.length; i += 2) {
            String r = RESIDUES[i + 1];
            // A side chain is wrapped into N[C@@H](side)C(=O), e.g. ala gives N[C@@H](C)C(=O).
            // Entries starting with N are whole residues. Proline closes ring 1 before the next
            // residue, so reusing the ring digit is harmless.
            FRAGMENTS.put(RESIDUES[i], r.startsWith("N") ? r : "N[C@@H](" + r + ")C(=O)");
        }
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!SEQUENCE.matcher(name).matches()) {
            return null;
        }
        // each residue's carbonyl carbon is bonded to the next one's nitrogen
        StringBuilder smiles = new StringBuilder();
        for (String code : name.split("-")) {
            String fragment = FRAGMENTS.get(code.toLowerCase());
            if (fragment == null) {
                // One unknown code makes the whole name no peptide, leaving it to the later
                // converters.
                return null;
            }
            smiles.append(fragment);
        }
        try {
            // The final O turns the last carbonyl into the free acid, e.g. Gly-Ala gives
            // NCC(=O)N[C@@H](C)C(=O)O.
            return Util.parseSmilesOrAny(smiles.append('O').toString());
        } catch (MolFormatException e) {
            throw new NameImportException.Failure(e);
        }
    }

    /**
     * A sequence is a single word, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
