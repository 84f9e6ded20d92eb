/*
 * Builds the fragment for an acid-derived anion group found in a chemical name, decides which
 * children get bonds, and balances its charge. bondNeeded sorts each child: single metal atoms and
 * names ending in "ium" are kept in possibleIon without a bond, while other acetate groups, acids,
 * cations and amines are refused. buildMolecule builds the molecule once and caches it, then sums
 * the atom charges and offsets a negative total either by neutralizing atoms of this group or by
 * raising charges on the collected ions. connectSuffixes and connectLigands neutralize a
 * substituted atom at a parent locant.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

public class AcetateGroup extends SimpleStructure{

    /**
     * Names that Util.isImplicitPolyAcid accepts get an ImplicitPolyAcid, so use this factory
     * rather than the constructor when that distinction matters.
     */
    public static AcetateGroup create(String value, String name) {
        if (Util.isImplicitPolyAcid(name)) {
            return new ImplicitPolyAcid(value, name);
        }
        return new AcetateGroup(value, name);
    }
    
    int chargedAtom = 1;    //the atom connected with the principal group 
    boolean needEqualizeCharge = false;
    
    /**
     * Children that bondNeeded took as counter-ions; setBasicGroupCharge cycles through them to
     * offset negative charge, and an empty list means this group's own atoms are neutralized
     * instead.
     */
    ArrayList<Structure> possibleIon = new ArrayList<Structure>();

    public AcetateGroup(String value, String name) {
        super(value, name);
        if (name.equals("sulfate")) {
            //the acid derivative is an ion of S(VI) species
            //so the charge of acetate group should be equalize
            needEqualizeCharge = true;
        }
    }

    protected void connectSuffixes(ArrayList<Suffix> suffixList) {
        super.connectSuffixes(suffixList);
        for (int i = 0; i < suffixList.size(); ++i) {
            Suffix s = (Suffix)suffixList.get(i);
            LocantList l = s.getLocant();
            setAtomCharge(l);
        }
    }

    protected void connectLigands(ArrayList<Structure> ligands) {
        super.connectLigands(ligands);
        for (int i = 0; i < substituentCount(); ++i) {
            Structure s = (Structure)substituentList.get(i);
            LocantList l = s.getLocantInParent();
            setAtomCharge(l);
        }
    }

    /**
     * Only the first SimpleLocant whose parent is 0 is handled, and the method returns after it
     * even if the atom keeps its charge. The call to buildMolecule builds and caches the molecule
     * if it does not exist yet, so later locants see the same atoms.
     */
    private void setAtomCharge(LocantList l) {
        if (l == null) {
            return;
        }
        for (int j = 0; j < l.size(); ++j) {
            Locant loc = l.getLocant(j);
            if (loc instanceof SimpleLocant && ((SimpleLocant)loc).getParent() == 0) {
                MolAtom atom = buildMolecule().getAtom(getAtomIndex(((SimpleLocant)loc).getValue()));
                if (atom.getBondCount() > 1) {
                    atom.setCharge(0); //substituted acetate group
                }
                return;
            }
        }
    }

    public Structure cloneStructure() {
        AcetateGroup s = new AcetateGroup(value, name);
        cloneProperties(s);
        s.chargedAtom = chargedAtom;
        return s;
    }

    protected boolean bondNeeded(Structure child, int iParent, Molecule parent, int iChild) {
        // An ion child turns on charge balancing unless this group is nitrate; for example, a
        // sodium child of sulfate later gets positive charge to offset the anion.
        if (possibleIon(child)) {
            possibleIon.add(child);
            needEqualizeCharge = !(getName().equals("nitrate"));
            return false; //metal ions do not need bonds
        }
        MolAtom atomToConnect = (MolAtom)child.getMolecule().getAtom(iParent);
        // Only nitrogen with no implicit hydrogens is kept from bonding to a sulfate group;
        // nitrogen with hydrogens goes on to the checks below.
        if (isSulfate() && Util.isNitrogen(atomToConnect) && atomToConnect.getImplicitHcount() == 0) {
            return false; //N-S bond must not format in non implict sulphate, n-acylamine
        }
        return !(child instanceof AcetateGroup) &&                                             //Do not connect other acetate group
               (!isAcid(child)) &&                                                             //Do not connect any acid or poly-acid
               (!isCatIon(child)) &&                                                           //Do not connect any cat-ions
               (!isAmineParentHydride(child, (IUPACParserCore.revolution && isSulfate()))) && //amines and derivatives
               super.bondNeeded(child, iParent, parent, iChild);
    }

    private boolean isAmineParentHydride(Structure s, boolean hasAmine) {
        // hasAmine already includes the revolution flag and isSulfate, so the broad match on names
        // ending in "ine" or an "amine" suffix applies only to sulfate groups in that mode.
        // Otherwise only Amine instances count, and those whose name ends in "o" may still bond.
        if (IUPACParserCore.revolution && hasAmine) {
            if (s.getName().endsWith("ine")) {
                return true;
            }
            for (Suffix suf : s.suffixList) {
                if (suf.getName().equals("amine")) {
                    return true;
                }
            }
        }
        if (!(s instanceof Amine)) {
            return false;
        }
        Amine a = (Amine)s;
        return !a.getName().endsWith("o"); //real amides are allowed
    }

    private boolean possibleIon(Structure s) {
        if (!(s instanceof SimpleStructure) || s.getName() == null) {
            return false;
        }
        // Names ending in "ium", and manganese, count as ions without any check of their atoms;
        // other names need a one-atom value whose molecule is a single metal atom.
        if (s.getName().endsWith("ium") || s.getName().equals("manganese")) {
            return true;
        }
        SimpleStructure ss = (SimpleStructure)s;
        if (Util.atomCount(ss.getValue()) != 1) {
            return false;
        }
        Molecule mol = s.getMolecule();
        return (mol.getAtomCount() == 1 && PeriodicSystem.isMetal(mol.getAtom(0).getAtno()));
    }

    private boolean isAcid(Structure struc) {
        for (int i = 0; i < struc.suffixCount(); ++i) {
            // Any suffix of type 0 is enough to count the structure as an acid.
            if (struc.getSuffix(i).getType() == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isCatIon(Structure struc) {
        // Only space-separated structures are checked, and a "+" anywhere in a suffix value marks
        // a cation.
        if (struc.spaceSeparated) {
            for (int i = 0; i < struc.suffixCount(); ++i) {
                Suffix suff = struc.suffixList.get(i);
                if (suff.getValue().indexOf("+") > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Molecule buildMolecule() {
        // The molecule is built once and cached; later calls return it without stripping hydroxy
        // groups or balancing the charge again.
        if (molecule == null) {
            removalHydroxyGroups = new ArrayList<Structure>();
            for (int i = 0; i < substituentCount(); ++i) {
                if (getSubstituent(i).isSpaceSeparated()) {
                    // Space-separated substituents go through removeExtraHydroxyGroup with "O"
                    // before the superclass builds the molecule, and the results are collected in
                    // removalHydroxyGroups.
                    removeExtraHydroxyGroup(getSubstituent(i), "O", removalHydroxyGroups);
                }
            }
            
            molecule = super.buildMolecule();
            
            // With no substituents there is nothing to balance against, so a lone group keeps its
            // charge.
            if (substituentList.isEmpty()) {
                needEqualizeCharge = false;
            }
            equalizeCharge();
        }
        
        return molecule;
    }

    protected void equalizeCharge() {
        if (!needEqualizeCharge) {
            return;
        }
        setBasicGroupCharge(getMolCharge());
    }

    private int getMolCharge() {
        // A missing molecule reports -1, which setBasicGroupCharge treats as a negative total.
        // Example: atoms at -1, -1 and +1 sum to -1.
        if (molecule == null) {
            return -1;
        }
        int charge = 0;
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            charge += molecule.getAtom(i).getCharge();
        }
        return charge;
    }

    private void setBasicGroupCharge(int charge) {
        if (charge >= 0) {
            return;
        }
        // Without ions, atom 2 is neutralized and then atom 3. Example: a total of -1 with atom 2
        // at -1 stops after atom 2, while a total of -2 zeroes both.
        if (possibleIon.isEmpty()) {
            MolAtom atom = (MolAtom)molecule.getAtom(getAtomIndex(2));
            int atch = atom.getCharge();
            atom.setCharge(0);
            if (charge == -1 && atch != 0) {
                return; //next line would compensate
            }
            atom = (MolAtom)molecule.getAtom(getAtomIndex(3));
            atom.setCharge(0);
        }
        else {
            // Each unit of negative charge adds +1 to an ion, chosen by i % size. Example: a total
            // of -2 with two ions gives each +1. With one ion, it gets +1 and then +2; if +2 fails
            // the valence check, it drops back to +1 and a clone of the atom is added to the
            // molecule.
            for (int i = 0; i < (-1 * charge); ++i) {
                MolAtom atom = (MolAtom)possibleIon.get(i % possibleIon.size()).getMolecule().getAtom(0);
                boolean isIonAlready = (atom.getCharge() != 0);
                atom.setCharge(atom.getCharge() + 1);
                molecule.valenceCheck();
                if (isIonAlready && atom.hasValenceError()) {
                    atom.setCharge(atom.getCharge() - 1);
                    molecule.add(atom.clone());
                }
            }
        }
    }

    protected int ImplicitHCount(int parent, int index) {
        Molecule mol = getStructure(parent).buildMolecule();
        int atomIndex = getAtomIndex(index);
        // An index past the parent's atom count returns -1.
        if (atomIndex >= mol.getAtomCount()) {
            return -1;
        }
        MolAtom atom = (MolAtom)mol.getAtom(atomIndex);
        if (Util.isOxygen(atom) && atom.getCharge() == -1) { //for charged groups
            return 1;
        }
        return super.ImplicitHCount(parent, index);
    }

    private boolean isSulfate() {
        // Any capital S in value makes the group count as sulfate, which turns on the N-S rule and
        // the broad amine match in bondNeeded.
        return value.indexOf("S") > -1;
    }
}
