// Stand-in support class: imports SMILES/CXSMILES (own "|...|" layer reader), InChI and MOL/SDF through CDK into the graph.
package beldetia.struc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.formats.MolFormatException;
import io.github.dan2097.jnainchi.InchiStatus;

public final class CdkReader {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CdkReader() {
    }

    /**
     * Reads one molecule. Formats: "smiles" and "cxsmiles" (same handling), "inchi", "mol" and "sdf" (first record);
     * options after ':' are ignored; null = guess.
     */
    public static Molecule read(String text, String format) throws IOException {
        if (text == null) throw new MolFormatException("No input");
        String fmt = format == null ? guessFormat(text) : format.toLowerCase(Locale.ROOT);
        int colon = fmt.indexOf(':');
        if (colon >= 0) fmt = fmt.substring(0, colon);
        switch (fmt) {
            case "smiles":
            case "cxsmiles":
                return readSmiles(text.trim());
            case "inchi":
                return readInchi(text.trim());
            case "mol":
            case "sdf":
                Molecule m = nextSdfRecord(new BufferedReader(new StringReader(text)));
                if (m == null) throw new MolFormatException("No molecule in MDL input");
                return m;
            default:
                throw new MolFormatException("Unsupported import format: " + format);
        }
    }

    /** @return "inchi", "sdf" (molfile or SDfile), "mrv" (XML, not readable here), "cxsmiles" or "smiles" */
    public static String guessFormat(String text) {
        String t = text.trim();
        if (t.startsWith("\uFEFF")) t = t.substring(1);
        if (t.startsWith("InChI=")) return "inchi";
        if (t.startsWith("<")) return "mrv";
        if (t.contains("M  END") || t.contains("$$$$") || t.contains("V2000") || t.contains("V3000")) return "sdf";
        return t.indexOf('|') >= 0 ? "cxsmiles" : "smiles";
    }

    // ---------------------------------------------------------------- SMILES and the CX layer

    private static Molecule readSmiles(String s) throws MolFormatException {
        int bar = s.indexOf('|');
        String smi = bar < 0 ? s : s.substring(0, bar).trim();
        String layer = null;
        String title = null;
        if (bar >= 0) {
            int end = layerEnd(s, bar + 1);
            if (end < 0) throw new MolFormatException("Unterminated CXSMILES layer: " + s);
            layer = s.substring(bar + 1, end);
            title = s.substring(end + 1).trim();
        }
        if (smi.isEmpty()) throw new MolFormatException("Empty SMILES");
        IAtomContainer ac;
        try {
            SmilesParser sp = new SmilesParser(BUILDER);
            sp.kekulise(false);
            ac = sp.parseSmiles(smi);
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Invalid SMILES: " + smi + ": " + e.getMessage(), e);
        }
        Molecule m = build(ac, layer);
        if (layer == null) title = ac.getTitle();
        if (title != null && !title.trim().isEmpty()) m.setName(title.trim());
        return m;
    }

