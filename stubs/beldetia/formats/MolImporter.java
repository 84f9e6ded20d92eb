// Stand-in for the chemistry toolkit's beldetia.formats.MolImporter: reads molecules via CdkReader or import modules.
package beldetia.formats;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CdkReader;
import beldetia.struc.Molecule;

public class MolImporter {
    private final String format;
    private MolInputStream lines;
    private BufferedReader records;
    private MolImportModule module;

    public MolImporter(InputStream in, String fmt) throws IOException {
        this(in, fmt, null);
    }

    /** Reads the file; the import module's stream reports its path. */
    public MolImporter(File file, String fmt) throws IOException {
        this(new MolInputStream(file), fmt, null);
    }

    /** @param fmt "format[:options]", null to guess; @param encoding charset name, null for UTF-8 */
    public MolImporter(InputStream in, String fmt, String encoding) throws IOException {
        String opts = null;
        if (fmt == null) {
            byte[] data = in.readAllBytes();
            fmt = CdkReader.guessFormat(decodeText(data, encoding));
            in = new ByteArrayInputStream(data);
        } else {
            int colon = fmt.indexOf(':');
            if (colon >= 0) {
                opts = fmt.substring(colon + 1);
                fmt = fmt.substring(0, colon);
            }
        }
        format = fmt.toLowerCase(Locale.ROOT);
        switch (format) {
            case "smiles":
            case "cxsmiles":
            case "inchi":
                lines = new MolInputStream(in, format, encoding);
                break;
            case "mol":
            case "sdf":
                records = new BufferedReader(new InputStreamReader(in, charset(encoding)));
                break;
            case "name":
                module = loadModule("beldetia.marvin.io.formats.name.NameImport", in, format, opts, encoding);
                break;
            case "d2s":
                module = loadModule("beldetia.marvin.io.formats.d2s.D2SRecordReader", in, format, opts, encoding);
                break;
            default:
                throw new MolFormatException("Import format not supported: " + fmt);
        }
    }

    /** @return the next molecule, null at the end of the input */
    public Molecule read() throws IOException {
        if (lines != null) {
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("AuxInfo=")) return CdkReader.read(line, format);
            }
            return null;
        }
        if (records != null) return CdkReader.nextSdfRecord(records);
        Molecule m = module.createMol();
        if (!module.readMol(m)) return null;
        return m;
    }

    /** @return the format read (after guessing), without options */
    public String getFormat() {
        return format;
    }

    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        if (s == null) throw new MolFormatException("No input");
        String base = fmt == null ? CdkReader.guessFormat(s) : fmt;
        switch (base.replaceFirst(":.*", "").toLowerCase(Locale.ROOT)) {
            case "smiles":
            case "cxsmiles":
            case "inchi":
            case "mol":
            case "sdf":
                try {
                    return CdkReader.read(s, base);
                } catch (MolFormatException e) {
                    throw e;
                } catch (IOException e) {
                    throw new MolFormatException(e.getMessage(), e);
                }
            default:
                try {
                    return importMol(s.getBytes(StandardCharsets.UTF_8), base, "UTF-8");
                } catch (MolFormatException e) {
                    throw e;
                } catch (IOException e) {
                    throw new MolFormatException(e.getMessage(), e);
                }
        }
    }

    public static Molecule importMol(byte[] b) throws IOException {
        return importMol(b, null, null);
    }

    /** @return the first molecule of the data; MolFormatException if there is none */
    public static Molecule importMol(byte[] b, String fmt, String enc) throws IOException {
        Molecule m = new MolImporter(new ByteArrayInputStream(b), fmt, enc).read();
        if (m == null) throw new MolFormatException("No molecule in the input");
        return m;
    }

    private static Charset charset(String encoding) throws IOException {
        if (encoding == null || encoding.isEmpty()) return StandardCharsets.UTF_8;
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /** Decodes data whose format is to be guessed; binary data (control bytes, invalid UTF-8) is refused. */
    private static String decodeText(byte[] data, String encoding) throws IOException {
        for (byte x : data) {
            if (x >= 0 && x < 0x20 && x != '\t' && x != '\n' && x != '\r' && x != '\f') {
                throw new MolFormatException("Unrecognized binary data");
            }
        }
        try {
            return charset(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw new MolFormatException("Unrecognized binary data", e);
        }
    }

    private static MolImportModule loadModule(String className, InputStream in, String fmt, String opts, String encoding)
            throws IOException {
        MolImportModule m;
        try {
            m = (MolImportModule) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new MolFormatException("Import module not available: " + className, e);
        }
        m.setOptions(opts);
        m.initMolImport(new MolInputStream(in, fmt, encoding));
        return m;
    }
}
