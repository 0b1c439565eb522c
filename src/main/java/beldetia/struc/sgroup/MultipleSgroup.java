package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiple group (type 1): its atoms repeat a unit, and the atoms of that unit are marked.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private final List<MolAtom> repeatingUnit = new ArrayList<MolAtom>();

    public MultipleSgroup() {
        super(1);
    }

    public boolean isRepeatingUnitAtom(MolAtom atom) {
        return repeatingUnit.contains(atom) && hasAtom(atom);
    }

    /**
     * Marks the atom as one of the repeating unit; it also becomes an atom of the group.
     */
    public void addRepeatingUnitAtom(MolAtom atom) {
        if (!repeatingUnit.contains(atom)) {
            repeatingUnit.add(atom);
        }
        if (!hasAtom(atom)) {
            atoms.add(atom);
        }
    }

    public void removeRepeatingUnitAtom(MolAtom atom) {
        repeatingUnit.remove(atom);
    }
}
