package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom: its element, coordinates, charge and radical, its bonds, and the implicit hydrogens
 * and valence that {@link #valenceCheck()} keeps up to date.
 * Atom numbers 0 (any atom), 111 and 130 (lone pairs) and 136 (pseudo atom) have no valence.
 */
public class MolAtom {
    /** Main group numbers by atomic number, as in the lone-pair counters; 0 where there is none. */
    private static final int[] MAIN_GROUP = new int[87];

    static {
        int[][] byGroup = {{1}, {}, {5, 13, 31, 49, 81}, {6, 14, 32, 50, 82}, {7, 15, 33, 51, 83},
            {8, 16, 34, 52, 84}, {9, 17, 35, 53, 85}, {2, 10, 18, 36, 54, 86}};
        for (int g = 0; g < byGroup.length; g++) {
            for (int atno : byGroup[g]) {
                MAIN_GROUP[atno] = g + 1;
            }
        }
    }

    private int atno;
    private double x, y, z;
    private int charge;
    private int radical;
    private int electronProp;
    private int implicitHcount;
    private int valenceProp = -1;
    private boolean valenceError;
    /** The graph the atom was added to, set and cleared by {@link Molecule}. */
    MoleculeGraph parent;
    /** The bonds, entered and taken out by {@link Molecule}. */
    final List<MolBond> bonds = new ArrayList<MolBond>();
    /** The parity of a stereo centre in a molecule without coordinates, as last set. */
    int parity0D;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Returns a new point at the atom's coordinates; the caller may change it.
     */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public int getEdgeCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond getEdge(int i) {
        return bonds.get(i);
    }

    /**
     * Returns the other atom of bond i.
     */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /**
     * Returns the graph the atom was added to, or null once it is removed.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    public boolean hasAromaticBond() {
        for (MolBond bond : bonds) {
            if (bond.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * Returns the number of unpaired electrons that the radical code stands for.
     */
    public int getRadicalCount() {
        switch (radical) {
            case 1:
                return 1;
            case 2:
            case 6:
            case 10:
                return 2;
            case 3:
            case 7:
            case 11:
                return 3;
            default:
                return 0;
        }
    }

    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }

    public int getImplicitHcount() {
        return implicitHcount;
    }

    public void setImplicitHcount(int implicitHcount) {
        this.implicitHcount = implicitHcount;
    }

    /**
     * Returns the valence: the bond order sum plus the implicit hydrogens.
     */
    public int getValence() {
        return twicesumbonds(true, false) / 2 + implicitHcount;
    }

    /**
     * Returns the valence set by the user, or -1 when none is set.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int valenceProp) {
        this.valenceProp = valenceProp;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public void setValenceError(boolean valenceError) {
        this.valenceError = valenceError;
    }

    /**
     * Returns twice the sum of the bond orders, an aromatic bond counting 3. Bonds to lone-pair
     * atoms never count, bonds to hydrogen atoms only if explicitH; implicitH adds 2 per
     * implicit hydrogen.
     */
    public int twicesumbonds(boolean explicitH, boolean implicitH) {
        int sum = 0;
        for (MolBond bond : bonds) {
            int other = bond.getOtherAtom(this).getAtno();
            if (other == 111 || other == 130 || (other == 1 && !explicitH)) {
                continue;
            }
            sum += bond.getType() == 4 ? 3 : 2 * bond.getType();
        }
        return implicitH ? sum + 2 * implicitHcount : sum;
    }

    /**
     * Brings the implicit hydrogen count and the valence error up to date with the bonds.
     * The valence is the valence property if it is set, else the smallest allowed valence not
     * below the bond order sum (the largest allowed one if none is).
     */
    public void valenceCheck() {
        int sum = twicesumbonds(true, false) / 2;
        int valence = valenceProp >= 0 ? valenceProp : allowedValence(sum);
        implicitHcount = Math.max(0, valence - sum - getRadicalCount());
        valenceError = sum > valence;
    }

    /**
     * Returns the smallest allowed valence not below sum, the largest if none is, or sum for
     * an atom without valence. With e valence electrons after the charge the valence is e up
     * to 4, else 8 - e; atoms past the second period may add 2, 4, ... up to e.
     */
    private int allowedValence(int sum) {
        int group = atno < MAIN_GROUP.length ? MAIN_GROUP[atno] : 0;
        if (group == 0) {
            return sum;
        }
        int e = group - charge;
        int valence = e <= 4 ? e : 8 - e;
        int largest = e > 4 && atno > 10 ? e : valence;
        while (valence < sum && valence + 2 <= largest) {
            valence += 2;
        }
        return Math.max(valence, 0);
    }

    /**
     * Whether this is a hydrogen without charge or radical that has no bond, or a single bond
     * to an atom other than hydrogen. The callers read the bits of the mode.
     */
    public boolean isImplicitizableH(int mode) {
        if (atno != 1 || charge != 0 || radical != 0) {
            return false;
        }
        if (bonds.isEmpty()) {
            return true;
        }
        return bonds.size() == 1 && bonds.get(0).getType() == 1 && getLigand(0).getAtno() != 1;
    }

    /**
     * Returns where the atom's label goes: 0 right, 1 left, 2 up, 3 down, the first of them
     * that no bond points into within 45 degrees after the transform, else right.
     */
    public int getPreferredLabelDir(CTransform3D tr, int hcount) {
        DPoint3 p = getLocation();
        tr.transform(p);
        double[] bondAngles = new double[bonds.size()];
        for (int i = 0; i < bondAngles.length; i++) {
            DPoint3 q = getLigand(i).getLocation();
            tr.transform(q);
            bondAngles[i] = p.angle2D(q.x, q.y);
        }
        double[] directions = {0, Math.PI, Math.PI / 2, -Math.PI / 2};
        for (int d = 0; d < directions.length; d++) {
            boolean free = true;
            for (int i = 0; i < bondAngles.length && free; i++) {
                double off = Math.abs(bondAngles[i] - directions[d]);
                free = Math.min(off, 2 * Math.PI - off) >= Math.PI / 4;
            }
            if (free) {
                return d;
            }
        }
        return 0;
    }
}
