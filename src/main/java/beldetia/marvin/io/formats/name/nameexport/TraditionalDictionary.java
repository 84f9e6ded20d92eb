package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.Dictionary;

import java.util.List;

/**
 * SMILES to traditional name: the reverse of the name-to-structure traditional dictionary,
 * keyed by the dictionary's SMILES text ({@link Util#getDictionarySmiles}).
 */
class TraditionalDictionary {
    private TraditionalDictionary() {
    }

    /** @return all names of the structure, or null */
    static List<String> getNames(String smiles) {
        List<String> names = Dictionary.getTraditionalDict().smilesToNames(smiles);
        // An empty list is turned into null, so callers need only one check.
        return names == null || names.isEmpty() ? null : names;
    }

    /** @return the first name of the structure that is not a CAS number, or null */
    static String getTraditionalName(String smiles) {
        List<String> names = getNames(smiles);
        // CAS numbers can appear among the names and are skipped; a structure with only CAS
        // numbers gets null.
        if (names != null)
            for (String name : names)
                if (!CASNumberConverter.CAS_NUMBER.matcher(name).matches())
                    return name;
        return null;
    }
}
