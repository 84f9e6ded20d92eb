// Stand-in for the chemistry toolkit's beldetia.formats.MolExporter: writes molecules via CdkBridge or the name export module.
package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

public class MolExporter {
    private static final String NAME_EXPORT = "beldetia.marvin.io.formats.name.nameexport.NameExportModule";
    private final OutputStream out;
    private final String format;
    private final String base;
    private MolExportModule module;

    public MolExporter(OutputStream out, String fmt) throws IOException {
        if (out == null || fmt == null) throw new IOException("Output stream and format are required");
        this.out = out;
        this.format = fmt;
        this.base = baseFormat(fmt);
    }

    /** Writes one record: text formats end with a newline, SDfile records with "$$$$". */
    public boolean write(Molecule m) throws IOException {
        if (base.equals("png")) {
            out.write(CdkBridge.exportBinary(m, format));
            return true;
        }
        String text;
        if (base.equals("name")) {
            try {
                if (module == null) {
                    module = loadNameExport();
                    Object header = module.open(options(format), m.properties());
                    if (header != null) out.write(header.toString().getBytes(StandardCharsets.UTF_8));
                }
                text = asText(module.convert(m));
            } catch (MolExportException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            text = CdkBridge.export(m, format);
        }
        if (!text.endsWith("\n")) text += "\n";
        if (base.equals("sdf") && !text.endsWith("$$$$\n")) text += "$$$$\n";
        out.write(text.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    public void close() throws IOException {
        out.flush();
        out.close();
    }

    /** @param fmt "format[:options]": smiles, cxsmiles, cxsmarts, inchi, mol, sdf, mrv (CdkBridge) or name */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        if (fmt == null) throw new IOException("No export format");
        if (!baseFormat(fmt).equals("name")) return CdkBridge.export(m, fmt);
        MolExportModule module = loadNameExport();
        try {
            module.open(options(fmt), m.properties());
            return asText(module.convert(m));
        } catch (MolExportException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static byte[] exportToBinFormat(Molecule m, String fmt) throws IOException {
        if (fmt == null) throw new IOException("No export format");
        return CdkBridge.exportBinary(m, fmt);
    }

    private static String baseFormat(String fmt) {
        int colon = fmt.indexOf(':');
        return (colon < 0 ? fmt : fmt.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    private static String options(String fmt) {
        int colon = fmt.indexOf(':');
        return colon < 0 ? null : fmt.substring(colon + 1);
    }

    private static String asText(Object o) {
        return o == null ? "" : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
    }

    private static MolExportModule loadNameExport() throws IOException {
        try {
            return (MolExportModule) Class.forName(NAME_EXPORT).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new IOException("Export module not available: " + NAME_EXPORT, e);
        }
    }
}
