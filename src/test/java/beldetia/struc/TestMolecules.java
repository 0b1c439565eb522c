package beldetia.struc;

/**
 * Molecules built by hand, as a caller of the library builds them.
 */
public class TestMolecules {

    /** Ethanol C-C-O drawn as a zigzag in 2D; atoms 0 and 1 are carbons, 2 the oxygen. */
    public static Molecule ethanol(int dim) {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0, 0);
        MolAtom c2 = atom(m, 6, 1.334, 0.77, dim == 3 ? 0.3 : 0);
        MolAtom o = atom(m, 8, 2.667, 0, 0);
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, o));
        m.setDim(dim);
        return m;
    }

    /**
     * A 2D stereo centre: carbon 0 with F, Cl, Br and, when withH, an explicit hydrogen
     * (atom 4) on an up wedge; without it the wedge is on the bond to F.
     */
    public static Molecule centre(boolean withH) {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0, 0);
        MolAtom f = atom(m, 9, 0, 1.54, 0);
        MolAtom cl = atom(m, 17, -1.334, -0.77, 0);
        MolAtom br = atom(m, 35, 1.334, -0.77, 0);
        MolBond cf = new MolBond(c, f);
        m.add(cf);
        m.add(new MolBond(c, cl));
        m.add(new MolBond(c, br));
        if (withH) {
            MolBond ch = new MolBond(c, atom(m, 1, 1.0, 1.0, 0));
            ch.setFlags(StereoConstants.UP);
            m.add(ch);
        } else {
            cf.setFlags(StereoConstants.UP);
        }
        m.setDim(2);
        return m;
    }

    /** Norbornane, carbons only: bridgeheads 0 and 3, bridge atom 6. */
    public static Molecule norbornane() {
        Molecule m = new Molecule();
        double[][] xy = {{0, 0}, {1, 1}, {2, 1}, {3, 0}, {2, -1}, {1, -1}, {1.5, 0.3}};
        for (double[] p : xy) {
            atom(m, 6, p[0] * 1.54, p[1] * 1.54, 0);
        }
        int[][] bonds = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {0, 6}, {6, 3}};
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1])));
        }
        m.setDim(2);
        return m;
    }

    public static MolAtom atom(Molecule m, int atno, double x, double y, double z) {
        MolAtom a = new MolAtom(atno, x, y, z);
        m.add(a);
        return a;
    }

    /** Bonds a new hydrogen at (x, y, z) to atom a. */
    public static MolAtom hydrogen(Molecule m, MolAtom a, double x, double y, double z) {
        MolAtom h = atom(m, 1, x, y, z);
        m.add(new MolBond(a, h));
        return h;
    }

    public static int count(MoleculeGraph m, int atno) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            n += m.getAtom(i).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    public static double distance(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                + Math.pow(a.getZ() - b.getZ(), 2));
    }
}
