/*
 * Exercises LonePairCounter on small hand-built molecules. It covers per-atom lone pairs, the
 * split between explicit and implicit pairs, radicals left by a reduced valence, aromatic rings
 * and ionic types. Results are read either through the one-call getters that take a molecule, or
 * by calling setMolecule, then calcLonePairCount, then the no-argument getters, in that order.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static beldetia.struc.TestMolecules.atom;
import static beldetia.struc.TestMolecules.ethanol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LonePairCounterTest {

    @Test
    void countsTheLonePairsOfEthanol() {
        // Each carbon has all four valence electrons in bonds, so neither has a pair; the oxygen
        // has two bonds and keeps two pairs.
        assertArrayEquals(new int[]{0, 0, 2}, new LonePairCounter().getLonePairCount(ethanol(2)));
    }

    @Test
    void anExplicitLonePairAtomCountsAsAnExplicitPair() {
        Molecule m = ethanol(2);
        // Atom number 130 is bonded to the oxygen as an explicit lone-pair atom; the asserts show
        // it takes the place of one implicit pair, so the total stays 1 + 1 = 2.
        m.add(new MolBond(m.getAtom(2), atom(m, 130, 3.4, -1.3, 0)));
        LonePairCounter lpc = new LonePairCounter();
        lpc.setMolecule(m);
        lpc.calcLonePairCount();
        assertEquals(1, lpc.getExplicitLonePairCount()[2]);
        assertEquals(1, lpc.getImplicitLonePairCount()[2]);
        assertEquals(2, lpc.getLonePairCount()[2]);
    }

    @Test
    void anOxygenWithValenceOneHasTwoPairsAndARadicalElectron() {
        Molecule m = ethanol(2);
        MolAtom o = m.getAtom(2);
        // With valence 1 the oxygen's six electrons split into one bonding electron, two pairs
        // (four electrons) and one unpaired radical electron.
        o.setValenceProp(1);
        o.valenceCheck();
        assertEquals(2, new LonePairCounter().getLonePairCount(m)[2]);
        assertEquals(1, new LonePairCounter().getImplicitRadicalCount(m)[2]);
        assertEquals(0, new LonePairCounter().getExplicitLonePairCount(m)[2]);
    }

    @Test
    void formalChargesLeaveTheAtomsOfACoordinateBondTheirOwnCharges() {
        Molecule m = ethanol(2);
        MolAtom fe = atom(m, 26, 4, 1, 0);
        fe.setCharge(2);
        MolAtom n = atom(m, 7, 5.5, 1, 0);
        // Bond type 0 joins iron and nitrogen; even with formal charges enabled, the counter must
        // leave the +2 on iron and 0 on nitrogen as they were.
        m.add(new MolBond(fe, n, 0));
        LonePairCounter lpc = new LonePairCounter();
        lpc.showFormaCharge = true;
        lpc.setMolecule(m);
        lpc.calcLonePairCount();
        assertEquals(0, m.getAtom(2).getCharge());
        assertEquals(2, fe.getCharge());
        assertEquals(0, n.getCharge());
    }

    @Test
    void countsTheAromaticBondsOfPyridine() {
        Molecule m = new Molecule();
        // The six atoms are spaced 60° apart on a circle of radius 1.54, with nitrogen at index 0.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            atom(m, i == 0 ? 7 : 6, 1.54 * Math.cos(a), 1.54 * Math.sin(a), 0);
        }
        for (int i = 0; i < 6; i++) {
            // Type 4 bonds close the ring; the expected result gives the nitrogen one pair and
            // each carbon none.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % 6), 4));
        }
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, new LonePairCounter().getLonePairCount(m));
    }

    @Test
    void givesTheIonicTypeOfChargedAtoms() {
        assertEquals(LonePairCounter.NEUTRAL, LonePairCounter.getIonicType(ethanol(2), ethanol(2).getAtom(2)));
        // Each row holds the atomic number, the charge and the expected ionic type for a lone
        // atom: N+ is IUM, O− is IDE, C+ is YLIUM.
        int[][] cases = {{7, 1, LonePairCounter.IUM}, {8, -1, LonePairCounter.IDE}, {6, 1, LonePairCounter.YLIUM}};
        for (int[] c : cases) {
            Molecule m = new Molecule();
            MolAtom a = new MolAtom(c[0], 0, 0, 0);
            a.setCharge(c[1]);
            m.add(a);
            assertEquals(c[2], LonePairCounter.getIonicType(m, a), "atom " + c[0]);
        }
    }
}
