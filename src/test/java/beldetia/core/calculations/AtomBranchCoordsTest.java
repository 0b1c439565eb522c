/*
 * Checks where AtomBranchCoords puts new bond ends around a centre atom. In 2D a new point either
 * continues a straight chain or points into the widest free angle. In 3D every point must sit at
 * the requested bond length for each mix of existing bonds and new branches, and four branches
 * from a bare centre must form a tetrahedron.
 */
package beldetia.core.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static beldetia.struc.TestMolecules.atom;
import static beldetia.struc.TestMolecules.ethanol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AtomBranchCoordsTest {

    @Test
    void branch2dExtendsAChainInLine() {
        // c1 sits at (0,0) and c2 at (1,1), so one more step of length sqrt(2) along c1→c2 gives
        // (1,1)+(1,1) = (2,2).
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0, 0);
        MolAtom c2 = atom(m, 6, 1, 1, 0);
        m.add(new MolBond(c1, c2));
        DPoint3 p = AtomBranchCoords.branch2d(c2, Math.sqrt(2));
        assertArrayEquals(new double[]{2, 2, 0}, new double[]{p.x, p.y, p.z}, 1e-9);
    }

    @Test
    void branch2dBisectsTheLargestFreeAngle() {
        // the middle carbon of ethanol has its bonds at -150 and -30 degrees
        MolAtom c = ethanol(2).getAtom(1);
        // The free gap runs anticlockwise from -30° to 210°, so it is 240° wide; the expected 80°
        // is one third of that gap.
        double[] angles = AtomBranchCoords.branchAngles2d(c, 2);
        assertArrayEquals(new double[]{Math.toRadians(-30), Math.toRadians(80)}, angles, 1e-3);
        // A single branch bisects the 240° gap: -30° + 120° = 90°, straight up from the carbon.
        DPoint3 p = AtomBranchCoords.branch2d(c, 1);
        assertEquals(Math.toRadians(90), Math.atan2(p.y - c.getY(), p.x - c.getX()), 1e-3);
    }

    @Test
    void branch3dPlacesEveryPointAtTheBondLength() {
        Molecule m = new Molecule();
        MolAtom centre = atom(m, 6, 1, 2, 3);
        // These are parallel arrays of (existing bonds, new branches) pairs covering every case
        // with at most four in total: 0 with 1–4, 1 with 1–3, 2 with 1–2, 3 with 1.
        int[] bonds = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
        int[] branches = {1, 2, 3, 4, 1, 2, 3, 1, 2, 1};
        double[][] ligands = {{2, 2.5, 3}, {0.2, 2.4, 3.5}, {1, 1, 2.6}};
        for (int k = 0; k < bonds.length; k++) {
            // The bond counts never fall from one case to the next, so ligands are only added and
            // the current bond count indexes the next ligand position.
            while (centre.getBondCount() < bonds[k]) {
                double[] l = ligands[centre.getBondCount()];
                m.add(new MolBond(centre, atom(m, 6, l[0], l[1], l[2])));
            }
            // One branch goes through branch3d, which returns a single point; larger counts go
            // through branchCoords3d, which returns an array.
            DPoint3[] points = branches[k] == 1 ? new DPoint3[]{AtomBranchCoords.branch3d(centre, 1.5)}
                    : AtomBranchCoords.branchCoords3d(centre, branches[k], 1.5);
            assertEquals(branches[k], points.length);
            for (DPoint3 p : points) {
                assertEquals(1.5, Math.sqrt(Math.pow(p.x - 1, 2) + Math.pow(p.y - 2, 2) + Math.pow(p.z - 3, 2)), 1e-9,
                        bonds[k] + " bonds, " + branches[k] + " branches");
            }
            // Only the first point is compared with the other three; for a regular tetrahedron
            // with radius 1.5, each edge is 1.5·sqrt(8/3) ≈ 2.449.
            if (branches[k] == 4) {
                for (int i = 1; i < 4; i++) {
                    assertEquals(1.5 * Math.sqrt(8.0 / 3), Math.sqrt(Math.pow(points[i].x - points[0].x, 2)
                            + Math.pow(points[i].y - points[0].y, 2) + Math.pow(points[i].z - points[0].z, 2)), 1e-9);
                }
            }
        }
    }
}
