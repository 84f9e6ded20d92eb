// Stand-in for the chemistry toolkit's beldetia.license.Base64: standard Base64 encoding.
package beldetia.license;

public final class Base64 {
    private Base64() {}

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
