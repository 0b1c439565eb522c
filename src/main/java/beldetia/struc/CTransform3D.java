package beldetia.struc;

/**
 * An affine transform of 3D points: a 3x3 matrix followed by a shift.
 * It is the identity when made.
 */
public class CTransform3D {
    private final double[][] m = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}};

    /**
     * Applies the transform to p in place.
     */
    public void transform(DPoint3 p) {
        double x = p.x, y = p.y, z = p.z;
        p.x = m[0][0] * x + m[0][1] * y + m[0][2] * z + m[0][3];
        p.y = m[1][0] * x + m[1][1] * y + m[1][2] * z + m[1][3];
        p.z = m[2][0] * x + m[2][1] * y + m[2][2] * z + m[2][3];
    }

    /**
     * Makes this transform a scaling by (sx, sy, sz) followed by a shift by (dx, dy, dz).
     * A negative sy flips the y axis, as molecule coordinates need on a screen.
     */
    public void setScaleAndShift(double sx, double sy, double sz, double dx, double dy, double dz) {
        double[][] s = {{sx, 0, 0, dx}, {0, sy, 0, dy}, {0, 0, sz, dz}};
        for (int i = 0; i < 3; i++) {
            System.arraycopy(s[i], 0, m[i], 0, 4);
        }
    }
}
