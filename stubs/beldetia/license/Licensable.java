// Stand-in for the chemistry toolkit's beldetia.license.Licensable: a component that asks for a licence.
package beldetia.license;

public interface Licensable {
    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
