package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Asks a name-to-structure web service (option {@code webservice=URL}).
 */
public class WebserviceNameConverter implements NameConverter {
    private final String url;

    public WebserviceNameConverter(String url) {
        this.url = url;
    }

    /**
     * Called once when the converters are registered. No service is registered by default: one is
     * asked only when the options name it.
     */
    public static void init() {
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        throw new UnsupportedOperationException("Web service " + url + " is not asked yet [n2s-converters]");
    }

    /**
     * The service answers whole names only.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false;
    }
}
