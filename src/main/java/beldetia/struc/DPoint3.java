package beldetia.struc;

/**
 * A point or vector in 3D.
 */
public class DPoint3 {
    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the direction of point (x, y) seen from this point, in (-pi, pi], on a screen
     * whose y axis grows downwards: the angle turns counter-clockwise on the screen.
     */
    public double angle2D(double x, double y) {
        return Math.atan2(this.y - y, x - this.x);
    }
}
