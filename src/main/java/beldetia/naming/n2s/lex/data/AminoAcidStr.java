/*
 * Structure token for amino acid names that defaults to L stereo and never asks for a locant. It
 * joins an unlocated amino acid substituent through its N atom, and counts as an ester parent when
 * its structure carries an ester keyword.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class AminoAcidStr extends StructureToken {

    AminoAcidStr(String name, String struc) {
        super(name, struc);
        defaultStereo = StereoNumber.L;
    }

    @Override
    public boolean consume(LocantList locants, int mul) {
        // Only mul equal to -1 is handled here: beta-alanine swaps in a replacement structure
        // string with its own locant labels, while alpha-lysine is accepted unchanged.
        if (mul == -1 && is("alanine") && locants.isBeta()) {
            setValue("NCCC(O)=O |$N;3;2;1;ester;$|");
            return true;
        }
        if (mul == -1 && is("lysine") && locants.isAlpha()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean needsLocant() {
        return false;
    }

    @Override
    MolAtom[] getConnectionPoints(Str substituent) {
        // An amino acid attached without locants joins through this residue's N atom.
        if (!substituent.hasLocant() && substituent instanceof AminoAcidStr) {
            return new MolAtom[]{getAtom(AtomLocant.N)};
        }
        return super.getConnectionPoints(substituent);
    }

    @Override
    public boolean isEsterParent(boolean explicitEsterOnly) {
        if (!explicitEsterOnly && getLocantMap().get("ester") != null) {
            return true;
        }
        return super.isEsterParent(explicitEsterOnly);
    }
}
