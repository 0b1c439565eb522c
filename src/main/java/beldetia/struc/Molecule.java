package beldetia.struc;

import beldetia.struc.sgroup.Expandable;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule that owns its atoms: adding an atom makes this its parent, adding a bond enters
 * it in both atoms' bond lists, and removing undoes both and takes the atom out of its
 * Sgroups. Each atom whose bonds change gets a {@link MolAtom#valenceCheck()}.
 */
public class Molecule extends MoleculeGraph {
    private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private boolean guiContracted;

    public Molecule() {
    }

    @Override
    public void add(MolAtom atom) {
        super.add(atom);
        atom.parent = this;
        atom.valenceCheck();
    }

    @Override
    public void add(MolBond bond) {
        super.add(bond);
        for (MolAtom atom : new MolAtom[]{bond.getAtom1(), bond.getAtom2()}) {
            if (!atom.bonds.contains(bond)) {
                atom.bonds.add(bond);
                atom.valenceCheck();
            }
        }
    }

    @Override
    public void removeAtom(MolAtom atom, int cleanupMode) {
        super.removeAtom(atom, cleanupMode);
        if (atom.parent == this) {
            atom.parent = null;
        }
        for (Sgroup sg : sgroups) {
            sg.atoms.remove(atom);
        }
    }

    @Override
    public void removeBond(MolBond bond) {
        super.removeBond(bond);
        for (MolAtom atom : new MolAtom[]{bond.getAtom1(), bond.getAtom2()}) {
            if (atom.bonds.remove(bond)) {
                atom.valenceCheck();
            }
        }
    }

    @Override
    public boolean isMolecule() {
        return true;
    }

    /**
     * Returns the molecules that hold the atoms of a reaction or an R-group molecule, or null
     * for a molecule that holds its atoms itself.
     */
    List<Molecule> components() {
        return null;
    }

    /**
     * Returns this molecule, or for a reaction or an R-group molecule a view of all the atoms
     * and bonds of its components.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        List<Molecule> parts = components();
        if (parts == null) {
            return this;
        }
        SelectionMolecule union = new SelectionMolecule();
        union.setDim(getDim());
        union.setOnlyFirstAtomInStereoCalculation(isOnlyFirstAtomInStereoCalculation());
        for (Molecule part : parts) {
            for (int i = 0; i < part.getAtomCount(); i++) {
                union.add(part.getAtom(i));
            }
            for (int i = 0; i < part.getBondCount(); i++) {
                union.add(part.getBond(i));
            }
        }
        return union;
    }

    /**
     * Returns the index of the atom in {@link #getGraphUnion()}, counted through the components
     * in their order without building the union.
     */
    @Override
    public int indexOf(MolAtom atom) {
        List<Molecule> parts = components();
        if (parts == null) {
            return super.indexOf(atom);
        }
        int offset = 0;
        for (Molecule part : parts) {
            int i = part.indexOf(atom);
            if (i >= 0) {
                return offset + i;
            }
            offset += part.getAtomCount();
        }
        return -1;
    }

    /**
     * Returns the dimension; that of a reaction or an R-group molecule is its components'.
     */
    @Override
    public int getDim() {
        List<Molecule> parts = components();
        if (parts == null || parts.isEmpty()) {
            return super.getDim();
        }
        int dim = 0;
        for (Molecule part : parts) {
            dim = Math.max(dim, part.getDim());
        }
        return dim;
    }

    @Override
    public void setDim(int dim) {
        super.setDim(dim);
        List<Molecule> parts = components();
        for (int i = 0; parts != null && i < parts.size(); i++) {
            parts.get(i).setDim(dim);
        }
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    /**
     * Returns the Sgroup with the fewest atoms that holds the atom, or null.
     */
    public Sgroup findSmallestSgroupContaining(MolAtom atom) {
        Sgroup smallest = null;
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(atom) && (smallest == null || sg.getAtomCount() < smallest.getAtomCount())) {
                smallest = sg;
            }
        }
        return smallest;
    }

    /**
     * Adds the atom to sg, entering sg in this molecule when it is new; with add false takes
     * the atom out of sg.
     */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean add) {
        if (!add) {
            sg.atoms.remove(atom);
            return;
        }
        if (!sg.atoms.contains(atom)) {
            sg.atoms.add(atom);
        }
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    /**
     * Drops the Sgroup; its atoms stay. Returns whether it was in this molecule.
     */
    public boolean ungroupSgroup(Sgroup sg) {
        return sgroups.remove(sg);
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    public void setGUIContracted(boolean contracted) {
        guiContracted = contracted;
    }

    /**
     * Whether the molecule holds an expandable Sgroup. The options are the callers'.
     */
    public boolean isExpandable(int opts) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the Sgroups expanded. The options are the callers'.
     */
    public void expandSgroups(int opts) {
        guiContracted = false;
    }
}
