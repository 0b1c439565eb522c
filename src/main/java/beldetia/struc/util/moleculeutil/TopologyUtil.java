package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring and bridge tests on a molecule graph.
 */
public class TopologyUtil {

    /**
     * Whether atom idx has three or more ring bonds.
     */
    public static boolean isBridgeHeadAtom(MoleculeGraph mol, int idx) {
        MolAtom atom = mol.getAtom(idx);
        int ringBonds = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (isRingBond(atom.getBond(i))) {
                ringBonds++;
            }
        }
        return ringBonds >= 3;
    }

    /**
     * Whether the two atoms of the bond stay connected without it.
     */
    private static boolean isRingBond(MolBond bond) {
        List<MolAtom> reached = new ArrayList<MolAtom>();
        reached.add(bond.getAtom1());
        for (int k = 0; k < reached.size(); k++) {
            MolAtom atom = reached.get(k);
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolAtom ligand = atom.getLigand(i);
                if (atom.getBond(i) == bond || reached.contains(ligand)) {
                    continue;
                }
                if (ligand == bond.getAtom2()) {
                    return true;
                }
                reached.add(ligand);
            }
        }
        return false;
    }
}
