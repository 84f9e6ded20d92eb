// Stand-in for the chemistry toolkit's beldetia.struc.sgroup.DataSgroup: a named data field attached to atoms.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

public class DataSgroup extends Sgroup {
    private String fieldName;
    private String data;

    public DataSgroup(Molecule parent) {
        super(9);
    }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        data = s;
    }

    @Override
    protected Sgroup copy(Map<MolAtom, MolAtom> atomMap) {
        DataSgroup g = new DataSgroup(null);
        copyAtoms(g, atomMap);
        g.fieldName = fieldName;
        g.data = data;
        return g;
    }
}
