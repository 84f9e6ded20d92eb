// Stand-in for the chemistry toolkit's beldetia.license.LicenseHandler: refuses every feature, always.
package beldetia.license;

/**
 * No feature is licensed here: isLicensed is always false and checkLicense always throws
 * LicenseException. Nothing (key, file, property, variable, environment argument) changes that.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {}

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public void checkLicense(String feature) {
        throw new LicenseException("No valid license for " + feature);
    }

    public void checkLicense(String feature, String env) {
        checkLicense(feature);
    }

    public boolean isLicensed(String feature) {
        return false;
    }

    public boolean isLicensed(String feature, String env) {
        return false;
    }
}
