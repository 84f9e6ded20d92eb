// Stand-in support class (not a toolkit class): the bridge from the stand-in's molecular graph to the CDK,
// used for stereo (CIP labels), cis/trans capability, 2D layout and every export format.
package beldetia.struc;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CdkBridge {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CdkBridge() {
    }

    /** A CDK copy of a molecule; atom i of the container is atom i of the molecule. */
    private static final class Copy {
        final IAtomContainer c = BUILDER.newAtomContainer();
        final Map<MolAtom, IAtom> atoms = new IdentityHashMap<>();
        final Map<MolBond, IBond> bonds = new IdentityHashMap<>();
    }

    private static Copy toCdk(Molecule m, boolean stereo, boolean kekulize) {
        Copy copy = new Copy();
        IAtomContainer c = copy.c;
        boolean coords = m.getDim() > 0;
        for (MolAtom a : m.atoms) {
            IAtom ca;
            if (PeriodicSystem.isElement(a.getAtno())) {
                ca = BUILDER.newInstance(IAtom.class, MolAtom.symbolOf(a.getAtno()));
            } else {
                ca = BUILDER.newInstance(IPseudoAtom.class, MolAtom.symbolOf(a.getAtno()));
            }
            ca.setFormalCharge(a.getCharge());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (coords) ca.setPoint2d(new Point2d(a.x, a.y));
            c.addAtom(ca);
            copy.atoms.put(a, c.getAtom(c.getAtomCount() - 1));
        }
        boolean aromatic = false;
        for (MolBond b : m.bonds) {
            IAtom a1 = copy.atoms.get(b.getAtom1()), a2 = copy.atoms.get(b.getAtom2());
            if (a1 == null || a2 == null) continue;
            int t = b.getType();
            IBond.Order order = t == MolBond.DOUBLE ? IBond.Order.DOUBLE : t == MolBond.TRIPLE ? IBond.Order.TRIPLE
                    : t == MolBond.AROMATIC ? IBond.Order.UNSET : IBond.Order.SINGLE;
            c.addBond(c.indexOf(a1), c.indexOf(a2), order);
            IBond cb = c.getBond(c.getBondCount() - 1);
            if (t == MolBond.AROMATIC) {
                aromatic = true;
                cb.setIsAromatic(true);
                a1.setIsAromatic(true);
                a2.setIsAromatic(true);
            }
            if (coords && (b.getFlags() & MolBond.WEDGE_UP) != 0) cb.setStereo(IBond.Stereo.UP);
            else if (coords && (b.getFlags() & MolBond.WEDGE_DOWN) != 0) cb.setStereo(IBond.Stereo.DOWN);
            copy.bonds.put(b, cb);
        }
        if (aromatic && kekulize) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                // stays aromatic
            }
        }
        if (stereo) addStereo(m, copy);
        return copy;
    }

    private static void addStereo(Molecule m, Copy copy) {
        IAtomContainer c = copy.c;
        boolean[] done = new boolean[c.getAtomCount()];
        for (MolAtom a : m.atoms) {
            MolAtom[] ligands = currentLigands(a);
            if (ligands == null) continue;
            IAtom[] cl = new IAtom[ligands.length];
            for (int i = 0; i < cl.length; i++) cl[i] = copy.atoms.get(ligands[i]);
            IAtom focus = copy.atoms.get(a);
            c.addStereoElement(new TetrahedralChirality(focus, cl, a.stereoWinding == 1
                    ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            done[c.indexOf(focus)] = true;
        }
        for (MolBond b : m.bonds) {
            int ct = b.getFlags() & (MolBond.CIS | MolBond.TRANS);
            if (b.getType() != MolBond.DOUBLE || (ct != MolBond.CIS && ct != MolBond.TRANS)) continue;
            MolAtom r1 = firstOtherLigand(b.getAtom1(), b.getAtom2()), r2 = firstOtherLigand(b.getAtom2(), b.getAtom1());
            IBond cb = copy.bonds.get(b);
            if (r1 == null || r2 == null || cb == null) continue;
            if (cb.getBegin() != copy.atoms.get(b.getAtom1())) continue;
            IBond[] ligandBonds = {copy.bonds.get(b.getAtom1().getBondTo(r1)), copy.bonds.get(b.getAtom2().getBondTo(r2))};
            c.addStereoElement(new DoubleBondStereochemistry(cb, ligandBonds, ct == MolBond.CIS
                    ? IDoubleBondStereochemistry.Conformation.TOGETHER : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
        if (m.getDim() > 0) {
            for (IStereoElement<?, ?> e : StereoElementFactory.using2DCoordinates(c).createAll()) {
                if (e instanceof ITetrahedralChirality && !done[c.indexOf(((ITetrahedralChirality) e).getChiralAtom())]) {
                    c.addStereoElement(e);
                }
            }
        }
    }

    private static MolAtom firstOtherLigand(MolAtom a, MolAtom not) {
        for (MolBond b : a.bonds) {
            MolAtom n = b.getOtherAtom(a);
            if (n != not) return n;
        }
        return null;
    }

    /**
     * The stored tetrahedral ligands brought up to date: a removed ligand or an implicit-H place is
     * taken by a newly bonded atom. Null if there is no valid configuration.
     */
    private static MolAtom[] currentLigands(MolAtom a) {
        if (a.stereoLigands == null) return null;
        List<MolAtom> neighbours = new ArrayList<>(Arrays.asList(a.getLigands()));
        List<MolAtom> added = new ArrayList<>(neighbours);
        for (MolAtom r : a.stereoLigands) added.remove(r);
        int placeholders = 4 - neighbours.size();
        MolAtom[] res = a.stereoLigands.clone();
        for (int i = 0; i < res.length; i++) {
            boolean stale = res[i] == a ? placeholders-- <= 0 : !neighbours.contains(res[i]);
            if (stale) {
                if (!added.isEmpty()) res[i] = added.remove(0);
                else if (res[i] != a && placeholders-- > 0) res[i] = a;
                else return null;
            }
        }
        return added.isEmpty() && res.length == 4 ? res : null;
    }

    static int getChirality(Molecule m, int i) {
        Copy copy = toCdk(m, true, false);
        IAtom focus = copy.c.getAtom(i);
        for (IStereoElement<?, ?> e : copy.c.stereoElements()) {
            if (e instanceof ITetrahedralChirality && ((ITetrahedralChirality) e).getChiralAtom() == focus) {
                CIPTool.CIP_CHIRALITY label = CIPTool.getCIPChirality(copy.c, (ITetrahedralChirality) e);
                if (label == CIPTool.CIP_CHIRALITY.R) return 8;
                if (label == CIPTool.CIP_CHIRALITY.S) return 16;
            }
        }
        Stereocenters centres = Stereocenters.of(copy.c);
        return centres.isStereocenter(i) && centres.elementType(i) == Stereocenters.Type.Tetracoordinate ? 3 : 0;
    }

    /** Sets the configuration giving the CIP label 8 (R) or 16 (S); 0 and 3 clear it; other codes are not set. */
    static void setChirality(Molecule m, int i, int chirality) {
        MolAtom a = m.getAtom(i);
        a.stereoLigands = null;
        a.stereoWinding = 0;
        if (chirality != 8 && chirality != 16) return;
        List<MolAtom> ligands = new ArrayList<>(Arrays.asList(a.getLigands()));
        if (ligands.size() == 3) ligands.add(0, a);
        if (ligands.size() != 4) return;
        a.stereoLigands = ligands.toArray(new MolAtom[0]);
        a.stereoWinding = 1;
        int got = getChirality(m, i);
        if (got == chirality) return;
        if (got == 8 || got == 16) {
            a.stereoWinding = 2;
        } else {
            a.stereoLigands = null;
            a.stereoWinding = 0;
        }
    }

    static boolean canBeCT(Molecule m, MolBond b) {
        Copy copy = toCdk(m, false, true);
        Stereocenters centres = Stereocenters.of(copy.c);
        int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
        return i1 >= 0 && i2 >= 0 && centres.isStereocenter(i1) && centres.isStereocenter(i2);
    }

    /** Computes 2D coordinates (and wedges for the configured stereo centres) and sets the dimension. */
    public static void clean(Molecule m, int dim) {
        m.setDim(0);
        Copy copy = toCdk(m, true, false);
        try {
            new StructureDiagramGenerator().generateCoordinates(copy.c);
        } catch (CDKException | RuntimeException e) {
            return;
        }
        for (MolAtom a : m.atoms) {
            Point2d p = copy.atoms.get(a).getPoint2d();
            if (p != null) {
                a.x = p.x;
                a.y = p.y;
            }
        }
        for (MolBond b : m.bonds) {
            IBond cb = copy.bonds.get(b);
            if (cb == null || (b.getFlags() & (MolBond.WEDGE_UP | MolBond.WEDGE_DOWN)) != 0) continue;
            if (cb.getBegin() != copy.atoms.get(b.getAtom1())) continue;
            if (cb.getStereo() == IBond.Stereo.UP) b.setFlags(b.getFlags() | MolBond.WEDGE_UP);
            else if (cb.getStereo() == IBond.Stereo.DOWN) b.setFlags(b.getFlags() | MolBond.WEDGE_DOWN);
        }
        m.setDim(dim > 0 ? dim : 2);
    }

    /** Writes smiles, cxsmiles and cxsmarts (options u: unique, 0: no stereo, T*: a table row with the properties), inchi, mol, sdf, mrv. */
    public static String export(Molecule m, String format) throws IOException {
        int colon = format.indexOf(':');
        String name = (colon < 0 ? format : format.substring(0, colon)).toLowerCase();
        String opts = colon < 0 ? "" : format.substring(colon + 1);
        try {
            switch (name) {
                case "smiles":
                    return smiles(m, opts, false);
                case "cxsmiles":
                case "cxsmarts":
                    return smiles(m, opts, true);
                case "inchi":
                    return inchi(m, opts);
                case "mol":
                case "sdf":
                    return molfile(m, name.equals("sdf"));
                case "mrv":
                    return mrv(m);
                default:
                    throw new IOException("Unsupported export format: " + format);
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static byte[] exportBinary(Molecule m, String format) throws IOException {
        if (!format.toLowerCase().startsWith("png")) return export(m, format).getBytes(StandardCharsets.UTF_8);
        Copy copy = toCdk(m, true, true);
        try {
            if (m.getDim() == 0) new StructureDiagramGenerator().generateCoordinates(copy.c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new DepictionGenerator().withAtomColors().depict(copy.c).toImg(), "png", out);
            return out.toByteArray();
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String smiles(Molecule m, String opts, boolean cx) throws CDKException {
        List<String> options = Arrays.asList(opts.split(","));
        boolean unique = opts.startsWith("u");
        boolean stereo = !options.contains("0");
        Copy copy = toCdk(m, stereo, unique);
        int flavor = stereo ? SmiFlavor.Stereo : 0;
        if (unique) flavor |= SmiFlavor.Unique;
        for (IBond b : copy.c.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET) {
                flavor |= SmiFlavor.UseAromaticSymbols;
                break;
            }
        }
        int[] order = new int[m.getAtomCount()];
        String smiles = SmilesGenerator.create(copy.c, flavor, order);
        if (cx) smiles += cxLayer(m, order);
        if (options.contains("T*")) {
            for (Object v : m.properties().map.values()) smiles += "\t" + v;
            smiles += "\n"; // the table form: one row a molecule
        }
        return smiles;
    }

    /** The CXSMILES layer: atom labels, radicals and stereo groups, with atoms in output order. */
    private static String cxLayer(Molecule m, int[] order) {
        int n = order.length;
        MolAtom[] out = new MolAtom[n];
        for (int i = 0; i < n; i++) out[order[i]] = m.getAtom(i);
        List<String> sections = new ArrayList<>();
        StringBuilder labels = new StringBuilder("$");
        boolean anyLabel = false;
        TreeMap<String, List<Integer>> groups = new TreeMap<>();
        for (int p = 0; p < n; p++) {
            MolAtom a = out[p];
            if (p > 0) labels.append(';');
            if (a.getAliasstr() != null) {
                labels.append(a.getAliasstr());
                anyLabel = true;
            }
            int r = a.getRadical();
            String radical = r == 1 ? "^1" : r == 2 ? "^2" : r == 6 ? "^3" : r == 3 ? "^5" : null;
            if (radical != null) groups.computeIfAbsent(radical, k -> new ArrayList<>()).add(p);
            int t = a.getStereoGroupType();
            String group = t == 1 ? "a" : t == 2 ? "o" + a.getStereoGroupNumber() : t == 3 ? "&" + a.getStereoGroupNumber() : null;
            if (group != null) groups.computeIfAbsent(group, k -> new ArrayList<>()).add(p);
        }
        if (anyLabel) sections.add(labels.append('$').toString());
        groups.forEach((k, v) -> sections.add(k + ":" + v.toString().replaceAll("[\\[\\] ]", "")));
        return sections.isEmpty() ? "" : " |" + String.join(",", sections) + "|";
    }

    private static String inchi(Molecule m, String opts) throws CDKException, IOException {
        Copy copy = toCdk(m, true, true);
        InChIGenerator gen = InChIGeneratorFactory.getInstance().getInChIGenerator(copy.c);
        String inchi = gen.getInchi();
        if (inchi == null) throw new IOException("InChI generation failed: " + gen.getMessage());
        return opts.contains("AuxNone") ? inchi : inchi + "\n" + gen.getAuxInfo();
    }

    private static String molfile(Molecule m, boolean sdf) throws CDKException, IOException {
        Copy copy = toCdk(m, true, true);
        if (m.getName() != null) copy.c.setTitle(m.getName());
        StringWriter w = new StringWriter();
        if (sdf) {
            m.properties().map.forEach((k, v) -> copy.c.setProperty(k, String.valueOf(v)));
            try (SDFWriter writer = new SDFWriter(w)) {
                writer.write(copy.c);
            }
        } else {
            try (MDLV2000Writer writer = new MDLV2000Writer(w)) {
                writer.write(copy.c);
            }
        }
        return w.toString();
    }

    /** A plain XML of atoms, bonds and properties. */
    private static String mrv(Molecule m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<molecule");
        if (m.getName() != null) sb.append(" title=\"").append(xml(m.getName())).append('"');
        sb.append(">\n<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(MolAtom.symbolOf(a.getAtno())).append('"');
            if (a.getCharge() != 0) sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            if (a.getRadical() != 0) sb.append(" radical=\"").append(a.getRadical()).append('"');
            sb.append(" hydrogenCount=\"").append(a.getImplicitHcount()).append('"');
            if (a.getAliasstr() != null) sb.append(" alias=\"").append(xml(a.getAliasstr())).append('"');
            if (a.stereoLigands != null) sb.append(" chirality=\"").append(m.getChirality(i)).append('"');
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (MolBond b : m.bonds) {
            sb.append("<bond atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1).append(" a").append(m.indexOf(b.getAtom2()) + 1)
                    .append("\" flags=\"").append(b.getFlags()).append("\"/>\n");
        }
        sb.append("</bondArray>\n");
        m.properties().map.forEach((k, v) -> sb.append("<property key=\"").append(xml(k)).append("\">")
                .append(xml(String.valueOf(v))).append("</property>\n"));
        return sb.append("</molecule>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
