package beldetia.struc.prop;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The 3D positions of the hydrogens removed from a molecule, heavy atom to positions, so that
 * adding them back puts them where they were.
 */
public class MHCoords3DProp {
    private final Map<MolAtom, DPoint3[]> map;
    private final MoleculeGraph graph;
    /** Where each heavy atom was when the property was made. */
    private final Map<MolAtom, DPoint3> locations = new IdentityHashMap<MolAtom, DPoint3>();

    public MHCoords3DProp(Map<MolAtom, DPoint3[]> map, MoleculeGraph graph) {
        this.map = map;
        this.graph = graph;
        for (MolAtom atom : map.keySet()) {
            locations.put(atom, atom.getLocation());
        }
    }

    /**
     * Returns the stored positions of the atoms that are in mg.
     */
    public Map<MolAtom, DPoint3[]> getMap(MoleculeGraph mg) {
        Map<MolAtom, DPoint3[]> result = new HashMap<MolAtom, DPoint3[]>();
        for (Map.Entry<MolAtom, DPoint3[]> e : map.entrySet()) {
            if (mg.indexOf(e.getKey()) >= 0) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * Whether each atom of the map is still in its graph and has not moved since the property
     * was made.
     */
    public boolean isValid() {
        for (Map.Entry<MolAtom, DPoint3> e : locations.entrySet()) {
            MolAtom atom = e.getKey();
            DPoint3 p = e.getValue();
            if (graph.indexOf(atom) < 0 || atom.getX() != p.x || atom.getY() != p.y || atom.getZ() != p.z) {
                return false;
            }
        }
        return true;
    }
}
