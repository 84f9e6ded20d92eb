/*
 * Maps names to structures by looking them up in a tab-separated table of SMILES strings and
 * names. The table is loaded lazily, either from a classpath resource (the shared traditional
 * instance) or from a user file (a cached user instance whose path comes from a dot file or the
 * options). convert first tries the name as given, then its LanguageRewriter form. On a hit it
 * parses the stored SMILES into a Molecule and marks the current N2S state as common or custom. In
 * prefix mode a miss is checked against a second table, keyed by the part of each entry name
 * before its last space, and a hit there raises NamePrefixException.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.MultiMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

// TODO: Use URIs rather than plain strings (which are assumed to be file names).
//   Change "String path" to a "URI path".

/**
 * Conversion of common names (from supplied dictionary).
 */
public class Dictionary implements NameConverter {
    /**
     * Resource path for the standard dictionary
     */
    static final String TRADITIONAL_PATH = "/beldetia/naming/n2s/table1.dat";

    /**
     * User dictionary path - initialized from DotfileUtil
     */
    static String USER_PATH;

    /**
     * Name-to-SMILES table. It is null until the first getDict call, and again after reloadDict,
     * so the next lookup rereads the source.
     */
    private HashMap<String, String> _dict = null;
    private HashMap<String, String> prefixDict = null; // for data mining only
    /**
     * Kept per thread because the instances are shared through static fields, so one job's
     * data-mining setting does not leak into another thread's lookups.
     */
    private final ThreadLocal<Boolean> prefixMode = ThreadLocal.withInitial(() -> false);

    /**
     * Holds one user dictionary at a time; a request with a different path replaces it, dropping
     * the previously loaded table.
     */
    private static Dictionary userDictCache = null;
    private static Dictionary traditionalDict = null;

    private Type type;
    private final String path;

    enum Type {
        TRADITIONAL, USER
    }

    @Override
    public String toString() {
        return "Dictionary(" + path + ")";
    }

    Dictionary(String path, Type type) {
        this.path = path;
        this.type = type;
    }

