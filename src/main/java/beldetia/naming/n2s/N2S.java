/*
 * Converts a name to a Molecule, one job at a time per thread. importName checks the license,
 * installs a fresh per-thread State built from the options, and switches the converters' prefix
 * mode. It then imports directly or through up to three OCR-correction passes. Each ';'-separated
 * component is standardized and offered to the converters in turn until one returns a structure,
 * with failures ranked so the most useful error is thrown. Converters record the kind of name they
 * matched in the State; these flags are copied into molecule properties, and a final filter may
 * reject the result according to the options.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main class of the Name-2-Structure module.
 */
public class N2S {
    /**
     * Causes modifications to the output wrt. the English implementation
     * to fix spelling errors.
     */
    public static final boolean fixSpelling = true;

    /**
     * Stores various state about the current import job.
     */
    public static class State {
        public State(Options options) {
            this.options = options;
        }

        /**
         * Messages accumulate: "a" then "b" gives "a; b", which is later stored as the Approximate
         * property.
         */
        public void warnApproximation(String message) {
            if (approximation == null) {
                approximation = message;
            } else {
                approximation = approximation + "; " + message;
            }
        }

        public boolean rel = false;

        // Matches count only when we're trying to fix an error; but the fix fails
        // because it matches.
        public boolean structureMatches;
        public final Options options;
        public boolean optimizingPrefixes;
        String approximation = null;
        String englishName = null;
        public boolean ambiguous;
        public boolean generic;
        public boolean systematic;
        public boolean common;
        public boolean custom;
    }

    /**
     * One State per thread. importName replaces it for each job, and it stays on the thread
     * afterwards, so getState after a job still sees that job's flags.
     */
    private final static ThreadLocal<State> state = new ThreadLocal<State>();

    /**
     * Outside importName this lazily installs a State with default Options, so converters called
     * directly still find options.
     */
    public final static State getState() {
        State res = state.get();
        if (res != null) {
            return res;
        }
        res = new State(new Options());
        state.set(res);
        return res;
    }

    public final static Options getOptions() {
        return getState().options;
    }

    // MAIN FUNCTIONS

    public static Molecule importName(String name, Options options, String licenseEnvironment)
            throws NameFormatException, LicenseException {
        // The license is checked before any state is touched, and a LicenseException is rethrown
        // unwrapped below.
        checkLicense(licenseEnvironment);

        try {
            N2S.state.set(new State(options));
            // Prefix mode is set on the registered converter objects, each keeping it per thread.
            getState().optimizingPrefixes = N2S.setDataMiningMode(options.dataMining);
            name = Standardize.decodeHTML(name);

            Molecule res;
            if (!getOptions().ocrCorrection) {
                res = importName(name);
            } else {
                res = importWithOcrCorrection(name);
            }
            // filter returns true to reject. A rejected result becomes a NamePrefixException in
            // data-mining mode and null otherwise.
            if (!filter(res, options)) {
                return res;
            }
            if (getOptions().dataMining) {
                throw new NamePrefixException(name);
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            if (e instanceof LicenseException) {
                throw e;
            }
            // Any other runtime failure inside a converter surfaces as a NameFormatException
            // carrying the cause.
            throw new NameFormatException(e);
        }
    }

    /**
     * Returns true when the structure must be dropped. Example with exemplified set: a systematic
     * "2-methylpropan-1-ol" has 19 characters and is rejected, and non-systematic results are
     * always rejected in that mode.
     */
    private static boolean filter(Molecule m, Options options) {
        if (!options.convertGroups) {
            if (m.getAtom(m.getAtomCount() - 1).getAtno() == 138) {
                // no group conversion
                return true;
            }
            if (getState().systematic) {
                // HEURISTIC - filtering pseudo systematic names
                String name = getEnglishName(m);
                // Names ending like substituent forms, such as "ethyl" or "methoxy", are treated
                // as pseudo systematic and dropped.
                if (name.endsWith("o") || name.endsWith("yl") || name.endsWith("oxy")) {
                    return true;
                }
                if (hasRadical(m)) {
                    return true;
                }
            }
        }
        if (options.exemplified) {
            if (!getState().systematic) {
                return true;
            }
            String name = getEnglishName(m);
            if (name.length() < 20) {
                return true;
            }
        }
        return false;
    }

    private static String getEnglishName(Molecule m) {
        // Prefers the English form recorded by LanguageRewriter, falling back to the name that
        // importName set on the molecule.
        String name = getState().englishName;
        if (name == null) {
            name = m.getName();
        }
        return name;
    }

    private static boolean hasRadical(Molecule structure) {
        for (MolAtom a : structure.getAtomArray()) {
            if (a.getRadical() != 0) {
                return true;
            }
        }
        return false;
    }

    private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
        // Stage 1 always applies. Stage 2 is tried only after a failure and only when it changes
        // the name. Stage 3 works on the latest name, including a stage 2 result whose import
        // failed.
        name = OcrCorrector.correctOCRerrors(name);
        try {
            return importName(name);
        } catch (NameFormatException e) {
            NameFormatException error = e;
            String corrected = OcrCorrector.correctOCRerrorsStage2(name);
            if (!corrected.equals(name)) {
                name = corrected;
                try {
                    return importName(name);
                } catch (NameFormatException e1) {
                    error = e1;
                }
            }
            String corrected1 = OcrCorrector.correctOCRerrorsStage3(name);
            if (!corrected1.equals(name)) {
                // A stage 3 failure propagates directly; when no later stage changes the name, the
                // most recent error is thrown.
                return importName(corrected1);
            }
            throw error;
        }
    }

