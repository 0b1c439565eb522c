package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms in a molecule. Types: 0 abbreviation (superatom), 1 multiple group.
 * Atoms join it through {@link Molecule#setSgroupParent(MolAtom, Sgroup, boolean)}.
 */
public class Sgroup {
    protected final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final int type;
    private Sgroup parentSgroup;
    private int chargeLocation;

    public Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public boolean hasAtom(MolAtom atom) {
        return atoms.contains(atom);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    /**
     * Returns the bonds with exactly one atom in the group.
     */
    public MolBond[] findCrossingBonds() {
        List<MolBond> crossing = new ArrayList<MolBond>();
        for (MolAtom atom : atoms) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (!hasAtom(atom.getLigand(i))) {
                    crossing.add(atom.getBond(i));
                }
            }
        }
        return crossing.toArray(new MolBond[0]);
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup parent) {
        parentSgroup = parent;
    }

    /**
     * Returns where the charge of the group's atoms is shown: 2 on the group itself.
     */
    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int chargeLocation) {
        this.chargeLocation = chargeLocation;
    }
}
