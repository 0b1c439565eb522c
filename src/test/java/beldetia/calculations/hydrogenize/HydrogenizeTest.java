/*
 * Exercises Hydrogenize on small molecules built by the TestMolecules helpers. It checks that
 * implicit hydrogens become explicit atoms and go back again in 0D, 2D and 3D. It checks that
 * stereo parity, wedge flags and cis/trans flags survive these changes. It also covers reactions,
 * R-group molecules and selections, and the mode bits and Sgroups that keep a hydrogen from being
 * removed. Lone pairs, bridgehead detection and the list of removable hydrogens are tested as
 * well.
 */
package beldetia.calculations.hydrogenize;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import org.junit.jupiter.api.Test;

import static beldetia.struc.TestMolecules.atom;
import static beldetia.struc.TestMolecules.centre;
import static beldetia.struc.TestMolecules.count;
import static beldetia.struc.TestMolecules.distance;
import static beldetia.struc.TestMolecules.ethanol;
import static beldetia.struc.TestMolecules.hydrogen;
import static beldetia.struc.TestMolecules.norbornane;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HydrogenizeTest {

    @Test
    void addsHydrogensIn2D() {
        Molecule m = ethanol(2);
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m));
        // The three heavy atoms gain 3 + 2 + 1 = 6 hydrogens, giving 9 atoms and 2 + 6 = 8 bonds.
        assertEquals(9, m.getAtomCount());
        assertEquals(8, m.getBondCount());
        for (int i = 0; i < 9; i++) {
            MolAtom a = m.getAtom(i);
            assertEquals(0, a.getImplicitHcount());
            if (a.getAtno() == 1) {
                assertEquals(1.54, distance(a, a.getLigand(0)), 1e-9);
                for (int j = 0; j < 9; j++) {
                    // No other atom may sit within half the 2D bond length, 0.77.
                    assertTrue(j == i || distance(a, m.getAtom(j)) > 0.77);
                }
            }
        }
    }

    @Test
    void cleanMovesAHydrogenOffAnotherAtomUnlessModeIsOne() {
        for (int mode : new int[]{33, 1}) {
            Molecule m = new Molecule();
            MolAtom c = atom(m, 6, 0, 0, 0);
            m.add(new MolBond(c, atom(m, 8, -1.54, 0, 0)));
            // The neon sits close to the carbon, on the side where the carbon's added hydrogens
            // can fall, at 1.54 from it.
            MolAtom ne = atom(m, 10, 1.54, 0.3, 0);
            m.setDim(2);
            assertTrue(Hydrogenize.convertImplicitHToExplicit(m, null, mode));
            // Atoms 0 to 2 are the carbon, oxygen and neon, so index 3 is the carbon's first added
            // hydrogen.
            MolAtom h = m.getAtom(3);
            assertEquals(1, h.getAtno());
            assertEquals(1.54, distance(h, c), 1e-9);
            // the branch angles put the first hydrogen of the carbon straight below it
            if (mode == 1) {
                assertEquals(-1.54, h.getY(), 1e-9);
            }
            boolean clear = true;
            for (int i = 3; i < m.getAtomCount(); i++) {
                clear &= distance(m.getAtom(i), ne) > 0.77;
            }
            // With mode 33 every added hydrogen is expected to end up more than 0.77 from the
            // neon. With mode 1 at least one stays within that distance.
            assertEquals(mode != 1, clear);
        }
    }

    @Test
    void stereoCentreKeepsItsParityWhenHydrogensComeAndGo() {
        Molecule m = centre(false);
        // The parity must be non-zero, so the test really covers a stereo centre.
        int parity = m.getLocalParity(0);
        assertNotEquals(0, parity);
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m));
        assertEquals(5, m.getAtomCount());
        assertEquals(parity, m.getLocalParity(0));
        assertTrue(Hydrogenize.convertExplicitHToImplicit(m));
        assertEquals(parity, m.getLocalParity(0));
    }

    @Test
    void removingAWedgedHydrogenMovesTheWedge() {
        for (boolean onlyFirst : new boolean[]{false, true}) {
            Molecule m = centre(true);
            MolAtom h = m.getAtom(4);
            int parity = m.getLocalParity(0);
            // Both settings of the first-atom-only flag must give the same parity and leave one
            // wedge.
            m.setOnlyFirstAtomInStereoCalculation(onlyFirst);
            assertTrue(Hydrogenize.convertExplicitHToImplicit(m, new MolAtom[]{h}, 33));
            assertEquals(4, m.getAtomCount());
            assertEquals(parity, m.getLocalParity(0));
            int wedges = 0;
            for (int i = 0; i < m.getBondCount(); i++) {
                // Masking with 0x30 counts a bond whether it is UP, DOWN or WAVY.
                wedges += (m.getBond(i).getFlags() & StereoConstants.STEREO1_MASK) != 0 ? 1 : 0;
            }
            assertEquals(1, wedges);
        }
    }

    @Test
    void addsHydrogensIn3DAtCovalentDistance() {
        Molecule m = ethanol(3);
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m));
        assertEquals(9, m.getAtomCount());
        // Atoms 3 to 8 are the six added hydrogens. In 3D they are expected at 1.05 from oxygen
        // and 1.09 from carbon, not at the 2D length 1.54.
        for (int i = 3; i < 9; i++) {
            MolAtom h = m.getAtom(i);
            double expected = h.getLigand(0).getAtno() == 8 ? 1.05 : 1.09;
            assertEquals(expected, distance(h, h.getLigand(0)), 1e-9);
        }
    }

    @Test
    void hydrogensRemovedIn3DComeBackWhereTheyWere() {
        Molecule m = ethanol(3);
        MolAtom o = m.getAtom(2);
        hydrogen(m, o, 3.1, 0.2, 0.9);
        assertTrue(Hydrogenize.convertExplicitHToImplicit(m));
        assertEquals(3, m.getAtomCount());
        assertEquals(1, o.getImplicitHcount());
        // Only the oxygen is given, so only its one implicit hydrogen returns. Ligand 0 is the
        // carbon, which makes ligand 1 the new hydrogen.
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m, new MolAtom[]{o}));
        MolAtom h = o.getLigand(1);
        assertEquals(1, h.getAtno());
        // The coordinates are compared without tolerance: the stored position must come back
        // exactly.
        assertArrayEquals(new double[]{3.1, 0.2, 0.9}, new double[]{h.getX(), h.getY(), h.getZ()});
    }

    @Test
    void addsHydrogensWithoutCoordinatesIn0D() {
        Molecule m = ethanol(0);
        assertTrue(Hydrogenize.addHAtoms(m));
        assertEquals(9, m.getAtomCount());
        MolAtom h = m.getAtom(8);
        assertEquals(1, h.getAtno());
        // In 0D the new hydrogen gets no position, so the sum of its squared coordinates is
        // exactly 0.
        assertEquals(0, h.getX() * h.getX() + h.getY() * h.getY() + h.getZ() * h.getZ());
    }

    @Test
    void addsHydrogensToEachComponentOfAReactionAndAnRgroupMolecule() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(ethanol(2));
        rxn.addProduct(ethanol(2));
        assertTrue(Hydrogenize.convertImplicitHToExplicit(rxn));
        assertEquals(9, rxn.getReactant(0).getAtomCount());
        assertEquals(9, rxn.getProduct(0).getAtomCount());
        // The hydrogen must belong to the product molecule itself, not to the reaction that holds
        // it.
        assertSame(rxn.getProduct(0), rxn.getProduct(0).getAtom(8).getParent());

        RgMolecule rg = new RgMolecule();
        rg.setRoot(ethanol(2));
        rg.addRgroupMember(0, ethanol(2));
        assertTrue(Hydrogenize.convertImplicitHToExplicit(rg));
        assertEquals(9, rg.getRoot().getAtomCount());
        assertEquals(9, rg.getRgroupMember(0, 0).getAtomCount());

        assertTrue(Hydrogenize.convertExplicitHToImplicit(rxn));
        assertTrue(Hydrogenize.convertExplicitHToImplicit(rg));
        assertEquals(3, rxn.getProduct(0).getAtomCount());
        assertEquals(3, rg.getRgroupMember(0, 0).getAtomCount());
        // The root's oxygen regains exactly its one implicit hydrogen after the round trip.
        assertEquals(1, rg.getRoot().getAtom(2).getImplicitHcount());
    }

    @Test
    void removesHydrogensFromEveryRgroupMemberBesideAOneAtomMember() {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(ethanol(2));
        Molecule sodium = new Molecule();
        atom(sodium, 11, 0, 0, 0);
        sodium.setDim(2);
        rg.addRgroupMember(0, sodium);
        rg.addRgroupMember(0, ethanol(2));
        rg.addRgroupMember(1, ethanol(2));
        assertTrue(Hydrogenize.convertImplicitHToExplicit(rg));
        assertEquals(9, rg.getRgroupMember(1, 0).getAtomCount());

        assertTrue(Hydrogenize.convertExplicitHToImplicit(rg));
        // The one-atom sodium member keeps its single atom. The ethanol members in both R-groups
        // drop back to 3 atoms.
        assertEquals(1, sodium.getAtomCount());
        assertEquals(3, rg.getRgroupMember(0, 1).getAtomCount());
        assertEquals(3, rg.getRgroupMember(1, 0).getAtomCount());
    }

    @Test
    void addsNoHydrogensToLeavingGroupAtomsNorOutsideTheRepeatingUnit() {
        Molecule m = ethanol(2);
        MolAtom leaving = new LeavingGroupAtom(8, -1.334, 0.77, 0);
        m.add(leaving);
        m.add(new MolBond(m.getAtom(0), leaving));
        MultipleSgroup sg = new MultipleSgroup();
        m.setSgroupParent(m.getAtom(1), sg, true);
        m.setSgroupParent(m.getAtom(2), sg, true);
        sg.addRepeatingUnitAtom(m.getAtom(1));
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m));
        // The leaving group atom gets no hydrogen, so it keeps only its bond to atom 0.
        assertEquals(1, leaving.getBondCount());
        // Atom 2 is in the multiple group but outside its repeating unit, so it gets no hydrogen
        // and keeps one bond.
        assertEquals(1, m.getAtom(2).getBondCount());
        assertEquals(4, m.getAtom(1).getBondCount());
        // Atom 1 is in the repeating unit: it has 2 heavy neighbours plus 2 new hydrogens, 4 bonds
        // in all. The last hydrogen, ligand 3, must join the repeating unit too.
        assertTrue(sg.isRepeatingUnitAtom(m.getAtom(1).getLigand(3)));
        // An empty atom array adds nothing, and the call returns false.
        assertFalse(Hydrogenize.convertImplicitHToExplicit(m, new MolAtom[0]));
    }

    @Test
    void removingHydrogensRaisesImplicitCounts() {
        Molecule m = ethanol(2);
        Hydrogenize.convertImplicitHToExplicit(m);
        assertTrue(Hydrogenize.removeHAtoms(m));
        assertEquals(3, m.getAtomCount());
        // Each removed hydrogen is counted back as implicit: 3 on the first carbon, 2 on the
        // second, 1 on the oxygen.
        assertArrayEquals(new int[]{3, 2, 1}, new int[]{m.getAtom(0).getImplicitHcount(),
            m.getAtom(1).getImplicitHcount(), m.getAtom(2).getImplicitHcount()});
    }

    @Test
    void protectedHydrogensStayUnlessTheirModeBitIsSet() {
        // single-atom group, abbreviation's crossing bond, polymer end, bridgehead
        int[] bits = {0x800, 0x200, 0x100, 0x1000};
        for (int k = 0; k < bits.length; k++) {
            for (int mode : new int[]{33, 33 | bits[k]}) {
                // Case 3 needs a bridgehead, so its hydrogen goes on atom 0 of norbornane.
                Molecule m = k == 3 ? norbornane() : ethanol(2);
                MolAtom heavy = m.getAtom(0);
                MolAtom h = hydrogen(m, heavy, -1, -1, 0);
                if (k < 3) {
                    Sgroup sg = new Sgroup(k == 1 ? 0 : 2);
                    // In case 0 the hydrogen alone joins the group. In cases 1 and 2 the heavy
                    // atom joins, so the hydrogen's bond crosses the group boundary.
                    m.setSgroupParent(k == 0 ? h : heavy, sg, true);
                }
                assertTrue(Hydrogenize.convertExplicitHToImplicit(m, mode));
                // Mode 33 keeps the hydrogen. Adding the case's bit, for example 33 | 0x800, lets
                // it be removed.
                assertEquals(mode == 33, m.indexOf(h) >= 0, "case " + k + " mode " + mode);
                // Whether kept or removed, the atom object stays a hydrogen.
                assertEquals(1, h.getAtno());
            }
        }
    }

    @Test
    void removesHydrogensFromASelection() {
        Molecule m = ethanol(2);
        MolAtom h = hydrogen(m, m.getAtom(2), 3.4, -1.3, 0);
        SelectionMolecule sel = new SelectionMolecule();
        sel.setDim(2);
        for (int i = 0; i < m.getAtomCount(); i++) {
            sel.add(m.getAtom(i));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            sel.add(m.getBond(i));
        }
        // Removal through the selection also takes the hydrogen out of the molecule it belongs to.
        assertTrue(Hydrogenize.convertExplicitHToImplicit(sel));
        assertEquals(3, sel.getAtomCount());
        assertEquals(3, m.getAtomCount());
        assertEquals(null, h.getParent());
        // The oxygen's implicit count rises to 1, just as when the molecule itself is processed.
        assertEquals(1, m.getAtom(2).getImplicitHcount());
    }

    @Test
    void anAtomOfAnotherMoleculeThrowsOrIsSkipped() {
        Molecule m = ethanol(2);
        Molecule other = ethanol(2);
        MolAtom foreign = hydrogen(other, other.getAtom(0), -1, -1, 0);
        MolAtom[] atoms = {foreign};
        // With the last argument true, an atom that is not in m makes the call throw. With false,
        // that atom is skipped, and its own molecule keeps all 4 atoms.
        assertThrows(RuntimeException.class, () -> Hydrogenize.convertExplicitHToImplicit(m, atoms, 33, true));
        assertTrue(Hydrogenize.convertExplicitHToImplicit(m, atoms, 33, false));
        assertEquals(4, other.getAtomCount());
    }

    @Test
    void addsAndRemovesExplicitLonePairs() {
        Molecule m = ethanol(2);
        MolAtom o = m.getAtom(2);
        assertTrue(Hydrogenize.convertImplicitLonePairsToExplicit(m, null));
        // The oxygen gains two atoms of atomic number 130, the lone pairs counted here. Its bond
        // count goes from 1 to 3, and the carbon gains none.
        assertEquals(2, count(m, 130));
        assertEquals(3, o.getBondCount());
        assertEquals(1, m.getAtom(0).getBondCount());
        assertEquals(1, o.getImplicitHcount());
        assertTrue(Hydrogenize.convertExplicitLonePairsToImplicit(m));
        assertEquals(3, m.getAtomCount());
        assertEquals(1, o.getBondCount());
    }

    @Test
    void lonePairsOfAGivenAtomAreItsOwn() {
        Molecule m = ethanol(2);
        assertTrue(Hydrogenize.addLonePairs(m, new MolAtom[]{m.getAtom(2)}));
        assertEquals(3, m.getAtom(2).getBondCount());
        // An empty atom array adds no lone pairs, and the call returns false.
        assertFalse(Hydrogenize.addLonePairs(m, new MolAtom[0]));
    }

    @Test
    void listsImplicitizableHydrogensAndBridgeheads() {
        Molecule m = norbornane();
        MolAtom onBridgehead = hydrogen(m, m.getAtom(0), -1, 0, 0);
        hydrogen(m, m.getAtom(1), 1, 2.5, 0);
        // Atoms 0 to 6 are the seven carbons, so the two added hydrogens are atoms 7 and 8.
        boolean[] list = Hydrogenize.getImplicitizableHList(m, 33);
        assertFalse(list[m.indexOf(onBridgehead)]);
        // The hydrogen on atom 1, a non-bridgehead carbon, may be removed, but a carbon itself is
        // never listed as removable.
        assertTrue(list[8]);
        assertFalse(list[1]);
        assertEquals(1, onBridgehead.getAtno());
        for (int i = 0; i < 7; i++) {
            // Only atoms 0 and 3 have three ring bonds each, so only they are bridgeheads.
            assertEquals(i == 0 || i == 3, Hydrogenize.isBridgeHeadAtom(m, i));
        }
    }

    @Test
    void removalIn0DKeepsTheCisTransStateOfADoubleBond() {
        // H-C(Cl)=C(F)-Br with the cis/trans flag given relative to H and Br
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0, 0);
        MolAtom c2 = atom(m, 6, 0, 0, 0);
        MolAtom h = atom(m, 1, 0, 0, 0);
        MolAtom cl = atom(m, 17, 0, 0, 0);
        MolAtom f = atom(m, 9, 0, 0, 0);
        MolAtom br = atom(m, 35, 0, 0, 0);
        MolBond db = new MolBond(c1, c2, 2);
        m.add(db);
        m.add(new MolBond(c1, h));
        m.add(new MolBond(c1, cl));
        m.add(new MolBond(c2, br));
        m.add(new MolBond(c2, f));
        db.setStereo2Flags(h, br, StereoConstants.CIS);
        assertTrue(Hydrogenize.convertExplicitHToImplicit(m));
        // The hydrogen was cis to bromine, and chlorine is the other substituent on the same
        // carbon. Once the hydrogen is gone, the flag must be stated relative to chlorine, which
        // makes it TRANS.
        assertEquals(StereoConstants.TRANS, m.getStereo2(db, cl, br));
    }

    @Test
    void storedPositionsOfAMovedAtomAreNotUsed() {
        Molecule m = ethanol(3);
        MolAtom o = m.getAtom(2);
        hydrogen(m, o, 3.1, 0.2, 0.9);
        Hydrogenize.convertExplicitHToImplicit(m);
        // The oxygen moves after its hydrogen was stored. The stored hydrogen at (3.1, 0.2, 0.9)
        // would now be √0.98 ≈ 0.99 away, so a length of 1.05 shows that the stored position was
        // not used.
        o.setLocation(new DPoint3(2.7, 0.1, 0));
        Hydrogenize.convertImplicitHToExplicit(m, new MolAtom[]{o});
        assertEquals(1.05, distance(o, o.getLigand(1)), 1e-9);
    }

    @Test
    void aHydrogenOnADoubleBondOfUnknownConfigurationIsWavy() {
        // CH3-CH=CH-CH3 drawn trans, and CH3-CH=NH whose configuration is not drawn
        for (boolean imine : new boolean[]{false, true}) {
            Molecule m = new Molecule();
            MolAtom c1 = atom(m, 6, 0, 0, 0);
            MolAtom c2 = atom(m, 6, 1.334, 0.77, 0);
            MolAtom x = atom(m, imine ? 7 : 6, 2.667, 0, 0);
            m.add(new MolBond(c1, c2));
            m.add(new MolBond(c2, x, 2));
            if (!imine) {
                m.add(new MolBond(x, atom(m, 6, 4.0, 0.77, 0)));
            }
            m.setDim(2);
            assertTrue(Hydrogenize.convertImplicitHToExplicit(m, new MolAtom[]{c2}));
            // The bonds of c2 are to c1, then the double bond, then the new hydrogen at index 2.
            int flags = c2.getBond(2).getFlags() & StereoConstants.STEREO1_MASK;
            // The trans-drawn butene gives a plain bond. The imine, whose configuration is not
            // drawn, gives a WAVY bond (0x30).
            assertEquals(imine ? StereoConstants.WAVY : 0, flags);
        }
    }
}
