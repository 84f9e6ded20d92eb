/*
 * Nucleoside token that adds hydroxy groups at sugar positions 2', 3' and 5' before generating its
 * molecule; thymidine gets no 2' group. A hydroxy is skipped when an acid suffix, or a type-2
 * suffix on a substituent nucleoside, claims its position. A deoxy substituent at the position is
 * removed instead of adding the group. Other substituents located there move onto the new hydroxy.
 * Those reporting isAcetate first lose their esterification atom, unless they are space-separated.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

public class Nucleoside extends StructureToken {

    Nucleoside(String name, String struc) {
        super(name, struc);
    }

    @Override
    public void generate() {
        // Hydroxy groups are attached before super.generate so the generated structure includes
        // them.
        addHydroxyGroups();
        super.generate();
    }

    protected void addHydroxyGroups() {
        String structureOH = "O |$1$|";
        if (!is("thymidine")) {
            StructureToken oxy1 = new StructureToken("hydroxy", structureOH);
            // Position 2 with one prime, i.e. 2'.
            oxy1.setLocantInParent(new SimpleLocant(2, 1));
            addHydroxyGroup(oxy1);
        }
        StructureToken oxy2 = new StructureToken("hydroxy", structureOH);
        oxy2.setLocantInParent(new SimpleLocant(3, 1));
        addHydroxyGroup(oxy2);

        StructureToken oxy3 = new StructureToken("hydroxy", structureOH);
        oxy3.setLocantInParent(new SimpleLocant(5, 1));
        addHydroxyGroup(oxy3);
    }

    protected void addHydroxyGroup(StructureToken oxy) {
        if (ignoredBySuffix(oxy)) {
            return;
        }
        ArrayList<Str> addToOxy = new ArrayList<Str>();
        Locant locant = oxy.locantInParent.getLocant(0);
        // A deoxy match returns at once, so the hydroxy is dropped and substituents already
        // collected stay on the nucleoside.
        for (int i = 0; i < substituentCount(); i++) {
            Str s = substituents.get(i);
            if (refersTo(s.getLocantInParent(), locant)) {
                if (s.is("deoxy")) {
                    if (s.substituents != null) {
                        throw new RuntimeException("TODO: use general deoxy");
                    }
                    removeSubstituent(i);
                    return;
                }
                addToOxy.add(s);
            }
        }
        // Substituents move only after the scan, so removeSubstituent cannot shift indices inside
        // the loop.
        while (!addToOxy.isEmpty()) {
            Str s = addToOxy.remove(0);
            if (s.isAcetate()) {
                setOxyToAttach(s);
            }
            // Each moved group goes to locant 1 of the hydroxy.
            oxy.addSubstituent(SimpleLocant.One, s);
            removeSubstituent(s);
        }
        addSubstituent(null, oxy, true);
    }

    private boolean refersTo(LocantList locant, Locant to) {
        if (locant == null || locant.size() != 1) {
            return false;
        }
        Locant l = locant.getLocant(0);
        // Matches one locant by value and primes, either a simple 3' or an element locant such as
        // O3' whose index is 3.
        if (l instanceof SimpleLocant && l.getParent() == to.getParent() && l.getValue() == to.getValue()) {
            return true;
        }
        if (l instanceof AtomLocant) {
            AtomLocant al = (AtomLocant) l;
            if (al.getLocantIndex() == to.getValue() && al.getParent() == to.getParent()) {
                return true;
            }
        }
        return false;
    }

    protected boolean ignoredBySuffix(StructureToken oxy) {
        Locant locant = oxy.locantInParent.getLocant(0);
        for (int i = 0; i < suffixCount(); i++) {
            Suffix s;
            Locant l;
            if ((s = getSuffix(i)).hasLocant()
                    && (l = s.getLocant().getLocant(0)) instanceof SimpleLocant
                    && l.getParent() == locant.getParent() && l.getValue() == locant.getValue()) {
                if (s.getType() == Suffix.ACID) {
                    return true;
                }
                if (s.getType() == 2 && isSubstituent()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setOxyToAttach(Str s) {
        MolAtom a = s.getEsterificationPoint();
        // Space-separated groups keep their esterification atom.
        if (a != null && !s.spaceSeparated) {
            s.removeEsterificationPoint(a);
            s.getParentMol().removeAtom(a);
        }
    }

}
