package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * An atom that leaves in a reaction or a polymerisation; no hydrogens are added to it.
 */
public class LeavingGroupAtom extends MolAtom {
    public LeavingGroupAtom(int atno, double x, double y, double z) {
        super(atno, x, y, z);
    }
}
