package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/** The common (dictionary) name of a structure. */
class TraditionalDictionaryFromStructure {
    private TraditionalDictionaryFromStructure() {
    }

    static String getTraditionalName(Molecule m) throws IUPACNamer.Error {
        // An empty molecule is never looked up, so it always ends in NoCommonName.
        String name = m.getAtomCount() == 0 ? null : TraditionalDictionary.getTraditionalName(Util.getDictionarySmiles(m));
        if (name == null)
            throw new IUPACNamer.NoCommonName();
        return name;
    }
}
