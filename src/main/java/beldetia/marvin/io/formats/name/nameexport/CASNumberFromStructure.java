package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.List;

/** The CAS registry number of a structure: the dictionary name of that form, with a valid check digit. */
class CASNumberFromStructure {
    private CASNumberFromStructure() {
    }

    static String get(Molecule m) throws IUPACNamer.Error {
        List<String> names = m.getAtomCount() == 0 ? null : TraditionalDictionary.getNames(Util.getDictionarySmiles(m));
        if (names != null)
            for (String name : names)
                if (isCASNumber(name))
                    return name;
        throw new IUPACNamer.Error("No CAS number is known for this structure");
    }

    /** @return whether s has the form nnnnnnn-nn-n (2 to 7 digits first) with a matching check digit */
    static boolean isCASNumber(String s) {
        if (!s.matches("\\d{2,7}-\\d{2}-\\d"))
            return false;
        String digits = s.substring(0, s.length() - 2).replace("-", "");
        int sum = 0;
        for (int i = 0; i < digits.length(); i++)
            sum += (digits.length() - i) * (digits.charAt(i) - '0');
        return sum % 10 == s.charAt(s.length() - 1) - '0';
    }
}
