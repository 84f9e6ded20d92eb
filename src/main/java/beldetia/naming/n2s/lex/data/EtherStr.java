package beldetia.naming.n2s.lex.data;

import beldetia.struc.Molecule;

/**
 * An ether word (ether, sulfide, selenide) whose two substituents are named before it, as in
 * "diethyl ether" or "ethyl methyl sulfide": the chalcogen atom joining them.
 */
public class EtherStr extends Str {
    /** Atomic number of the bridging atom: 8, 16 or 34. */
    private final int atno;
    /** The structure the ether is made from, as in "polyethylene glycol ether"; may be null. */
    private Str ether;

    public EtherStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    /**
     * @return the atomic number of the bridging atom
     */
    public int getAtno() {
        return atno;
    }

    /**
     * Sets the structure the ether is made from (e.g. an ethylene glycol).
     */
    public void setEther(Str ether) {
        this.ether = ether;
    }

    /**
     * @return the structure set by {@link #setEther(Str)}, null if none
     */
    public Str getEther() {
        return ether;
    }

    @Override
    public boolean isSimpleEther() {
        return ether == null;
    }

    @Override
    public Molecule createParentMolecule() {
        throw new UnsupportedOperationException("Ethers are not there yet [n2s-systematic]");
    }
}
