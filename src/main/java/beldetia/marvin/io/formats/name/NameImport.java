package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Util;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class NameImport extends MolImportModule implements Licensable {

    private MolInputStream istream;
    private Options options;
    private String licenseEnvironment = "";
    private ArrayList<String> fieldNames = null;

    private void setDefaultOptions() {
        this.options = new Options(null, false, false, 5, true, false);
    }
    private boolean ignoreErrors = false;

    /**
     * If the name importer corrects the name, this property holds the
     * corrected name.
     *
     * @see beldetia.marvin.io.formats.name.NameImport#readMol
     */
    public final static String CORRECTED_NAME = "CorrectedName";
    public final static String APPROXIMATE = "Approximate";
    public final static String AMBIGUOUS = "Ambiguous";
    public final static String TYPE = "type";
    public static final String GENERIC = "generic";
    public static final String SYSTEMATIC = "systematic";
    public static final String COMMON = "common";
    public static final String CUSTOM = "custom";
    public static final String ELEMENT = "element";
    public static final String EXCEPTION = "Exception";

    // documented in MolImport
    
    public void initMolImport(MolInputStream mis) throws IOException {
        istream = mis;
    }
    
    // documented in MolImport
    
    public boolean readMol(Molecule mol) throws IOException {
        // The target is cleared before the end-of-input check, so a false return also leaves mol
        // cleared.
        mol.clearForImport("name");
        String nextLine = istream.readLine();
        if (nextLine == null) {
            return false;
        }
        final String name = readData(nextLine, mol);
        Molecule imported;
        try {
            imported = importName(name);
        } catch (MolFormatException e) {
            // ignoreErrors is sticky. Once the viewer system property is "true", this importer
            // keeps swallowing errors for all later records, even if the property changes.
            ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));
            if (ignoreErrors) {
                // On a swallowed error the record still yields a molecule: an empty structure
                // carrying the name and the exception text, so reading goes on.
                imported = new Molecule();
                imported.setName(name);
                imported.setProperty(EXCEPTION, e.toString());
                N2S.setStateProperties(imported);
            } else {
                throw e;
            }
        }
        mol.setDim(imported.getDim());
        mol.setName(name);
        // CorrectedName is set only when the converter returned a different name than the one
        // read.
        if (!name.equals(imported.getName())) {
            mol.setProperty(CORRECTED_NAME, imported.getName());
        }
        mol.setProperty(APPROXIMATE, Util.getProperty(imported, APPROXIMATE));
        mol.setProperty(AMBIGUOUS, Util.getProperty(imported, AMBIGUOUS));
        mol.setProperty(TYPE, Util.getProperty(imported, TYPE));
        mol.setProperty(EXCEPTION, Util.getProperty(imported, EXCEPTION));
        mol.setProperty("english", Util.getProperty(imported, "english"));

        // The properties are copied before fuse so that the structure from the converter is merged
        // into a molecule that already holds them.
        mol.fuse(imported);
        return true;
    }

    /**
     * Converts one name with the current options and license environment. The first call without
     * setOptions fills in the default options. MolFormatException and LicenseException pass
     * through unchanged. Any other exception is wrapped in a MolFormatException whose message
     * starts with the name.
     */
    public Molecule importName(String name) throws MolFormatException {
        // here perform converting to Molecule
        try {
            if (options == null) {
                setDefaultOptions();
            }
            return N2S.importName(name, options, licenseEnvironment);
        } catch (MolFormatException mfe) {
            throw mfe;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw new MolFormatException(name + " : error in molecule file: " + e);
        }
    }

    /**
     * Attaches the properties, which are stored in addition to the molecule name
     * @param line
     * @param target
     * @return the molecule name
     */
    private String readData(String line, Molecule target) {
        // A line without a tab is the whole name. Otherwise column 0 is the name and column i is
        // stored under fieldNames[i-1], or "field_i" when too few names were given. For example,
        // "aspirin\t180\tx" with field names [MW] gives MW=180 and field_2=x. String.split drops
        // trailing empty columns.
        if (line.indexOf('\t') == -1) {
            return line;
        }
        final String[] data = line.split("\t");
        for (int i = 1; i < data.length; i++) {
            final String fieldName;
            if ((fieldNames == null) || (fieldNames.size() < i)) {
                fieldName = "field_" + i;
            } else {
                fieldName = fieldNames.get(i - 1);
            }
            target.setProperty(fieldName, data[i]);
        }
        return data[0];
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenses) {
        this.licenseEnvironment = licenses;
    }

 	// options are:
	// dataMining

	public void setOptions(String options) {
        // Each call starts again from the default options and clears the field names. The license
        // environment is not reset.
        setDefaultOptions();
        fieldNames = null;
        if (options == null)
            return;
        // Every branch must shorten the string, or this loop never ends. A leading comma left by a
        // branch is removed by the ',' case below.
        while (options.length() > 0) {
            if (options.startsWith("licenseEnvironment=")) {
                // The value runs up to the next comma. For example, "licenseEnvironment=abc,fMW"
                // sets "abc" and then the field name MW.
                int end = options.indexOf(',');
                if (end == -1)
                    end = options.length();
                this.licenseEnvironment = options.substring(options.indexOf('=') + 1, end);
                options = options.substring(end);
                continue;
            }
            int end = options.indexOf(',');
            if (end == -1) {
                end = options.length();
            }
            final String thisOpt = options.substring(0, end);
            if (applyOption(thisOpt, this.options)) {
                options = options.substring(end);
                continue;
            }            
            if (thisOpt.equalsIgnoreCase("dataMining")) {
                options = options.substring(end);
                this.options.dataMining = true;
                continue;
            }
            if (thisOpt.equalsIgnoreCase("ignoreErrors")) {
                options = options.substring(end);
                ignoreErrors = true;
                continue;
            }
            // "ambiguous" alone sets 10, "ambiguous=0" sets 0, and any other suffix throws.
            if (options.startsWith("ambiguous")) {
                String opt = options.substring("ambiguous".length(), end);
                options = options.substring(end);
                if (opt.equals("")) {
                    this.options.setAmbiguous(10);
                    continue;
                }
                if (opt.equals("=0")) {
                    this.options.setAmbiguous(0);
                    continue;
                }
                throw new RuntimeException("Unsupported option: " + opt);
            }
            if (options.startsWith("nextgen")) {
                // accepted and ignored
                options = options.substring(end);
            } else {
                final char c = options.charAt(0);
                if (c == ',') {
                    options = options.substring(1);
                } else if (c == 'f') {
                    final String fieldName = options.substring(1, end);
                    if (fieldNames == null) {
                        fieldNames = new ArrayList<String>();
                    }
                    fieldNames.add(fieldName);
                    options = options.substring(end);
                } else {
                    // When the rest of the string contains "license", it is emptied first, so the
                    // exception message does not show it.
                    if (options.indexOf("license") != -1) {
                        options = "";
                    }
                    throw new IllegalArgumentException("Unknow name import option: " + options);
                }
            }
        }        
    }

    /**
     * A leading "-" sets the flag to false and "+" or no prefix sets it to true. "candidate" and
     * "exemplified" always set true, whatever the sign. It returns false for an unknown option so
     * that the caller can try its own options.
     */
    public static boolean applyOption(String option, Options options) {
        boolean value = true;
        if (option.startsWith("-")) {
            value = false;
            option = option.substring(1);
        } else if (option.startsWith("+")) {
            option = option.substring(1);
        }
        if (option.equals("systematic")) {
            options.systematic = value;
        } else if (option.equals("common")) {
            options.common = value;
        } else if (option.equals("candidate")) {
            options.candidate = true;
        } else if (option.equals("elements")) {
            options.convertElements = Options.OnOffDefault.create(value);
        } else if (option.equals("ions")) {
            options.convertIons = value;
        } else if (option.equals("groups")) {
            options.convertGroups = value;
        } else if (option.equals("cas")) {            
            options.casNumbers = value;
        } else if (option.equals("casNames")) {
            options.casNames = value;
        } else if (option.equals("rgroups")) {
            options.useRGroupAttachments = value;
        } else if (option.equals("expectGroup")) {
            options.expectGroup = value;
        } else if (option.equals("ocr")) {
            options.ocrCorrection = value;
        } else if (option.equals("valencecheck")) {
            options.valenceCheck = value;
        } else if (option.equals("exemplified")) {
            options.exemplified = true;
            // "exemplified" also turns group conversion off. A later "groups" in the same option
            // string can turn it back on.
            options.convertGroups = false;
        } else if (option.equals("_english")) {
            options.displayEnglish = value;
        } else if (option.startsWith("dict=")) {
            options.userDictPath = option.substring(option.indexOf('=') + 1);
        } else if (option.startsWith("webservice=")) {
            options.webservice = option.substring(option.indexOf('=') + 1);
        } else {
            return false;
        }
        return true;
    }
}
