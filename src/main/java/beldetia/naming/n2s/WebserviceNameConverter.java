package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks a name-to-structure web service (option {@code webservice=URL}): an HTTP GET of
 * {@code URL?name=NAME} (or {@code &name=} if the URL has a query; NAME percent-encoded as UTF-8) is
 * answered with the structure as text, SMILES or any format the importer reads. 404 or an empty
 * answer means the service does not know the name.
 */
public class WebserviceNameConverter implements NameConverter {
    /** Connect and read timeout in milliseconds. */
    private static final int TIMEOUT = 20000;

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
        // Left unassigned here; every path that does not throw sets it before the status check
        // below.
        int status;
        String answer = "";
        try {
            // URLEncoder writes a space as "+", which is turned into %20 so the service sees a
            // space ("acetic acid" gives "acetic%20acid"); a literal "+" was already encoded as
            // %2B and is not touched.
            String query = url + (url.indexOf('?') < 0 ? '?' : '&') + "name="
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            URLConnection c = new URL(query).openConnection();
            // Non-HTTP URLs such as file: give no status code, so they are reported as "not
            // reached".
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException("no HTTP URL");
            }
            // The timeouts must be set before getResponseCode, which is what opens the connection.
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            status = ((HttpURLConnection) c).getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream in = c.getInputStream()) {
                    // Trimmed so that an answer of only whitespace or line breaks counts as empty.
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new NameFormatException("Web service " + url + " not reached: " + e);
        }
        // A 404 leaves the answer empty and so ends in null, the "name unknown" result, not in an
        // error.
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NOT_FOUND) {
            throw new NameFormatException("Web service " + url + " answered " + status + " for " + name);
        }
        if (answer.isEmpty()) {
            return null;
        }
        try {
            return Util.parseSmilesOrAny(answer);
        } catch (MolFormatException e) {
            throw new NameFormatException("Web service " + url + " answered no structure for " + name + ": "
                    + e.getMessage());
        }
    }

    /**
     * The service answers whole names only.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false;
    }
}