    /** @return the index of the '|' closing the layer that starts at {@code i}, -1 if none */
    private static int layerEnd(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '|') return i;
            int close = c == '$' ? s.indexOf('$', i + 1) : c == '(' ? s.indexOf(')', i + 1) : c == '{' ? s.indexOf('}', i + 1) : i;
            if (close < 0) return -1;
            i = close + 1;
        }
        return -1;
    }

    /** Splits the layer into sections at top-level commas; a comma followed by a digit continues an index list. */
    private static List<String> sections(String layer) {
        List<String> res = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        while (i < layer.length()) {
            char c = layer.charAt(i);
            if (c == '$' || c == '(' || c == '{') {
                int close = layer.indexOf(c == '$' ? '$' : c == '(' ? ')' : '}', i + 1);
                if (close < 0) close = layer.length() - 1;
                cur.append(layer, i, close + 1);
                i = close + 1;
                continue;
            }
            if (c == ',' && !(i + 1 < layer.length() && Character.isDigit(layer.charAt(i + 1)))) {
                res.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
            i++;
        }
        if (cur.length() > 0) res.add(cur.toString());
        return res;
    }

    /** Applies atom labels, radicals, enhanced stereo groups and atom properties of the layer; ignores the rest. */
    private static void applyCxLayer(Molecule m, String layer) throws MolFormatException {
        try {
            for (String sec : sections(layer)) {
                if (sec.length() >= 2 && sec.startsWith("$") && sec.endsWith("$") && !sec.startsWith("$_AV:")) {
                    String[] labels = sec.substring(1, sec.length() - 1).split(";", -1);
                    for (int i = 0; i < labels.length && i < m.getAtomCount(); i++) {
                        m.getAtom(i).setAliasstr(labels[i].isEmpty() ? null : labels[i]);
                    }
                } else if (sec.startsWith("^")) {
                    int colon = sec.indexOf(':');
                    int code = radicalCode(Integer.parseInt(sec.substring(1, colon)));
                    for (int i : indices(m, sec.substring(colon + 1))) m.getAtom(i).setRadical(code);
                } else if (sec.startsWith("&") || sec.matches("o\\d+:.*") || sec.startsWith("a:")) {
                    int colon = sec.indexOf(':');
                    int type = sec.charAt(0) == '&' ? 3 : sec.charAt(0) == 'o' ? 2 : 1;
                    int number = type == 1 ? 0 : Integer.parseInt(sec.substring(1, colon));
                    for (int i : indices(m, sec.substring(colon + 1))) {
                        m.getAtom(i).setStereoGroupType(type);
                        m.getAtom(i).setStereoGroupNumber(number);
                    }
                } else if (sec.startsWith("atomProp:")) {
                    for (String entry : sec.substring(9).split(":")) {
                        String[] p = entry.split("\\.", 3);
                        if (p.length == 3) m.getAtom(index(m, p[0])).putProperty(p[1], p[2]);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid CXSMILES layer: |" + layer + "|", e);
        }
    }

    /** CXSMILES radical ^n to the toolkit radical code: ^1 1, ^2 2, ^3 6, ^4 2, ^5..^7 3. */
    private static int radicalCode(int n) {
        switch (n) {
            case 1: return 1;
            case 2: case 4: return 2;
            case 3: return 6;
            case 5: case 6: case 7: return 3;
            default: throw new IllegalArgumentException("radical ^" + n);
        }
    }

    private static int[] indices(Molecule m, String list) {
        String[] p = list.split(",");
        int[] res = new int[p.length];
        for (int k = 0; k < p.length; k++) res[k] = index(m, p[k]);
        return res;
    }

    private static int index(Molecule m, String s) {
        int i = Integer.parseInt(s.trim());
        if (i < 0 || i >= m.getAtomCount()) throw new IndexOutOfBoundsException("atom index " + i);
        return i;
    }

    // ---------------------------------------------------------------- InChI

    private static Molecule readInchi(String s) throws MolFormatException {
        String[] lines = s.split("\\R", 2);
        String inchi = lines[0].trim();
        if (!inchi.startsWith("InChI=") || inchi.matches(".*\\s.*") || lines.length > 1 && !lines[1].trim().startsWith("AuxInfo=")) {
            throw new MolFormatException("Not an InChI: " + s);
        }
        try {
            InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, BUILDER);
            if (its.getStatus() == InchiStatus.ERROR) {
                String msg = its.getMessage();
                throw new MolFormatException("Invalid InChI: " + inchi + (msg == null || msg.isEmpty() ? "" : ": " + msg));
            }
            return build(AtomContainerManipulator.suppressHydrogens(its.getAtomContainer()), null);
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Invalid InChI: " + inchi + ": " + e.getMessage(), e);
        } catch (LinkageError e) {
            throw new MolFormatException("InChI library not available: " + e, e);
        }
    }

    // ---------------------------------------------------------------- MOL / SDF

    /**
     * Reads the next SDfile record (up to a "$$$$" line or the end): molfile title as name, data fields as
     * molecule properties. @return null at the end of the input
     */
    public static Molecule nextSdfRecord(BufferedReader in) throws IOException {
        while (true) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null && !line.startsWith("$$$$")) lines.add(line);
            boolean blank = true;
            for (String l : lines) blank &= l.trim().isEmpty();
            if (!blank) return readMolRecord(lines);
            if (line == null) return null;
        }
    }

    private static Molecule readMolRecord(List<String> lines) throws MolFormatException {
        int counts = -1;
        for (int i = 0; i < lines.size() && i < 12 && counts < 0; i++) {
            if (lines.get(i).contains("V2000") || lines.get(i).contains("V3000")) counts = i;
        }
        int start = counts >= 3 ? counts - 3 : 0;
        int end = start;
        while (end < lines.size() && !lines.get(end).startsWith("M  END")) end++;
        if (end == lines.size()) throw new MolFormatException("Molfile without \"M  END\"");
        StringBuilder ctab = new StringBuilder();
        for (int i = start; i <= end; i++) ctab.append(lines.get(i)).append('\n');
        boolean v3000 = counts >= 0 && lines.get(counts).contains("V3000");
        IAtomContainer ac;
        try (ISimpleChemObjectReader r = v3000 ? new MDLV3000Reader(new StringReader(ctab.toString()))
                : new MDLV2000Reader(new StringReader(ctab.toString()))) {
            ac = r.read(BUILDER.newAtomContainer());
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Invalid molfile: " + e.getMessage(), e);
        }
        if (ac == null) throw new MolFormatException("Invalid molfile");
        Molecule m = build(ac, null);
        String title = lines.get(start).trim();
        if (!title.isEmpty()) m.setName(title);
        if (counts >= 0 && !v3000 && lines.get(counts).length() >= 15 && lines.get(counts).substring(12, 15).trim().equals("1")) {
            m.setAbsStereo(true);
        }
        readDataFields(m, lines.subList(end + 1, lines.size()));
        return m;
    }

    /** Data items: a "> ... <KEY> ..." header line, then value lines up to a blank line. */
    private static void readDataFields(Molecule m, List<String> lines) {
        int i = 0;
        while (i < lines.size()) {
            String h = lines.get(i++);
            int lt = h.indexOf('<');
            int gt = lt < 0 ? -1 : h.indexOf('>', lt + 1);
            if (!h.startsWith(">") || gt < 0) continue;
            StringBuilder value = new StringBuilder();
            while (i < lines.size() && !lines.get(i).trim().isEmpty()) {
                if (value.length() > 0) value.append('\n');
                value.append(lines.get(i++));
            }
            m.setProperty(h.substring(lt + 1, gt), value.toString());
        }
    }

    // ---------------------------------------------------------------- CDK container -> Molecule

    /** Builds the molecule in CDK atom and bond order; {@code cxLayer} (may be null) is applied before hydrogens. */
    private static Molecule build(IAtomContainer ac, String cxLayer) throws MolFormatException {
        Molecule m = new Molecule();
        int n = ac.getAtomCount();
        MolAtom[] atoms = new MolAtom[n];
        boolean coords2d = n > 0, coords3d = n > 0, nonZero = false;
        for (int i = 0; i < n; i++) {
            IAtom a = ac.getAtom(i);
            MolAtom ma = new MolAtom(atomNumber(a));
            Integer q = a.getFormalCharge();
            if (q != null && q != 0) ma.setCharge(q);
            if (a.getPoint2d() != null) {
                ma.x = a.getPoint2d().x;
                ma.y = a.getPoint2d().y;
                coords3d = false;
            } else if (a.getPoint3d() != null) {
                ma.x = a.getPoint3d().x;
                ma.y = a.getPoint3d().y;
                coords2d = false;
            } else {
                coords2d = coords3d = false;
            }
            nonZero |= ma.x != 0 || ma.y != 0;
            int electrons = ac.getConnectedSingleElectronsCount(a);
            if (electrons > 0) ma.setRadical(electrons == 1 ? 1 : electrons == 2 ? 2 : 3);
            m.add(ma);
            atoms[i] = ma;
        }
        MolBond[] bonds = new MolBond[ac.getBondCount()];
        Cycles.markRingAtomsAndBonds(ac);
        for (int i = 0; i < bonds.length; i++) {
            IBond b = ac.getBond(i);
            int i1 = ac.indexOf(b.getBegin()), i2 = ac.indexOf(b.getEnd());
            int flags = b.isAromatic() && b.isInRing() ? MolBond.AROMATIC : bondOrder(b.getOrder());
            IBond.Stereo st = b.getStereo();
            if (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED || st == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                int t = i1;
                i1 = i2;
                i2 = t;
            }
            if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) flags |= MolBond.WEDGE_UP;
            else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) flags |= MolBond.WEDGE_DOWN;
            else if (st == IBond.Stereo.UP_OR_DOWN || st == IBond.Stereo.UP_OR_DOWN_INVERTED) flags |= MolBond.WEDGE_UP | MolBond.WEDGE_DOWN;
            else if (st == IBond.Stereo.E_OR_Z) flags |= MolBond.CIS | MolBond.TRANS;
            bonds[i] = new MolBond(atoms[i1], atoms[i2], flags);
            m.add(bonds[i]);
        }
        if (cxLayer != null) applyCxLayer(m, cxLayer);
        for (int i = 0; i < n; i++) {
            Integer h = ac.getAtom(i).getImplicitHydrogenCount();
            // CDK fills a radical atom of the CX layer (e.g. "O |^3:0|") as if it had no radical: keep ours then
            boolean cxRadical = atoms[i].getRadical() != 0 && ac.getConnectedSingleElectronsCount(ac.getAtom(i)) == 0;
            if (h != null && h != atoms[i].getImplicitHcount() && !(cxRadical && h > atoms[i].getImplicitHcount())) {
                atoms[i].setImplicitHcount(h);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                setTetrahedral(ac, atoms, (ITetrahedralChirality) se);
            } else if (se instanceof IDoubleBondStereochemistry) {
                setCisTrans(ac, atoms, bonds, (IDoubleBondStereochemistry) se);
            }
        }
        m.setDim(coords2d && nonZero ? 2 : coords3d && nonZero ? 3 : 0);
        return m;
    }

    private static int atomNumber(IAtom a) {
        if (a instanceof IPseudoAtom) {
            String label = ((IPseudoAtom) a).getLabel();
            return label != null && label.startsWith("R") ? PeriodicSystem.RGROUP : PeriodicSystem.ANY;
        }
        Integer z = a.getAtomicNumber();
        if (z == null || z <= 0) z = a.getSymbol() == null ? 0 : PeriodicSystem.findAtomicNumber(a.getSymbol());
        return z > 0 ? z : PeriodicSystem.ANY;
    }

    private static int bondOrder(IBond.Order o) {
        if (o == IBond.Order.DOUBLE) return MolBond.DOUBLE;
        if (o == IBond.Order.TRIPLE) return MolBond.TRIPLE;
        return MolBond.SINGLE;
    }

    private static void setTetrahedral(IAtomContainer ac, MolAtom[] atoms, ITetrahedralChirality tc) {
        int focus = ac.indexOf(tc.getChiralAtom());
        IAtom[] ligands = tc.getLigands();
        if (focus < 0 || ligands == null) return;
        MolAtom[] res = new MolAtom[ligands.length];
        for (int k = 0; k < ligands.length; k++) {
            int i = ac.indexOf(ligands[k]);
            if (i < 0) return;
            res[k] = atoms[i];
        }
        atoms[focus].stereoLigands = res;
        atoms[focus].stereoWinding = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE ? 1 : 2;
    }

    /** CIS/TRANS relate the first other ligand (bond-list order) of atom1 to that of atom2. */
    private static void setCisTrans(IAtomContainer ac, MolAtom[] atoms, MolBond[] bonds, IDoubleBondStereochemistry ds) {
        int bi = ac.indexOf(ds.getStereoBond());
        IBond[] adj = ds.getBonds();
        if (bi < 0 || adj == null || adj.length != 2) return;
        MolBond db = bonds[bi];
        IBond sb = ac.getBond(bi);
        int s1 = ac.indexOf(sb.getBegin()), s2 = ac.indexOf(sb.getEnd());
        Map<MolAtom, MolAtom> cdkLigand = new HashMap<>();
        for (IBond b : adj) {
            int p = ac.indexOf(b.getBegin()), q = ac.indexOf(b.getEnd());
            if (p == s1 || p == s2) cdkLigand.put(atoms[p], q < 0 ? null : atoms[q]);
            else if (q == s1 || q == s2) cdkLigand.put(atoms[q], p < 0 ? null : atoms[p]);
        }
        boolean together = ds.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
        for (MolAtom end : new MolAtom[] {db.getAtom1(), db.getAtom2()}) {
            MolAtom ref = null;
            for (MolAtom l : end.getLigands()) {
                if (l != db.getOtherAtom(end)) {
                    ref = l;
                    break;
                }
            }
            MolAtom given = cdkLigand.get(end);
            if (ref == null || given == null) return;
            if (ref != given) together = !together;
        }
        db.setFlags(together ? MolBond.CIS : MolBond.TRANS, MolBond.CIS | MolBond.TRANS);
    }
}
