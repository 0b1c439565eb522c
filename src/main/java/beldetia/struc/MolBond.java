package beldetia.struc;

/**
 * A bond between two atoms. Types: 1 single, 2 double, 3 triple, 4 aromatic.
 * The flags hold the wedge of the bond, read from its first atom, and the cis/trans state of a
 * double bond, relative to its reference atoms {@link #getCTAtom1()} and {@link #getCTAtom4()}.
 */
public class MolBond implements StereoConstants {
    MolAtom atom1;
    MolAtom atom2;
    private final int type;
    private int flags;

    /**
     * Makes a single bond.
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getNode1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getNode2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /**
     * Sets the bits of f that lie under mask; the others stay.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public double getLength() {
        double dx = atom2.getX() - atom1.getX();
        double dy = atom2.getY() - atom1.getY();
        double dz = atom2.getZ() - atom1.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the first ligand of atom 1 other than atom 2, or null.
     */
    public MolAtom getCTAtom1() {
        return firstLigand(atom1, atom2);
    }

    /**
     * Returns the first ligand of atom 2 other than atom 1, or null.
     */
    public MolAtom getCTAtom4() {
        return firstLigand(atom2, atom1);
    }

    private static MolAtom firstLigand(MolAtom a, MolAtom partner) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom ligand = a.getLigand(i);
            if (ligand != partner) {
                return ligand;
            }
        }
        return null;
    }

    /**
     * Stores the cis/trans bits of flags, given relative to ligands a1 and a4.
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int flags) {
        setFlags(relativeCT(a1, a4, flags & STEREO2_MASK), STEREO2_MASK);
    }

    /**
     * Turns cis/trans value ct between ligands a1, a4 and the reference atoms: cis and trans
     * swap when exactly one of a1 and a4 is not the reference atom of its end.
     */
    int relativeCT(MolAtom a1, MolAtom a4, int ct) {
        if ((ct == CIS || ct == TRANS) && (a1 != getCTAtom1()) != (a4 != getCTAtom4())) {
            return ct ^ STEREO2_MASK;
        }
        return ct;
    }

    /**
     * Turns the bond round: its two atoms swap.
     */
    void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    /**
     * Returns the bond length to draw: in 3D the sum of the two covalent radii, else 1.54.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) {
        if (dim != 3) {
            return 1.54;
        }
        return covalentRadius(atno1) + covalentRadius(atno2);
    }

    private static double covalentRadius(int atno) {
        switch (atno) {
            case 1:
                return 0.32;
            case 5:
                return 0.82;
            case 7:
                return 0.75;
            case 8:
                return 0.73;
            case 9:
                return 0.71;
            case 14:
                return 1.11;
            case 15:
                return 1.06;
            case 16:
                return 1.02;
            case 17:
                return 0.99;
            case 35:
                return 1.14;
            case 53:
                return 1.33;
            default:
                return 0.77;
        }
    }
}
