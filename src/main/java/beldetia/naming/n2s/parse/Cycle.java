/*
 * Builds a single ring of a given length, either from one element or alternating two elements when
 * atom2 is positive. The constructor rejects lengths of 2 or less. Bonds are aromatic when the
 * ring is the left or right side of a FusedStr, else single. Locant n maps to atom index n-1.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Cycle extends Str
{
    private int length;
    private int atom1;

    Cycle(int length, int atom1, int atom2)
    {
        this.name = "cycle("+length+")";
        this.length = length;
        this.atom1 = atom1;
        // Field initializers run before the constructor body, so the -1 declared below never
        // overwrites this value.
        this.atom2 = atom2;
        if(length <= 2)
            throw new RuntimeException("Invalid cycle length: "+length);
    }

    private int atom2 = -1;

    @Override
    public boolean isCyclic()
    {
        return true;
    }

    @Override
    public boolean needsLocant()
    {
        // A "yl" suffix or any substituent needs a locant; otherwise, with suffixes present, only
        // a lone "ene" suffix needs none, as in cyclohexene.
        if(hasSuffixName("yl") || substituents != null)
            return true;

        if(suffixes == null) return false;
        return suffixes.size() > 1 || !hasSuffixName("ene");
    }

    @Override
    public Molecule createParentMolecule()
    {
        Molecule res = Util.newMolecule();
        int bondType = getBondType();
        for(int i = 0 ; i < length ; i++)
        {
            int atno;
            // Even indices take atom1 and odd ones atom2, so length 4 gives atom1, atom2, atom1,
            // atom2; an odd length bonds two atom1 atoms at the closure.
            if(atom2>0){
                if(i % 2 == 0)
                    atno = atom1;
                else
                    atno = atom2;
            }
            else
                atno = atom1;
            MolAtom a = new MolAtom(atno);
            if(i == 0)
            {
                setLocant(a,"def");
            }
            res.add(a);
            if(i > 0)
                res.add(new MolBond(res.getAtom(i-1), a, bondType));
            // The closing bond from the first to the last atom is added once the last atom is in
            // place.
            if(i == length - 1)
                res.add(new MolBond(res.getAtom(0), a, bondType));
        }

        return res;
    }

    // aromatic bonds when this ring is one side of a fused structure, single otherwise
    private int getBondType()
    {
        if(!(getParent() instanceof FusedStr)) return 1;
        FusedStr fused = (FusedStr)getParent();
        if(this == fused.leftStructure || this == fused.rightStructure)
            return 4;
        return 1;

    }

    @Override
    public MolAtom getAtomInCore(Locant l)
    {
        // A null locant means atom 1; values outside 1..length return null.
        int value = l == null ? 1 : l.getSimpleValue();
        if(value < 1 || value > length) return null;
        return getParentMol().getAtom(value-1);
    }

    @Override
    public boolean acceptsAne()
    {
        return true;
    }

    @Override
    public void setDefaultBondLocants(LocantList l, int multiplicity)
    {
        // When the bonds can alternate around the ring, e.g. length 6 with multiplicity 3, locants
        // 1, 3, 5 are added; a single bond defaults to locant 1.
        if(multiplicity*2 == length)
            for(int i = 0; i < multiplicity; i++)
                l.tryAddLocant(new SimpleLocant(i*2+1));
        if(multiplicity==1)
            l.tryAddLocant(SimpleLocant.One);
    }
}
