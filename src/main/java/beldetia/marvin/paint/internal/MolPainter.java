package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Angle helpers of the painter.
 */
public class MolPainter {

    /**
     * Returns the largest free angle between the bond directions of the atom, taken as
     * atan2(dy, dx) in molecule coordinates, as {start angle, size}.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        int n = atom.getBondCount();
        int[] idx = new int[n];
        double[] angles = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom ligand = atom.getLigand(i);
            idx[i] = i;
            angles[i] = Math.atan2(ligand.getY() - atom.getY(), ligand.getX() - atom.getX());
        }
        return getLargestBondAngle2D(idx, angles);
    }

    /**
     * Returns the largest gap between the angles, taken in (-pi, pi] and sorted ascending
     * (idx alike), wrapping round, as {start angle, size}: {a, 2pi} for one angle a,
     * {0, 2pi} for none.
     */
    public static double[] getLargestBondAngle2D(int[] idx, double[] angles) {
        int n = angles.length;
        if (n == 0) {
            return new double[]{0, 2 * Math.PI};
        }
        for (int i = 0; i < n; i++) {
            angles[i] = Math.IEEEremainder(angles[i], 2 * Math.PI);
            if (angles[i] <= -Math.PI) {
                angles[i] += 2 * Math.PI;
            }
        }
        sortAngles(angles, idx, null);
        double start = angles[n - 1];
        double size = angles[0] + 2 * Math.PI - angles[n - 1];
        for (int i = 0; i + 1 < n; i++) {
            if (angles[i + 1] - angles[i] > size) {
                start = angles[i];
                size = angles[i + 1] - angles[i];
            }
        }
        return new double[]{start, size};
    }

    /**
     * Sorts the angles ascending and reorders idx, and other when not null, alike.
     */
    public static void sortAngles(double[] angles, int[] idx, int[] other) {
        for (int i = 1; i < angles.length; i++) {
            for (int j = i; j > 0 && angles[j - 1] > angles[j]; j--) {
                double a = angles[j];
                angles[j] = angles[j - 1];
                angles[j - 1] = a;
                swap(idx, j);
                swap(other, j);
            }
        }
    }

    private static void swap(int[] array, int j) {
        if (array != null) {
            int t = array[j];
            array[j] = array[j - 1];
            array[j - 1] = t;
        }
    }
}
