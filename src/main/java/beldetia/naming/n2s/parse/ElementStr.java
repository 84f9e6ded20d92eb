/*
 * Builds a one-atom molecule for an element name. The structure string is parsed once into an
 * atomic number and a charge, and the charge can be overridden by an "ion" suffix. Complex metals
 * with oxidation state 0 get bond type 9 for single bonds to radicals. The oxidation state is set
 * from outside and reads as -1 while unset.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class ElementStr extends Str
{
    private int atno;
    private int charge;

    private RomanNumber oxidationState;

    // structure has the form [El], [El+] or [El+n]
    public static ElementStr create(String name, String structure)
    {
        assert structure.startsWith("[") && structure.endsWith("]");
        structure = structure.substring(1,structure.length() - 1);

        // The symbol is one letter, or two when the second is lowercase: "Na+" gives "Na" and
        // charge 1, "Fe+3" gives "Fe" and charge 3; only positive charges are parsed.
        int end = 1;
        if(structure.length() > 1)
        {
            char c1 = structure.charAt(1);
            if(c1 >= 'a' && c1 <= 'z')
                end = 2;
        }

        String element = structure.substring(0,end);
        int atno = PeriodicSystem.findAtomicNumber(element);

        int charge = 0;

        if(end < structure.length())
        {
            assert structure.charAt(end) == '+';
            end++;
            charge = 1;
            if(end < structure.length())
            {
                charge = Integer.parseInt(structure.substring(end));
            }
        }

        return new ElementStr(name, atno, charge);
    }

    private ElementStr(String name, int atno, int charge)
    {
        super(name);
        this.atno = atno;
        this.charge = charge;
    }

    @Override
    public Molecule createParentMolecule()
    {
        MolAtom a = new MolAtom(atno);
        // Valence property 0 is set on the lone atom before any charge is applied.
        a.setValenceProp(0);

        Suffix ion = getSuffix("ion");
        if(ion == null || ion.getValue().isEmpty())
        {
            // Without a charge in an "ion" suffix, the charge from the structure applies only
            // while the token is unmodified or only named an ion or a salt (sodium ion, sodium
            // salt).
            a.setCharge(isModified() && ion == null && getSuffix("salt") == null ? 0 : charge);
        }
        else
        {
            int charge;
            // Only "+" and "-" are accepted, scaled by the multiplicity, so "+" with multiplicity
            // 2 gives charge +2; anything else throws.
            if(ion.getValue().equals("+"))
                charge = 1;
            else if(ion.getValue().equals("-"))
                charge = -1;
            else
                throw new RuntimeException("Unexpected ion");
            a.setCharge(charge * ion.getMultiplicity());
        }

        Molecule res = Util.newMolecule();
        res.add(a);
        return res;
    }

    @Override
    public boolean connect(Suffix suffix)
    {
        // The "ion" suffix is refused here; createParentMolecule reads it through getSuffix
        // instead.
        if(suffix.is("ion"))
            return false;
        return super.connect(suffix);
    }

    @Override
    public void addSimpleBond(Molecule m, MolAtom connectionPoint, MolAtom radical, int bondType, boolean swapStereo)
    {
        // The bond runs from radical to connection point and bypasses the superclass; other bonds,
        // or metals with a set nonzero state, go through super.
        if(bondType == 1 && isComplexMetal() && getOxidationState() == 0)
        {
            bondType = 9;
            m.add(new MolBond(radical, connectionPoint, bondType));
        }
        else
            super.addSimpleBond(m,connectionPoint,radical,bondType,swapStereo);
    }

    @Override
    public boolean isMonoAtomic()
    {
        return true;
    }

    @Override
    public boolean isSeparate()
    {
        return true;
    }

    @Override
    public boolean isSubstituentOrSeparate()
    {
        return true;
    }

    @Override
    public boolean isComplexMetal()
    {
        return isComplexMetal(atno);
    }

    public static boolean isComplexMetal(MolAtom a)
    {
        return isComplexMetal(a.getAtno());
    }

    private static boolean isComplexMetal(int atno)
    {
        // A metal counts as complex if PeriodicSystem puts it in any one of these four groups.
        return PeriodicSystem.isTransitionMetal(atno) ||
               PeriodicSystem.isLanthanideMetal(atno) ||
               PeriodicSystem.isAlkalineEarthMetal(atno) ||
               PeriodicSystem.isOtherMetal(atno);
    }



    @Override
    public boolean hasExplicitRadical()
    {
        return false;
    }

    public void setOxidationState(RomanNumber t)
    {
        oxidationState = t;
    }

    int getOxidationState()
    {
        // Unset returns -1, so an unset state never passes the zero test in addSimpleBond.
        if(oxidationState == null) return -1;
        return oxidationState.value;
    }
}
