/*
 * Builds the molecule for a sugar-ring name and applies its alpha/beta and D/L descriptors. The
 * ring kind fixes a special locant: 1 for Pyranose and Furanose, 2 for the keto kinds.
 * createParentMolecule tags oxygen atoms for later ester or connection handling. consume stores at
 * most one alpha/beta and one D/L descriptor in fields, and generate reads them. So consume must
 * run before generate, which flips chirality at the special carbon and resolves any "ide" suffix
 * before the superclass finishes the work.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Sugar extends StructureToken
{
    final Kind kind;
    
    enum Kind
    {
        Pyranose(1),
        Furanose(1),
        KetoFuranose(2),
        KetoPyranose(2),
        ;
        
        /**
         * Locant of the ring carbon whose chirality a beta descriptor reverses and whose
         * single-bonded oxygen is the special oxygen.
         */
        final Locant specialLocant;
        
        Kind(int specialLocant)
        {
            this.specialLocant = new SimpleLocant(specialLocant);
        }
    }
    
    
    /**
     * Picks Pyranose when the name contains "pyranos" (e.g. "glucopyranose") and Furanose for
     * anything else; the keto kinds come only through the three-argument constructor.
     */
    public Sugar(String name, String struc)
    {
        this(name,struc,
            name.contains("pyranos") ? Kind.Pyranose : Kind.Furanose
        );
    }
    
    public Sugar(String name, String struc, Kind kind)
    {
        super(name,struc);
        this.kind = kind;
        defaultStereo = StereoNumber.D;
    }
    
    @Override
    public Molecule createParentMolecule()
    {
        Molecule res = super.createParentMolecule();
        for(MolAtom a : res.getAtomArray())
        {
            // Only KetoFuranose marks its locant-2 carbon as the default radical position.
            if(kind == Kind.KetoFuranose &&
                hasKeyword(a, kind.specialLocant.toString()))
            {
                addLocant(a,"defaultRadical");
            }
            
            // Oxygen atoms with exactly one bond, such as hydroxy oxygens: the one on the special
            // carbon is tagged defCon and defEster, every other one "ester".
            if(a.getAtno() == 8 && a.getBondCount() == 1)
            {
                MolAtom C = a.getLigand(0);
                if(hasKeyword(C, kind.specialLocant.toString()))
                {
                    addLocant(a,"defCon");
                    addLocant(a,"defEster");
                }
                else
                    addLocant(a,"ester");
            }
        }
        
        return res;
    }
    
    Locant alphaBeta = null;
    StereoNumber dl = null;
    
    @Override
    public boolean consume(LocantList locants, int mul)
    {
        // Descriptors are accepted only without a multiplier (mul == -1); alpha/beta is tried
        // first, then D/L.
        if(mul != -1) return false;
        return consumeAlphaBeta(locants) || consumeDL(locants);
    }
    
    private boolean consumeAlphaBeta(LocantList locants)
    {
        // A second alpha/beta descriptor is refused, as is a list holding more than one locant.
        if(alphaBeta != null) return false;
        if(locants.size() != 1) return false;
        Locant l = locants.getLocant(0);
        if(!l.isGreekLetter()) return false;
        // Greek letters equivalent to beta are normalised to Beta; any remaining letter other than
        // alpha or beta is rejected.
        if(l.isEquivalentToBeta()) l = SimpleLocant.Beta;
        
        if(l.getValue() != LocantList.ALPHA &&
            l.getValue() != LocantList.BETA) return false;
        
        alphaBeta = l;
        return true;
    }
    
    private boolean consumeDL(LocantList locants)
    {
        if(dl != null) return false;
        if(locants.size() != 1) return false;
        Locant l = locants.getLocant(0);
        if(!(l instanceof StereoNumber)) return false;
        StereoNumber stereo = (StereoNumber)l;
        if(!stereo.isDLconfiguration())
           return false;
        
        // Only a single StereoNumber with D/L configuration is kept, and the list also goes to
        // addStereo.
        dl = stereo;
        addStereo(locants);
        return true;
    }
    
    @Override
    public void generate()
    {
        // Beta reverses the chirality stored for the special carbon; alpha or no descriptor leaves
        // the structure's chirality as written.
        if(SimpleLocant.Beta.equals(alphaBeta))
        {
            int index = getMol().indexOf(getAtom(kind.specialLocant));
            getMol().setChirality(index, Chem.reverseChirality(getMol().getChirality(index)));
        }
        Suffix ide = getSuffix("ide");
        // A salt ending with a hydro part is handled as if no "ide" suffix were present.
        if(ide instanceof SaltEnding && ((SaltEnding)ide).hasHydro())
        {
            ide = null;
        }
        
        // As a substituent without "ide", the special oxygen is removed from the parent molecule.
        if(ide == null && isSubstituent())
        {
            removeSpecialOxy();
        }
        if (ide != null)
        {
            if (ide instanceof SaltEnding)
            {
                // For a salt ending, the special oxygen becomes the salt atom's element, loses its
                // locant, and the "yl" suffix name is dropped.
                MolAtom OH = getSpecialO();
                changeAtom(OH, ((SaltEnding)ide).getMolAtom().getAtno());
                setLocant(OH,null);
                removeSuffixName("yl");
            }
            MolAtom defEster = getLocantMap().get("defEster");
            if (defEster != null)
                defEster.putProperty(MERGE_WITH_N,Boolean.TRUE);

            // The suffix is removed before super.generate, so the superclass does not process it
            // again.
            suffixes.remove(ide);
        }

        super.generate();
    }
    
    private void removeSpecialOxy()
    {
        getParentMol().removeAtom(getSpecialO());
    }
    
    private MolAtom getSpecialO()
    {
        // The special oxygen is the neighbour with atomic number 8 of the carbon at the special
        // locant.
        return getNeighbourOH(getAtom(kind.specialLocant), 8);
    }

    @Override
    public boolean isEsterParent(boolean explicitEsterOnly)
    {
        // Serves as an ester parent unless only explicit ester parents are asked for.
        if(explicitEsterOnly) return false;
        return true;
    }
}
