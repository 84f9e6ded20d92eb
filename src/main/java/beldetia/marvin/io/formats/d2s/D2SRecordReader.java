package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import module of the {@code d2s} format: the chemical structures found in a document by
 * {@link D2S}, one molecule per hit, with the hit properties.
 */
public class D2SRecordReader extends MolImportModule {
    private D2S.Options options;
    private D2S d2s;
    private Molecule hit;
    private IOException error;

    /**
     * Reads a comma separated list of options. A boolean option is {@code key}, {@code key=true}
     * or {@code key=false}. Keys: {@code smiles}, {@code inchi}, {@code text}, {@code ole},
     * {@code acronyms}, {@code vernacular}, {@code strict}, {@code filterOSR},
     * {@code osraOnRenderedPDF}, {@code metadata}, {@code metadataMol}, {@code pdfboxCharPos},
     * {@code keepImages}, {@code contextIndex}, {@code cas} (booleans); {@code osra=on|off|default},
     * {@code ocr=on|off|default}; {@code confidence=NUMBER}; {@code startPage=N}, {@code endPage=N},
     * {@code timeout=SECONDS}, {@code osraTimeout=SECONDS}, {@code contextRadius=N};
     * {@code content-type=TYPE}; {@code inside=TAG}.
     * @param options the option list, null or empty for the defaults
     * @return the options
     * @throws IllegalArgumentException for an unknown key or a bad value
     */
    public static D2S.Options parseOptions(String options) {
        // The defaults come from the Options constructor. A null string returns them untouched,
        // and so does an empty one, since its only entry is skipped below.
        D2S.Options res = new D2S.Options();
        if (options == null) {
            return res;
        }
        // Entries split on every comma, so no value can hold a comma. A value may hold '=', since
        // only the first one splits the key from the value.
        for (String option : options.split(",")) {
            option = option.trim();
            if (option.isEmpty()) {
                continue;
            }
            int eq = option.indexOf('=');
            // A bare key such as "smiles" has a null value, which bool reads as true. "smiles="
            // has an empty value, which every kind of option rejects.
            String key = eq < 0 ? option : option.substring(0, eq).trim();
            String value = eq < 0 ? null : option.substring(eq + 1).trim();
            // Entries apply in order, so a repeated key that sets a plain field keeps its last
            // value.
            switch (key) {
                case "smiles": res.enableSmiles = bool(key, value); break;
                case "inchi": res.enableInChI = bool(key, value); break;
                case "text": res.enableText = bool(key, value); break;
                case "ole": res.enableOle = bool(key, value); break;
                case "acronyms": res.enableAcronyms = bool(key, value); break;
                case "vernacular": res.enableVernacular = bool(key, value); break;
                case "strict": res.strictStructureFormats = bool(key, value); break;
                case "filterOSR": res.filterOSR = bool(key, value); break;
                case "osraOnRenderedPDF": res.runOsraOnRenderedPDF = bool(key, value); break;
                case "metadata": res.metadata = bool(key, value); break;
                case "metadataMol": res.metadataMol = bool(key, value); break;
                case "pdfboxCharPos": res.pdfboxCharPos = bool(key, value); break;
                case "keepImages": res.keepImages = bool(key, value); break;
                case "contextIndex": res.contextIndex = bool(key, value); break;
                case "cas": res.enableCAS(bool(key, value)); break;
                case "osra": res.enableOSRA = onOffDefault(key, value); break;
                case "ocr": res.enableOCR = onOffDefault(key, value); break;
                // A non-numeric value throws NumberFormatException, which is itself an
                // IllegalArgumentException.
                case "confidence": res.confidence = Double.parseDouble(string(key, value)); break;
                case "startPage": res.setStartPage(Integer.parseInt(string(key, value))); break;
                case "endPage": res.setEndPage(Integer.parseInt(string(key, value))); break;
                case "timeout": res.timeout = Integer.parseInt(string(key, value)); break;
                case "osraTimeout": res.osraTimeout = Integer.parseInt(string(key, value)); break;
                case "contextRadius": res.contextRadius = Integer.parseInt(string(key, value)); break;
                case "content-type": res.contentType = string(key, value); break;
                case "inside": res.insideTag(string(key, value)); break;
                default: throw new IllegalArgumentException("Unknown d2s option: " + key);
            }
        }
        return res;
    }

    private static String string(String key, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("d2s option " + key + " needs a value");
        }
        return value;
    }

    private static boolean bool(String key, String value) {
        if (value == null || value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        throw new IllegalArgumentException("d2s option " + key + " is true or false, not " + value);
    }

    private static D2S.Options.OnOffDefault onOffDefault(String key, String value) {
        switch (string(key, value)) {
            case "on": return D2S.Options.OnOffDefault.On;
            case "off": return D2S.Options.OnOffDefault.Off;
            case "default": return D2S.Options.OnOffDefault.Default;
            default: throw new IllegalArgumentException("d2s option " + key + " is on, off or default, not " + value);
        }
    }

    @Override
    public void setOptions(String opts) {
        options = parseOptions(opts);
    }

    /**
     * Starts D2S on the document (it checks the licence).
     */
    @Override
    public void initMolImport(MolInputStream in) throws IOException {
        // If setOptions was never called, the defaults apply.
        d2s = new D2S(in, options == null ? new D2S.Options() : options);
    }

    /**
     * Takes the next hit of D2S, so that the importer returns D2S's own molecule with all its
     * properties. At the end of the document, or after an error (which readMol throws), it is an
     * empty molecule that readMol refuses.
     */
    @Override
    public Molecule createMol() {
        // Cleared first so that readMol can never take a hit from an earlier call for this one.
        hit = null;
        try {
            if (d2s.hasNext()) {
                hit = d2s.next();
            }
        } catch (IOException e) {
            // Kept until readMol, which throws it; createMol itself throws nothing.
            error = e;
        }
        // The empty molecule is never the hit, so readMol ends the import on it.
        return hit != null ? hit : new Molecule();
    }

    /**
     * @param m the molecule from {@link #createMol()}
     * @return true if it is a hit; false at the end, where D2S is closed
     * @throws IOException if D2S failed or ran out of time ({@code TimeoutException})
     */
    @Override
    public boolean readMol(Molecule m) throws IOException {
        // Identity, not equality: only the very object createMol returned counts as a hit.
        if (hit != null && m == hit) {
            return true;
        }
        // D2S is closed before the stored error is thrown, so a failure still closes it.
        d2s.close();
        if (error != null) {
            throw error;
        }
        return false;
    }
}