    /**
     * Imports a full name. Multiple components are assumed to be separated
     * by the ";" character.
     */
    private static Molecule importName(String name) throws NameFormatException {
        String[] names = TextUtils.split(name, ';');
        Molecule mol = importNames(names);
        // The full input, including all components, becomes the molecule name; state properties
        // are copied only after every component has succeeded.
        mol.setName(name);
        setStateProperties(mol);
        return mol;
    }

    public static void setStateProperties(Molecule m) {
        // Reads the thread's State directly rather than through getState, so it does not create
        // one.
        State st = state.get();
        String approx = st.approximation;
        if (approx != null) {
            m.setProperty("Approximate", approx);
        }
        if (st.ambiguous) {
            m.setProperty("Ambiguous", "ambiguous");
        }
        // Only one type is set, checked in the order generic, systematic, common, custom, even
        // when several flags are true.
        if (st.generic) {
            m.setProperty("type", "generic");
        } else if (st.systematic) {
            m.setProperty("type", "systematic");
        } else if (st.common) {
            m.setProperty("type", "common");
        } else if (st.custom) {
            m.setProperty("type", "custom");
        }
        if (st.options.displayEnglish && st.englishName != null) {
            m.setProperty("english", st.englishName);
        }
        m.setProperty("ValenceCheck", null);
    }

    private static Molecule importNames(String[] names) throws NameFormatException {
        // A single component is passed on untrimmed. With several, e.g. "a; ;b", each is trimmed,
        // the blank one is skipped, and the rest are fused into one molecule.
        if (names.length == 1) {
            return importSingleName(names[0]);
        }
        Molecule mol = Util.newMolecule();
        for (int i = 0; i < names.length; i++) {
            String singleName = names[i].trim();
            if (!singleName.equals("")) {
                // skip empty components
                mol.fuse(importSingleName(singleName));
            }
        }
        return mol;
    }


    /**
     * These shared instances are kept in fields so importSingleName can recognize the systematic
     * converter by identity.
     */
    private static NameConverter systematicNameConverter = new SystematicConverter();
    private static IonConverter ionConverter = new IonConverter();
    private static ElementConverter elementConverter = new ElementConverter();

    static {
        // user dictionary has higher priority than everything
        // e.g. one could define Ethanol to be 3D
        NameConverters.add(new UserDictionary(), -100);
        // Priorities descend from -100 on the line above to -500 in listing order; per the earlier
        // comment, the user dictionary at -100 ranks highest.
        NameConverters.add(new CASNumberConverter(), -150);
        NameConverters.add(elementConverter, -160);
        NameConverters.add(Dictionary.getTraditionalDict(), -200);
        NameConverters.add(systematicNameConverter, -300);
        NameConverters.add(ionConverter, -400);
        NameConverters.add(new PeptideConverter(), -500);

        WebserviceNameConverter.init();
    }

