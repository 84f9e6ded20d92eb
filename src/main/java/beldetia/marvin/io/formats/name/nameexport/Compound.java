package beldetia.marvin.io.formats.name.nameexport;

/** The whole molecule: the names of its components, separated by "; ". */
class Compound {
    private final Part[] parts;

    Compound(Part[] parts) {
        this.parts = parts;
    }

    String getName() throws IUPACNamer.Error {
        StringBuilder sb = new StringBuilder();
        // Each part is rewritten on its own, and an error in any part aborts the whole name. No
        // parts give "".
        for (Part p : parts) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(NamingCentral.rewrite(p.getName()));
        }
        return sb.toString();
    }
}
