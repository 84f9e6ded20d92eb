package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.n2s.CASNumberConverter;
import beldetia.struc.Molecule;

import java.util.List;

/** The CAS registry number of a structure: the dictionary name of that form, with a valid check digit. */
class CASNumberFromStructure {
    private CASNumberFromStructure() {
    }

    static String get(Molecule m) throws IUPACNamer.Error {
        // An empty molecule skips the dictionary and ends in the error below.
        List<String> names = m.getAtomCount() == 0 ? null : TraditionalDictionary.getNames(Util.getDictionarySmiles(m));
        // The first name in list order that has the format and a matching check digit is returned.
        if (names != null)
            for (String name : names)
                if (isCASNumber(name))
                    return name;
        throw new IUPACNamer.Error("No CAS number is known for this structure");
    }

    /** @return whether s has the form nnnnnnn-nn-n (2 to 7 digits first) with a matching check digit */
    static boolean isCASNumber(String s) {
        // Both must hold: a well-formed string with a wrong check digit is not taken.
        return CASNumberConverter.CAS_NUMBER.matcher(s).matches() && CASNumberConverter.hasValidCheckDigit(s);
    }
}