    /**
     * Lazily creates the single traditional instance; its table is not read until the first
     * lookup.
     */
    public static Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }

    /**
     * Retrieve the user dictionary as initialized from the dotFile.
     */
    public static Dictionary getUserDict() {
        return getUserDict(null);
    }

    /**
     * Retrieve the user dictionary with custom path.
     */
    static synchronized Dictionary getUserDict(String path) {
        // A null path means the default dot-file location, which may itself be null if the user
        // directory could not be accessed.
        if (path == null) path = USER_PATH;
        if (userDictCache == null || path != userDictCache.path) {
            userDictCache = new Dictionary(path, Type.USER);
        }
        return userDictCache;
    }

    /**
     * Only the main table is cleared; prefixDict keeps its current contents.
     */
    public void reloadDict() {
        _dict = null;
    }

    /**
     * Both accessors check the name-to-structure license before exposing the instance's own table;
     * the map and key set returned are not copies.
     */
    public static HashMap<String, String> getTraditionalDictionary() {
        N2S.checkLicense(null);
        return getTraditionalDict().getDict();
    }

    public static Set<String> getTraditionalNames() {
        N2S.checkLicense(null);
        return getTraditionalDict().getDict().keySet();
    }

    HashMap<String, String> getDict() {
        if (_dict == null) {
            loadDictionary(false);
        }
        return _dict;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        // Always reports success; the flag only affects this thread's later convert calls.
        this.prefixMode.set(prefixMode);
        return true;
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        Options options = N2S.getOptions();
        // Dictionary lookup is switched off by the options, and returning null lets the caller
        // move on to the next converter.
        if (!options.common) {
            return null;
        }
        Molecule res = find(name);
        if (res != null) {
            // A single atom with valence 0 is treated as a bare element. When element conversion
            // is off for this dictionary, the non-conversion is reported, but the structure is
            // still returned.
            if (!shouldConvertElements(options) && res.getAtomCount() == 1 &&
                res.getAtom(0).getValence() == 0) {
                ElementConverter.reportNonConversion(name);
            }
            // These flags feed the molecule's type property, which N2S.setStateProperties sets
            // later.
            if (type == Type.USER) {
                N2S.getState().custom = true;
            } else {
                N2S.getState().common = true;
            }
            return res;
        }
        // Only reached on a miss. In data-mining mode, a name whose prefix begins some dictionary
        // entry is signalled as a partial match rather than a plain failure.
        if (prefixMode.get()) {
            String prefix = findPrefix(name);
            if (prefix != null) {
                throw new NamePrefixException(prefix);
            }
        }
        return null;
    }

    private boolean shouldConvertElements(Options options) {
        // Off and On force the answer; any other setting allows element conversion only from the
        // user dictionary.
        switch (options.convertElements) {
            case Off:
                return false;
            case On:
                return true;
            default:
                return type == Type.USER;
        }
    }

    private String getStructure(String name) {
        return getDict().get(name);
    }

    private Molecule find(String name) {
        // Standardization is performed when building the dictionary.
        // Standardization of the query must not modify the name.
        String smiles = getStructure(name);
        // The second attempt uses the LanguageRewriter form, which may also record an English name
        // in the current state.
        if (smiles == null) {
            // TODO: maybe we should go to the dictionary with a standardized name, too?
            smiles = getStructure(LanguageRewriter.rewrite(name).trim());
        }
        if (smiles == null) {
            return null;
        }
        try {
            return Util.parseSmilesOrAny(smiles);
        } catch (MolFormatException e) {
            throw new NameImportException.Failure(e);
        }
    }

    public static boolean isTraditionalName(String name) {
        // The query is standardized here because table keys are standardized at load time;
        // containsStandardizedName expects the caller to have done that already.
        return getTraditionalDict().containsStandardizedName(Standardize.get(name));
    }

    public boolean containsStandardizedName(String name) {
        return getStructure(name) != null;
    }

    /**
     * Check whether the name is a prefix of a dictionary entry and return the prefix
     * in case of a match.
     */
    private String findPrefix(String name) {
        // Example: "acetic acid" gives "acetic". "ethanol" has no space and is looked up whole, so
        // it matches only if some entry name starts with "ethanol ".
        String namePrefix = getPrefix(name);
        if (namePrefix == null) {
            // no separate prefix, use the whole name
            namePrefix = name;
        }
        if (prefixDict == null) {
            loadDictionary(true);
        }
        if (prefixDict.get(namePrefix) != null) {
            return namePrefix;
        } else {
            return null;
        }
    }

    /**
     * Loads into a fresh map and publishes it only after the whole source has been read; on
     * IOException the error is printed and the target field keeps its previous value.
     */
    private void loadDictionary(boolean prefix) {
        HashMap<String, String> newDict = new HashMap<String, String>(40000);
        try {
            loadDictionary(newDict, prefix);
            if (prefix) {
                prefixDict = newDict;
            } else {
                _dict = newDict;
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }
    }

    void loadDictionary(HashMap<String, String> targetDict, boolean prefix) throws IOException {
        BufferedReader reader = createReader();
        if (reader == null) {
            return;
        }
        // Lines from ".dat" sources are passed through NamingDataLoader.read before parsing; other
        // files are read as plain text.
        boolean decrypt = path.endsWith(".dat"); // TODO: maybe encrypt user dictionaries, too
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (decrypt) {
                    line = NamingDataLoader.read(line);
                }
                loadDictionaryEntry(targetDict, line, prefix);
            }
        } finally {
            reader.close();
        }
    }

    private BufferedReader createReader() throws IOException {
        BufferedReader reader = null;
        InputStream dictData;
        // Returns null when there is nothing to read: a missing resource, an unsupported encoding,
        // a missing user file or a SecurityException. The caller then publishes an empty table.
        switch (type) {
            case TRADITIONAL:
                dictData = Dictionary.class.getResourceAsStream(path);
                if (dictData == null) {
                    System.err.println("Warning: import dictionary file not found");
                    break;
                }
                try {
                    reader = new BufferedReader(new InputStreamReader(dictData, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                    return null;
                }
                break;
            case USER:
                try {
                    dictData = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    // A missing file at the default dot-file location stays silent; only a path
                    // that differs from the default is warned about.
                    if (!path.equals(USER_PATH)) {
                        logger.warning("Custom dictionary not found: " + path);
                    }
                    return null;
                } catch (SecurityException e) {
                    return null;
                }
                if (dictData != null) {
                    // User files go through IO.readerDetectingBOM instead of the fixed UTF-8
                    // reader used for the bundled resource.
                    reader = new BufferedReader(IO.readerDetectingBOM(dictData));
                }
                break;
        }
        return reader;
    }


    // TODO: move to util
    static String getPrefix(String name) {
        // Splits at the last space, so "a b c" gives "a b"; returns null when the name has no
        // space.
        int space = name.lastIndexOf(' ');
        if (space == -1) {
            return null;
        } else {
            return name.substring(0, space);
        }
    }

    /**
     * Column holding the names. It starts at 1, is changed by a "#SMILES" header line, and stays
     * in effect for later lines and later loads of this instance.
     */
    private int namePropertyIndex = 1;

    static {
        // initialize user dictionary path
        File df = null;
        try {
            // Resolves the default user dictionary file; if the user directory cannot be accessed,
            // USER_PATH ends up null.
            df = DotfileUtil.getDotFile("/custom_names.smi");
        } catch (SecurityException sex) {
            System.err.println("Cannot access user dir");
        }
        if (df != null) {
            USER_PATH = df.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }

    void loadDictionaryEntry(HashMap<String, String> targetDict, String line, boolean prefix) throws IOException {
        // Header example: "#SMILES\tID\tNAME" sets the name column to 2, and a header without NAME
        // resets it to 1. The SMILES always comes from column 0.
        if (line.startsWith("#SMILES")) {
            namePropertyIndex = getNamePropertyIndex(line);
            return;
        }
        String[] fields = TextUtils.split(line, '\t');
        // Lines too short to have the name column are skipped.
        if (fields.length <= namePropertyIndex) {
            return;
        }

        String smiles = fields[0];
        // One column may list several synonyms separated by ';', each mapped to the same SMILES.
        String[] names = TextUtils.split(fields[namePropertyIndex], ';');
        for (int i = names.length; --i >= 0;) {
            loadEntry(names[i], smiles, prefix, targetDict);
        }
    }

    void loadEntry(String name, String smiles, boolean prefix, HashMap<String, String> targetDict) {
        // User dictionary names are standardized on the fly.
        if (type == Type.USER) {
            // User files are standardized here so their keys match standardized queries, as the
            // bundled table's keys already do.
            name = Standardize.get(name);
        }
        if (prefix) {
            // The prefix table keeps only names that contain a space, keyed by the part before the
            // last space.
            name = getPrefix(name);
            if (name == null) {
                return;
            }
        }
        // On a duplicate key the longer SMILES wins: an existing "CCO" stays over a new "C", while
        // an equal-length value from a later line replaces the earlier one.
        String old = targetDict.put(name, smiles);
        if (old != null && old.length() > smiles.length()) {
            // keep longer value
            targetDict.put(name, old);
        }
    }

    private static int getNamePropertyIndex(String line) {
        if (!line.startsWith("#SMILES")) {
            return 1;
        }
        String[] fields = TextUtils.split(line, '\t');
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals("NAME")) {
                return i;
            }
        }
        return 1;
    }

    private static MultiMap<String, String> smilesToNames;
    private static MultiMap<String, String> getSmilesToNames() {
        // Built once from the traditional table only, inverting it so each SMILES lists every name
        // that maps to it. User dictionaries are not included, and reloading a dictionary does not
        // rebuild this map.
        if (smilesToNames == null) {
            smilesToNames = new MultiMap<String, String>();
            // TODO: We should support multiple user dictionaries and build an smiles->name map
            // for each
            Dictionary n2s = Dictionary.getTraditionalDict();
            for (Map.Entry<String, String> e : n2s.getDict().entrySet()) {
                String name = e.getKey();
                String smiles = e.getValue();
                smilesToNames.put(smiles, name);
            }
        }
        return smilesToNames;
    }

    /**
     * An instance method, but it consults the shared traditional reverse map whichever dictionary
     * it is called on.
     */
    public List<String> smilesToNames(String smiles) {
        return getSmilesToNames().get(smiles);
    }


    private final static Logger logger = LoggingUtil.getLogger(Dictionary.class);
}
