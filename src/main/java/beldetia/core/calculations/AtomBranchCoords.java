/*
 * Computes where new atoms should go when branching off an existing atom. In 2D the branches lie
 * in the atom's xy-plane, and in 3D they can point in any direction. The 2D path takes a start
 * angle and a step from the atom's existing bonds and places points on a circle whose radius is
 * the bond length. The 3D path picks a helper from the atom's bond count and the requested branch
 * count, and that helper moves preset points into line, trigonal or tetrahedral layouts. mkOrth
 * supplies unit vectors perpendicular to a reference direction. Combinations that no helper
 * handles leave the points at the atom's location.
 */
package beldetia.core.calculations;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords {
    /**
     * Places one branch at start+step from branchAngles2d and keeps the atom's z. With no bonds
     * that angle is 0+2π, which points along +x. With one bond it is dir+π, directly opposite the
     * neighbor.
     */
    public static DPoint3 branch2d(MolAtom atom, double bond_length) {
        double[] arr = branchAngles2d(atom, 1);
        double angle = arr[0] + arr[1];
        double x = atom.getX() + bond_length * Math.cos(angle);
        double y = atom.getY() + bond_length * Math.sin(angle);
        double z = atom.getZ();
        return new DPoint3(x, y, z);
    }

    /**
     * Returns the single point from branchCoords3d. With no bonds it lies at +y, and with four or
     * more bonds it is the atom's own location.
     */
    public static DPoint3 branch3d(MolAtom atom, double bond_length) {
        return branchCoords3d(atom, 1, bond_length)[0];
    }

    /**
     * Returns the start angle and the angular step for placing new branches in 2D.
     */
    public static double[] branchAngles2d(MolAtom atom, int branch_count) {
        double start = 0;
        int bonds = atom.getBondCount();
        double step = 0;
        if (bonds == 0) {
            step = 2 * Math.PI / branch_count;
        } else {
            double dir = 0.0;
            MolBond b0 = atom.getBond(0);
            MolAtom a0 = b0.getOtherAtom(atom);
            // A bond shorter than the threshold leaves dir at 0 instead of taking atan2 of a
            // near-zero vector.
            if (b0.getLength() >= 0.00005) {
                dir = Math.atan2(a0.getY() - atom.getY(), a0.getX() - atom.getX());
            }
            if (bonds == 1) {
                start = dir;
                // The full circle is cut into branch_count+1 gaps, with the existing bond counted
                // as one ray. For two branches the step is 2π/3, so they land at dir+120° and
                // dir+240°.
                step = 2 * Math.PI / (branch_count + 1);
            } else {
                // The returned pair is used as a start angle and an angular span. The span is
                // divided into branch_count+1 equal steps, so every branch falls strictly inside
                // it.
                double[] arr = GeomUtil.getLargestBondAngle2D(atom);
                start = arr[0];
                step = arr[1] / (branch_count + 1);
            }
        }
        return new double[]{start, step};
    }

    public static DPoint3[] branchCoords3d(MolAtom atom, int branch_count, double bond_length) {
        int bond_count = atom.getBondCount();
        DPoint3[] new_coords = new DPoint3[branch_count];
        // Each slot starts at the atom's location, and the helpers either add offsets to it or
        // overwrite it. Any other combination, such as three bonds with two branches or four or
        // more bonds, returns every point at the atom.
        for (int i = 0; i < branch_count; ++i) {
            new_coords[i] = atom.getLocation();
        }
        if (bond_count == 0) {
            branchFromSingleAtom3d(atom, new_coords, branch_count, bond_length);
        } else if (bond_count == 1) {
            branchFromOneBonded3d(atom, new_coords, branch_count, bond_length);
        } else if (bond_count == 2 && branch_count == 2) {
            doubleBranchFromTwoBonded3d(atom, new_coords, bond_length);
        } else if ((bond_count == 2 || bond_count == 3) && branch_count == 1) {
            singleBranch3d(atom, new_coords, bond_length);
        }
        return new_coords;
    }

    /**
     * With no bonds the layout uses the global axes: one branch at +y, two at ±y, three as a 120°
     * star in the xy-plane, and four as a tetrahedron. Any other count moves only points[0].
     */
    private static void branchFromSingleAtom3d(MolAtom atom, DPoint3[] points, int branch_count, double blength) {
        points[0].y += blength;
        if (branch_count == 2) {
            points[1].y -= blength;
        } else if (branch_count == 3) {
            double d = blength * Math.sqrt(0.75);
            points[1].x -= d;
            points[2].x += d;
            points[2].y = points[1].y = atom.getY() - blength / 2.0;
        } else if (branch_count == 4) {
            // Tetrahedron check: branch 1 sits at (0, -b/3, b√(8/9)) from the atom, with squared
            // length 1/9+8/9=1. Branches 2 and 3 sit at (∓b√(2/3), -b/3, -b√(2/9)), and
            // 2/3+1/9+2/9=1.
            double d = blength * Math.sqrt(2.0 / 3.0);
            points[2].x -= d;
            points[3].x += d;
            points[1].y = points[2].y = (points[3].y = atom.getY() - blength / 3.0);
            points[1].z += blength * Math.sqrt(8.0 / 9.0);
            points[2].z = points[3].z = atom.getZ() - blength * Math.sqrt(2.0 / 9.0);
        }
    }

    private static void branchFromOneBonded3d(MolAtom atom, DPoint3[] points, int branch_count, double bond_length) {
        MolAtom a = atom.getLigand(0);
        // p runs from the ligand through the atom, so new branches point away from the existing
        // bond.
        DPoint3 p = atom.getLocation();
        p.x -= a.getX();
        p.y -= a.getY();
        p.z -= a.getZ();
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        // After this call p is unit length, and p1 and p2 complete an orthonormal frame used for
        // the sideways offsets.
        mkOrth(p, p1, p2);
        if (branch_count == 1) {
            points[0].x += bond_length * p.x;
            points[0].y += bond_length * p.y;
            points[0].z += bond_length * p.z;
        } else if (branch_count == 2) {
            // Each branch has axial part b/2 and sideways part b√0.75, so it sits 60° from p. That
            // puts the two branches 120° apart and 120° from the ligand bond.
            double blength2 = bond_length * 0.5;
            double d = bond_length * Math.sqrt(0.75);
            double X = atom.getX() + blength2 * p.x;
            double Y = atom.getY() + blength2 * p.y;
            double Z = atom.getZ() + blength2 * p.z;
            points[0].x = X - d * p1.x;
            points[0].y = Y - d * p1.y;
            points[0].z = Z - d * p1.z;
            points[1].x = X + d * p1.x;
            points[1].y = Y + d * p1.y;
            points[1].z = Z + d * p1.z;
        } else if (branch_count == 3) {
            // An axial part of b/3 gives a cosine of -1/3 to the ligand bond, about 109.5°. The
            // sideways radius b√(8/9) goes wholly along p2 for the first point. The other two get
            // -b√(2/9) along p2 and ±b√(2/3) along p1, since 2/9+2/3=8/9.
            double X = atom.getX() + bond_length * p.x / 3.0;
            double Y = atom.getY() + bond_length * p.y / 3.0;
            double Z = atom.getZ() + bond_length * p.z / 3.0;
            double d1 = bond_length * Math.sqrt(8.0 / 9.0);
            points[0].x = X + d1 * p2.x;
            points[0].y = Y + d1 * p2.y;
            points[0].z = Z + d1 * p2.z;
            X -= d1 * p2.x / 2.0;
            Y -= d1 * p2.y / 2.0;
            Z -= d1 * p2.z / 2.0;
            d1 = bond_length * Math.sqrt(2.0 / 3.0);
            points[1].x = X - d1 * p1.x;
            points[1].y = Y - d1 * p1.y;
            points[1].z = Z - d1 * p1.z;
            points[2].x = X + d1 * p1.x;
            points[2].y = Y + d1 * p1.y;
            points[2].z = Z + d1 * p1.z;
        }
    }

    private static void doubleBranchFromTwoBonded3d(MolAtom a0, DPoint3[] points, double bond_length) {
        DPoint3 p = new DPoint3();
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        MolAtom a0_0 = a0.getLigand(0);
        MolAtom a0_1 = a0.getLigand(1);
        // p is the sum of the two vectors from the ligands into a0, which is the bisector pointing
        // away from both ligands.
        p.x = 2.0 * a0.getX() - a0_0.getX() - a0_1.getX();
        p.y = 2.0 * a0.getY() - a0_0.getY() - a0_1.getY();
        p.z = 2.0 * a0.getZ() - a0_0.getZ() - a0_1.getZ();
        double norm = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
        if (norm < 0.00005) {
            // the two ligands are collinear with the atom
            p.x = a0.getX() - a0_0.getX();
            p.y = a0.getY() - a0_0.getY();
            p.z = a0.getZ() - a0_0.getZ();
            // When the ligands lie on opposite sides of a0 on one line the bisector vanishes. The
            // branches then go perpendicular to that line, 180° apart.
            mkOrth(p, p1, p2);
            points[0].x -= bond_length * p1.x;
            points[0].y -= bond_length * p1.y;
            points[0].z -= bond_length * p1.z;
            points[1].x += bond_length * p1.x;
            points[1].y += bond_length * p1.y;
            points[1].z += bond_length * p1.z;
        } else {
            DPoint3 p3 = new DPoint3();
            p.x /= norm;
            p.y /= norm;
            p.z /= norm;
            // p1 is the cross product of the two ligand vectors, which is the normal of the plane
            // through a0 and its ligands. mkOrth normalizes it, and p2 and p3 are not read
            // afterwards.
            p1.x = (a0_0.getY() - a0.getY()) * (a0_1.getZ() - a0.getZ()) - (a0_0.getZ() - a0.getZ()) * (a0_1.getY() - a0.getY());
            p1.y = (a0_0.getZ() - a0.getZ()) * (a0_1.getX() - a0.getX()) - (a0_0.getX() - a0.getX()) * (a0_1.getZ() - a0.getZ());
            p1.z = (a0_0.getX() - a0.getX()) * (a0_1.getY() - a0.getY()) - (a0_0.getY() - a0.getY()) * (a0_1.getX() - a0.getX());
            mkOrth(p1, p2, p3);
            // Example: with a0 at the origin and ligands at (1,0,0) and (0,1,0), p = (-1,-1,0)/√2
            // and p1 = (0,0,1). The branches land at (-b/(2√2), -b/(2√2), ±b√0.75), 120° apart in
            // the plane perpendicular to the ligand plane.
            double d2 = bond_length * Math.sqrt(0.75);
            double X = a0.getX() + bond_length * p.x / 2.0;
            double Y = a0.getY() + bond_length * p.y / 2.0;
            double Z = a0.getZ() + bond_length * p.z / 2.0;
            points[0].x = X - d2 * p1.x;
            points[0].y = Y - d2 * p1.y;
            points[0].z = Z - d2 * p1.z;
            points[1].x = X + d2 * p1.x;
            points[1].y = Y + d2 * p1.y;
            points[1].z = Z + d2 * p1.z;
        }
    }

    private static void singleBranch3d(MolAtom atom, DPoint3[] points, double blength) {
        int b_cnt = atom.getBondCount();
        DPoint3 dir1 = new DPoint3();
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        dir1.x = 0.0;
        dir1.y = 0.0;
        dir1.z = 0.0;
        // Sums the vectors from each ligand to the atom, so the branch points away from the
        // ligands on average.
        for (int i = 0; i < b_cnt; ++i) {
            MolAtom li = atom.getLigand(i);
            dir1.x += atom.getX() - li.getX();
            dir1.y += atom.getY() - li.getY();
            dir1.z += atom.getZ() - li.getZ();
        }
        MolAtom a1 = atom.getLigand(0);
        MolAtom a2 = atom.getLigand(1);
        double norm = Math.sqrt(dir1.x * dir1.x + dir1.y * dir1.y + dir1.z * dir1.z);
        if (norm > 0.00005) {
            dir1.x /= norm;
            dir1.y /= norm;
            dir1.z /= norm;
        } else if (b_cnt == 3) {
            // planar arrangement: use the normal of the ligand plane
            dir1.x = (a1.getY() - atom.getY()) * (a2.getZ() - atom.getZ()) - (a1.getZ() - atom.getZ()) * (a2.getY() - atom.getY());
            dir1.y = (a1.getZ() - atom.getZ()) * (a2.getX() - atom.getX()) - (a1.getX() - atom.getX()) * (a2.getZ() - atom.getZ());
            dir1.z = (a1.getX() - atom.getX()) * (a2.getY() - atom.getY()) - (a1.getY() - atom.getY()) * (a2.getX() - atom.getX());
            norm = Math.sqrt(dir1.x * dir1.x + dir1.y * dir1.y + dir1.z * dir1.z);
            // If the plane normal is also near zero, norm stays below the threshold and the next
            // block handles it.
            if (norm >= 0.00005) {
                dir1.x /= norm;
                dir1.y /= norm;
                dir1.z /= norm;
            }
        }
        // This runs when the sum vanished with two bonds or the normal vanished with three.
        // Example: with ligands at (1,0,0) and (-1,0,0) around the origin, dir1 = (-1,0,0) and
        // mkOrth gives p1 = (0,-1,0), so the branch goes to (0,-b,0).
        if (norm < 0.00005) {
            dir1.x = atom.getX() - a1.getX();
            dir1.y = atom.getY() - a1.getY();
            dir1.z = atom.getZ() - a1.getZ();
            mkOrth(dir1, p1, p2);
            dir1.x = p1.x;
            dir1.y = p1.y;
            dir1.z = p1.z;
        }
        // This call only re-normalizes dir1, and p1 and p2 are not read afterwards.
        mkOrth(dir1, p1, p2);
        points[0].x = atom.getX() + blength * dir1.x;
        points[0].y = atom.getY() + blength * dir1.y;
        points[0].z = atom.getZ() + blength * dir1.z;
    }

    /**
     * Normalizes p0 and sets p1 and p2 to unit vectors orthogonal to it and to each other.
     */
    private static void mkOrth(DPoint3 p0, DPoint3 p1, DPoint3 p2) {
        // A vector shorter than 0.00005 is replaced by the x axis, so p0 is unit length after this
        // step.
        double norm = Math.sqrt(p0.x * p0.x + p0.y * p0.y + p0.z * p0.z);
        if (norm < 0.00005) {
            p0.x = 1.0;
            p0.y = 0.0;
            p0.z = 0.0;
        } else {
            p0.x /= norm;
            p0.y /= norm;
            p0.z /= norm;
        }
        // If x²+y² > 0.5 the xy part has length above √0.5. Otherwise z² ≥ 0.5, so the xz part
        // does. Either way the divisor is at least √0.5, and p1 is perpendicular to p0 by
        // construction, for example (-y, x, 0)·(x, y, z) = 0.
        if (p0.x * p0.x + p0.y * p0.y > 0.5) {
            norm = Math.sqrt(p0.x * p0.x + p0.y * p0.y);
            p1.x = -p0.y / norm;
            p1.y = p0.x / norm;
            p1.z = 0.0;
        } else {
            norm = Math.sqrt(p0.x * p0.x + p0.z * p0.z);
            p1.x = -p0.z / norm;
            p1.y = 0.0;
            p1.z = p0.x / norm;
        }
        // p2 = p0 × p1, which has unit length because both factors are unit vectors and
        // orthogonal.
        p2.x = p0.y * p1.z - p0.z * p1.y;
        p2.y = p0.z * p1.x - p0.x * p1.z;
        p2.z = p0.x * p1.y - p0.y * p1.x;
    }
}
