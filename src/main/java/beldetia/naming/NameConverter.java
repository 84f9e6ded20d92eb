package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * Converts a standardized name into a structure. Converters are tried one after the other
 * (see {@link NameConverters}) until one answers.
 */
public interface NameConverter {
    /**
     * @param name the standardized name
     * @return the structure, or null if the name is not for this converter
     * @throws NameFormatException if the name is for this converter but cannot be converted
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * Switches prefix (data mining) mode on or off. In prefix mode a name that is only the
     * beginning of a name this converter knows is reported with a {@link NamePrefixException}.
     *
     * @return whether the converter supports prefix mode
     */
    boolean setPrefixMode(boolean prefixMode);
}
