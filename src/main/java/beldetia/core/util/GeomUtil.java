package beldetia.core.util;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MolAtom;

/**
 * Geometry helpers.
 */
public class GeomUtil {

    /**
     * Returns the largest free angle between the bonds of the atom in 2D, as
     * {start angle, size}; see {@link MolPainter#getLargestBondAngle2D(MolAtom)}.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        return MolPainter.getLargestBondAngle2D(atom);
    }
}
