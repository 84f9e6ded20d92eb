// Stand-in for the chemistry toolkit's beldetia.license.LicenseException: unchecked "feature not licensed" error.
package beldetia.license;

public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
