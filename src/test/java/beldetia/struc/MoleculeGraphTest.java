/*
 * Checks how MoleculeGraph atoms derive implicit hydrogens from their bonds, charge, radical and
 * any valence setting, and how local parity is stored by dimension. withBonds builds a lone atom
 * with a given number of single bonds to carbons, and the asserts read its hydrogen count or
 * valence error. The parity test moves a 2D stereo centre into 3D and 0D to see when setParity is
 * accepted.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import static beldetia.struc.TestMolecules.atom;
import static beldetia.struc.TestMolecules.centre;
import static beldetia.struc.TestMolecules.ethanol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MoleculeGraphTest {

    /** Returns the implicit hydrogens of an atom with the given single bonds to carbons. */
    private static MolAtom withBonds(int atno, int charge, int radical, int bonds) {
        // The atom sits at the origin, and its neighbours are new carbons at (i, 1, 0), one per
        // bond.
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(atno, 0, 0, 0);
        a.setCharge(charge);
        a.setRadical(radical);
        m.add(a);
        for (int i = 0; i < bonds; i++) {
            m.add(new MolBond(a, atom(m, 6, i, 1, 0)));
        }
        return a;
    }

    @Test
    void implicitHydrogensFollowTheAllowedValences() {
        // Sulfur with 0, 3 and 5 bonds gets 2, 1 and 1 hydrogens, fitting valences 2, 4 and 6.
        assertEquals(2, withBonds(16, 0, 0, 0).getImplicitHcount());
        assertEquals(1, withBonds(16, 0, 0, 3).getImplicitHcount());
        assertEquals(1, withBonds(16, 0, 0, 5).getImplicitHcount());
        assertEquals(0, withBonds(8, 0, 0, 2).getImplicitHcount());
        // N+ with no bonds gets four hydrogens, and a carbon radical gets three.
        assertEquals(4, withBonds(7, 1, 0, 0).getImplicitHcount());
        assertEquals(3, withBonds(6, 0, 1, 0).getImplicitHcount());
        assertEquals(0, withBonds(111, 0, 0, 1).getImplicitHcount());
        // Three single bonds exceed every valence accepted for neutral oxygen.
        assertTrue(withBonds(8, 0, 0, 3).hasValenceError());
        MolAtom o = withBonds(8, 0, 0, 1);
        // Fixing the valence at 1 means the oxygen's one bond needs no hydrogen, and no error is
        // flagged.
        o.setValenceProp(1);
        o.valenceCheck();
        assertEquals(0, o.getImplicitHcount());
        assertFalse(o.hasValenceError());
    }

    @Test
    void parityIsStoredIn0DAndFixedIn3D() {
        Molecule m = centre(false);
        int parity = m.getLocalParity(0);
        // In 3D the local parity reads 0, and setParity refuses even the value stored from 2D.
        m.setDim(3);
        assertEquals(0, m.getLocalParity(0));
        assertFalse(m.setParity(new int[]{parity}));
        // In 0D a parity can be set and is read back unchanged; ethanol has no stereo centre, so
        // it refuses any parity.
        m.setDim(0);
        assertEquals(0, m.getLocalParity(0));
        assertTrue(m.setParity(new int[]{2}));
        assertEquals(2, m.getLocalParity(0));
        assertFalse(ethanol(2).setParity(new int[]{1}));
    }
}
