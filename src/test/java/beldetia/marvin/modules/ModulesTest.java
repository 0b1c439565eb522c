/*
 * Loads plug-in modules by name through MarvinModule.load and drives them through
 * CallbackIface.callback, using a command string plus arguments, or through modfunc for the
 * painter. Hydrogenize adds and removes hydrogens and lone-pair atoms, and can put removed 3D
 * hydrogens back in place. The LonePairCounter and AtomBranchCoords modules are checked against
 * known results. The painter is tested by rendering into an image, collecting dark pixels with
 * paint, and counting touching groups with clusters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import static beldetia.struc.TestMolecules.atom;
import static beldetia.struc.TestMolecules.count;
import static beldetia.struc.TestMolecules.distance;
import static beldetia.struc.TestMolecules.ethanol;
import static beldetia.struc.TestMolecules.hydrogen;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModulesTest {

    private static CallbackIface load(String name) {
        // A null second argument is passed to every load; a name with no matching module returns
        // null, as checked at the end of the file.
        return (CallbackIface) MarvinModule.load(name, null);
    }

    @Test
    void hydrogenizeAddsAndRemovesHydrogens() {
        Molecule m = ethanol(2);
        CallbackIface module = load("Hydrogenize");
        // Ethanol needs 3 + 2 + 1 = 6 hydrogens; they are appended after the three heavy atoms, at
        // indices 3 to 8.
        assertSame(m, module.callback("add", new Object[]{m}));
        assertEquals(6, count(m, 1));
        for (int i = 3; i < 9; i++) {
            assertEquals(1.54, distance(m.getAtom(i), m.getAtom(i).getLigand(0)), 1e-9);
        }
        // the first hydrogen of the methyl carbon at the module's first branch angle
        assertEquals(Math.toRadians(120), Math.atan2(m.getAtom(3).getY(), m.getAtom(3).getX()), 1e-3);
        // Removing with argument 1 drops every explicit hydrogen and turns the methyl's three back
        // into implicit ones.
        assertSame(m, module.callback("rm", new Object[]{m, 1}));
        assertEquals(3, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        // An unknown command gives null, and so does an add given an empty atom array.
        assertNull(module.callback("other", new Object[]{m}));
        assertNull(module.callback("add", new Object[]{m, 0, new MolAtom[0]}));
    }

    @Test
    void hydrogenizeCleansUnlessModeIsOne() {
        // Mode 0 and mode 1 are run on the same layout: carbon 0, oxygen 1 and neon 2, so added
        // hydrogens start at index 3.
        for (int mode : new int[]{0, 1}) {
            Molecule m = new Molecule();
            MolAtom c = atom(m, 6, 0, 0, 0);
            m.add(new MolBond(c, atom(m, 8, -1.54, 0, 0)));
            // The neon is placed 0.3 off the carbon's free side, where a hydrogen would otherwise
            // land.
            MolAtom ne = atom(m, 10, 1.54, 0.3, 0);
            m.setDim(2);
            load("Hydrogenize").callback("add", new Object[]{m, mode});
            boolean clear = true;
            for (int i = 3; i < m.getAtomCount(); i++) {
                // The 0.77 limit is half the 1.54 bond length used for the new hydrogens.
                clear &= distance(m.getAtom(i), ne) > 0.77;
            }
            // Only mode 0 is expected to keep every hydrogen clear of the neon.
            assertEquals(mode == 0, clear);
        }
    }

    @Test
    void hydrogenizePutsHydrogensBackWhereTheyWereIn3D() {
        Molecule m = ethanol(3);
        MolAtom o = m.getAtom(2);
        hydrogen(m, o, 3.1, 0.2, 0.9);
        CallbackIface module = load("Hydrogenize");
        // The same module instance handles both the remove and the add, and the asserted
        // coordinates are matched exactly, with no tolerance.
        module.callback("rm", new Object[]{m, 1});
        assertEquals(3, m.getAtomCount());
        module.callback("add", new Object[]{m, 0, new MolAtom[]{o}});
        MolAtom h = o.getLigand(1);
        assertArrayEquals(new double[]{3.1, 0.2, 0.9}, new double[]{h.getX(), h.getY(), h.getZ()});
    }

    @Test
    void hydrogenizeAddsAndRemovesLonePairs() {
        Molecule m = ethanol(2);
        CallbackIface module = load("Hydrogenize");
        // Two atoms of number 111 are added to the oxygen, raising its bond count from 1 to 3.
        module.callback("addLP", new Object[]{m, 0, new MolAtom[]{m.getAtom(2)}});
        assertEquals(2, count(m, 111));
        assertEquals(3, m.getAtom(2).getBondCount());
        // After rmLP the lone-pair atoms are gone and the oxygen's single implicit hydrogen is
        // intact.
        module.callback("rmLP", new Object[]{m});
        assertEquals(3, m.getAtomCount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
    }

    @Test
    void lonePairCounterModuleCounts() {
        // Here the callback receives the molecule itself rather than wrapped in an Object array.
        assertArrayEquals(new int[]{0, 0, 2}, (int[]) load("LonePairCounter").callback("getLonePairCount", ethanol(2)));
        assertArrayEquals(new int[3], (int[]) load("LonePairCounter").callback("getImplicitRadicalCount", ethanol(2)));
        assertArrayEquals(new int[3], (int[]) load("LonePairCounter").callback("getExplicitLonePairCount", ethanol(2)));
        Molecule m = new Molecule();
        MolAtom n = new MolAtom(7, 0, 0, 0);
        n.setCharge(1);
        m.add(n);
        assertEquals(LonePairCounter.IUM, LonePairCounter.getIonicType(m, n));
    }

    @Test
    void atomBranchCoordsModulePlacesBranches() {
        Molecule m = ethanol(3);
        CallbackIface module = load("AtomBranchCoords");
        DPoint3 p = (DPoint3) module.callback("branch2d", new Object[]{m.getAtom(2), 1.5});
        // The oxygen sits at (2.667, 0), so the new point lies 1.5 from it in the xy plane.
        assertEquals(1.5, Math.hypot(p.x - 2.667, p.y), 1e-9);
        assertTrue(module.callback("branch3d", new Object[]{m.getAtom(1), 1.5}) instanceof DPoint3);
        MolAtom alone = new MolAtom(6, 1, 2, 3);
        // Adding a third argument of 4 makes branch3d return an array of four points, even for an
        // atom that belongs to no molecule.
        DPoint3[] points = (DPoint3[]) module.callback("branch3d", new Object[]{alone, 1.5, 4});
        assertEquals(4, points.length);
        for (DPoint3 q : points) {
            assertEquals(1.5, Math.sqrt(Math.pow(q.x - 1, 2) + Math.pow(q.y - 2, 2) + Math.pow(q.z - 3, 2)), 1e-9);
        }
    }

    /** Paints the atom's lone pairs and charge and returns the dark pixels. */
    private static List<int[]> paint(MolAtom atom, int lonePairs) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        g.setColor(Color.BLACK);
        CTransform3D tr = new CTransform3D();
        // Model x maps to 40x + 50 and model y to −40y + 100, so the oxygen at (2.667, 0) lands at
        // (156.7, 100).
        tr.setScaleAndShift(40, -40, 40, 50, 100, 0);
        // The argument array holds the graphics, two transforms, the atom, a 15-pixel distance,
        // the lone-pair count, a flag and the font, in that order.
        Object[] args = {g, tr, tr, atom, 15.0, lonePairs, false, new Font(Font.SANS_SERIF, Font.BOLD, 14)};
        ((MarvinModule) MarvinModule.load("LonePairPainter", null)).modfunc(args);
        List<int[]> dark = new ArrayList<int[]>();
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // On a white background, a low blue channel marks a pixel that was drawn in black.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    dark.add(new int[]{x, y});
                }
            }
        }
        return dark;
    }

    /** Counts the groups of pixels that touch each other. */
    private static int clusters(List<int[]> pixels) {
        // Runs a breadth-first fill with 8-neighbour adjacency. The queue grows while it is
        // scanned, and each pixel compares itself against the whole list, so cost grows with the
        // square of the pixel count.
        int count = 0;
        boolean[] seen = new boolean[pixels.size()];
        for (int s = 0; s < pixels.size(); s++) {
            if (seen[s]) {
                continue;
            }
            count++;
            List<int[]> queue = new ArrayList<int[]>();
            queue.add(pixels.get(s));
            seen[s] = true;
            for (int q = 0; q < queue.size(); q++) {
                for (int i = 0; i < pixels.size(); i++) {
                    if (!seen[i] && Math.abs(pixels.get(i)[0] - queue.get(q)[0]) <= 1
                            && Math.abs(pixels.get(i)[1] - queue.get(q)[1]) <= 1) {
                        seen[i] = true;
                        queue.add(pixels.get(i));
                    }
                }
            }
        }
        return count;
    }

    @Test
    void lonePairPainterDrawsPairsAwayFromTheBond() {
        Molecule m = ethanol(2);
        MolAtom o = m.getAtom(2);
        List<int[]> dark = paint(o, 2);
        // Two pairs of two dots each give four separate groups.
        assertEquals(4, clusters(dark));
        // on screen the oxygen is at (156.7, 100) and its bond points up and to the left
        for (int[] p : dark) {
            // The carbon maps to (103.4, 69.2), so the bond vector from the oxygen is (−53.4,
            // −30.8); a negative dot product with it puts each pixel on the far side of the bond.
            assertTrue((p[0] - 156.7) * -53.4 + (p[1] - 100) * -30.8 < 0);
            assertEquals(15, Math.hypot(p[0] - 156.7, p[1] - 100), 3);
        }
    }

    @Test
    void lonePairPainterDrawsARadicalDotAndTheChargeUnlessTheGroupShowsIt() {
        Molecule m = ethanol(2);
        MolAtom c = m.getAtom(0);
        c.setRadical(1);
        // A radical with no pairs and no charge draws a single dot.
        assertEquals(1, clusters(paint(c, 0)));
        MolAtom o = m.getAtom(2);
        o.setCharge(-1);
        assertTrue(paint(o, 0).size() > 0);
        Sgroup sg = new Sgroup(0);
        sg.setChargeLocation(2);
        // Once the oxygen belongs to a group with charge location 2, the painter draws nothing for
        // its −1 charge.
        m.setSgroupParent(o, sg, true);
        assertEquals(0, paint(o, 0).size());
        assertEquals("+", LonePairPainter.getChargeString(1));
        assertEquals("2+", LonePairPainter.getChargeString(2));
        // Minus one is written as an en dash, while −2 uses a plain hyphen after the digit.
        assertEquals("\u2013", LonePairPainter.getChargeString(-1));
        assertEquals("2-", LonePairPainter.getChargeString(-2));
        assertNull(MarvinModule.load("NoSuchModule", null));
    }
}