    /**
     * Name converter that redirects to the user dictionary resolved from the current {@link Options}.
     */
    private static class UserDictionary implements NameConverter {
        /**
         * Resolved on every call from the current thread's options, so a job with its own
         * userDictPath gets its own dictionary, replacing the shared cached instance.
         */
        private Dictionary getDictionary() {
            return Dictionary.getUserDict(N2S.getOptions().userDictPath);
        }

        @Override
        public Molecule convert(String name) throws NameFormatException {
            return getDictionary().convert(name);
        }

        @Override
        public boolean setPrefixMode(boolean prefixMode) {
            return getDictionary().setPrefixMode(prefixMode);
        }
    }

    static Molecule importSingleName(String name) throws NameFormatException {
        Options options = N2S.getOptions();
        name = Standardize.get(name, false, !options.dataMining);

        NameFormatException mostInformativeFailure = null;
        List<NameConverter> converters;
        // options.candidate restricts the search to the candidate converter. systematic TRUE
        // restricts it to systematic names, FALSE skips them in the loop below, and null allows
        // all converters.
        if (options.candidate) {
            converters = Arrays.asList((NameConverter)CandidateConverter.instance);
        } else if (options.systematic == Boolean.TRUE) {
            converters = Arrays.asList(systematicNameConverter);
        } else {
            converters = new ArrayList<NameConverter>(Bridge.getNameConverters());
            if (options.webservice != null) {
                // The webservice converter is appended last, so it is consulted only after every
                // registered converter has declined or failed.
                converters.add(new WebserviceNameConverter(options.webservice));
            }
        }
        for (NameConverter converter : converters) {
            if (options.systematic == Boolean.FALSE && converter == systematicNameConverter) {
                // systematic names are disabled
                continue;
            }
            try {
                Molecule res = converter.convert(name);
                // null means the converter does not recognize the name, so the next one is tried.
                if (res == null) {
                    continue;
                }
                return res;
            } catch (NameFormatException e) {
                // FilteredCase stops the search at once instead of letting later converters try.
                if (e instanceof NameFormatException.FilteredCase) {
                    throw e;
                }
                mostInformativeFailure = mostInformativeFailure(mostInformativeFailure, e);
            }
        }
        if (mostInformativeFailure != null) {
            throw mostInformativeFailure;
        }
        // Reached only when every converter returned null.
        throw new NameFormatException("Name could not be converted to structure: " + name);
    }

    // tries to return the most desired error reason
    // TODO: remove after implementing all parsers in n2s
    private static NameFormatException mostInformativeFailure(NameFormatException current, NameFormatException challenger) {
        if (current == null) {
            return challenger;
        }
        // A prefix failure beats any other failure. Between two prefix failures the longer parsed
        // prefix wins, e.g. "acetic" over "acet", and a tie keeps the earlier one.
        if (challenger instanceof NamePrefixException) {
            if (!(current instanceof NamePrefixException)) {
                return challenger;
            }
            NamePrefixException p1 = (NamePrefixException)current;
            NamePrefixException p2 = (NamePrefixException)challenger;
            if (p2.getParsed().length() > p1.getParsed().length()) {
                return p2;
            }
            return p1;
        }
        return current;
    }

    public static void reloadUserDefineDictionary() {
        // Targets the default-path user dictionary; if the cache holds another path, a new
        // instance for the default path replaces it.
        Dictionary.getUserDict().reloadDict();
    }

    static void checkLicense(String licenseEnvironment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
    }

    private static boolean setDataMiningMode(boolean dataMining) {
        boolean allOK = true;
        for (NameConverter conv : Bridge.getNameConverters()) {
            // &= keeps calling every converter even after one returns false, and the result is
            // true only if all of them accepted.
            allOK &= conv.setPrefixMode(dataMining);
        }
        return allOK;
    }

    public static void main(String[] args) throws NameFormatException, LicenseException {
        // Uses the first argument or a fixed default name, with default Options and an empty
        // license environment, and prints the result.
        String name = args.length > 0 ? args[0] : "DNS";
        System.out.println(importName(name, new Options(), ""));
    }
}
