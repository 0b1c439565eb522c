package beldetia.calculations.clean;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Partial clean of coordinates.
 */
public class Cleaner {

    /**
     * In 2D, turns each atom that is not listed in fixed, has one neighbour and lies closer
     * than half its bond length to another atom around that neighbour, at the same distance,
     * to where it is farthest from the other atoms. Other dimensions need nothing.
     * The options are the callers'.
     */
    public static void partialClean(MoleculeGraph mg, int dim, int[] fixed, String opts) {
        if (dim != 2) {
            return;
        }
        boolean[] isFixed = new boolean[mg.getAtomCount()];
        for (int i : fixed) {
            if (i >= 0 && i < isFixed.length) {
                isFixed[i] = true;
            }
        }
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom atom = mg.getAtom(i);
            if (isFixed[i] || atom.getBondCount() != 1) {
                continue;
            }
            MolAtom centre = atom.getLigand(0);
            double length = atom.getBond(0).getLength();
            if (nearest(mg, atom, centre, atom.getX(), atom.getY()) >= length / 2) {
                continue;
            }
            double start = Math.atan2(atom.getY() - centre.getY(), atom.getX() - centre.getX());
            double best = start;
            double bestDistance = -1;
            for (int step = 0; step < 360; step++) {
                double angle = start + step * Math.PI / 180;
                double d = nearest(mg, atom, centre, centre.getX() + length * Math.cos(angle),
                        centre.getY() + length * Math.sin(angle));
                if (d > bestDistance) {
                    bestDistance = d;
                    best = angle;
                }
            }
            atom.setLocation(new DPoint3(centre.getX() + length * Math.cos(best),
                    centre.getY() + length * Math.sin(best), atom.getZ()));
        }
    }

    /**
     * Returns the distance from (x, y) to the nearest atom of mg other than atom and centre.
     */
    private static double nearest(MoleculeGraph mg, MolAtom atom, MolAtom centre, double x, double y) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom other = mg.getAtom(i);
            if (other != atom && other != centre) {
                min = Math.min(min, Math.hypot(other.getX() - x, other.getY() - y));
            }
        }
        return min;
    }
}
