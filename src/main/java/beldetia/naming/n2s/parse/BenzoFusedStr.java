/*
 * Builds a benzene ring fused to a second ring of 5 to 9 members, with hetero atoms at named
 * locants. Each Type holds a SMILES string whose label block gives each atom's locant in atom
 * order. The constructor registers every hetero atom as a substituent of an inner StructureToken.
 * createParentMolecule takes that token's molecule, changes the labelled atoms to the hetero
 * elements and fixes bond orders for the Ole type. It then marks a default radical position.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class BenzoFusedStr extends Str
{
    enum Type
    {
        /**
         * Labels follow atom order, so in Ole atom index 0 is 7a and indices 1, 2, 3 are locants
         * 1, 2, 3; Oline writes those positions saturated instead of aromatic.
         */
        Ole(5, "c12cccc1cccc2 |$7a;1;2;3;3a;4;5;6;7$|"),
        Oline(5, "C1Cc2ccccc2C1 |$2;1;7a;7;6;5;4;3a;3$|"),
        Ine(6, "c12ccccc1cccc2 |$8a;1;2;3;4;4a;5;6;7;8$|"),
        Epine(7, "c12cccccc1cccc2 |$9a;1;2;3;4;5;5a;6;7;8;9$|"),
        Ocine(8, "c12ccccccc1cccc2 |$10a;1;2;3;4;5;6;6a;7;8;9;10$|"),
        Onine(9, "c12cccccccc1cccc2 |$11a;1;2;3;4;5;6;7;7a;8;9;10;11$|")
        ;
        
        final String smiles;
        final int ringSize;
        
        Type(int ringSize, String smiles)
        {
            this.ringSize = ringSize;
            this.smiles = smiles;
        }
    }
    
    private StructureToken basicStruc = null;
    private ArrayList<HeteroAtomStr> heteroAtoms = new ArrayList<HeteroAtomStr>();
    private Type type;
    
    public BenzoFusedStr(Type type, ArrayList<HeteroAtomStr> heteroAtoms, LocantList locants)
    {
        name = "BenzoFusedStr";
        this.type = type;
        basicStruc = new StructureToken("benzofused",type.smiles);
        // The i-th locant pairs with the i-th hetero atom, so locants must hold at least as many
        // entries as heteroAtoms.
        for(int i = 0 ; i < heteroAtoms.size() ; i++)
        {
            HeteroAtomStr atom = heteroAtoms.get(i);
            basicStruc.addSubstituent(locants.getLocant(i), atom);
            this.heteroAtoms.add(atom);
            if(locants.getLocant(i) instanceof NonStdValenceLocant) {}
        }
    }
    
    @Override
    public Molecule createParentMolecule()
    {
        Molecule mol = basicStruc.getParentMol(true);
        
        for(HeteroAtomStr hetero : heteroAtoms)
        {
            MolAtom a = basicStruc.getAtom(hetero.getLocantInParent().getSimpleLocant());
            changeAtom(a,hetero.getAtno());
            // Only the first hetero atom gets default hydrogens enabled.
            if(hetero == heteroAtoms.get(0))
                Util.enableDefaultHydro(a);
        }
        // For Ole, an oxygen at index 1 gets single bonds, index 3's bonds go single and 2=3
        // becomes double, giving O1, C2=C3. Without that, an oxygen at index 3 gives 1=2 double
        // instead.
        if(type == Type.Ole)
        {
            int index = -1;
            if(setBonds(mol,1))
            {
                setBondsType(mol, 3, 1);
                mol.getAtom(getAtomIndex(2)).getBondTo(mol.getAtom(getAtomIndex(3))).setType(2);
                index = 1;
            }
            if(setBonds(mol,3) && index < 0)
            {
                setBondsType(mol, 1, 1);
                mol.getAtom(getAtomIndex(1)).getBondTo(mol.getAtom(getAtomIndex(2))).setType(2);
            }
                    
        }
        // Default radical goes to locant 1 if it carries implicit hydrogens, else to locant 2 if
        // that does, else nowhere.
        MolAtom a = basicStruc.getAtom(SimpleLocant.One);
        if(a.getImplicitHcount() != 0)
            addLocant(a,"defaultRadical");
        else
        {
            a = basicStruc.getAtom(SimpleLocant.Two);
            if(a.getImplicitHcount() != 0)
                addLocant(a,"defaultRadical");
        
        }
        
        return mol;
    }
    
    private boolean setBonds(Molecule mol, int index)
    {
        // Returns whether the atom is oxygen, single-bonding its non-oxygen neighbours only in
        // that case.
        if(UtilLegacy.isOxygen(mol.getAtom(getAtomIndex(index))))
        {
            setBondsType(mol,index,1);
            return true;
        }
        return false;
    }
    
    private void setBondsType(Molecule mol, int atomIndex, int bondType)
    {
        MolAtom atom = mol.getAtom(atomIndex);
        for(int i = 0; i < atom.getBondCount(); i++)
        {
            // Bonds to oxygen neighbours keep their type.
            if(!UtilLegacy.isOxygen(atom.getBond(i).getOtherAtom(atom)))
                atom.getBond(i).setType(bondType);
        }
    }
    
    private int getAtomIndex(int index)
    {
        return index;
    }
    
    @Override
    public boolean isCyclic()
    {
        return true;
    }
}
