package beldetia.struc;

import beldetia.calculations.clean.Cleaner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Atoms and bonds with a dimension (0, 2 or 3) and properties. The graph itself is a view:
 * adding and removing change its lists only; {@link Molecule} owns its atoms.
 * <p>
 * Parity of a stereo centre: its ligands are ordered by index in this graph, hydrogens last;
 * the sign of det[v1-v4, v2-v4, v3-v4] of their positions relative to the centre gives
 * 1 (positive) or 2 (negative). In 2D a bond wedged up from the centre lifts its ligand by the
 * bond length, one wedged down lowers it; an implicit hydrogen sits at the centre.
 */
public class MoleculeGraph implements StereoConstants {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();
    private int dim;
    private MPropertyContainer properties;
    private boolean onlyFirstAtomInStereoCalculation;

    public void add(MolAtom atom) {
        if (!atoms.contains(atom)) {
            atoms.add(atom);
        }
    }

    public void add(MolBond bond) {
        if (!bonds.contains(bond)) {
            bonds.add(bond);
        }
    }

    public void removeAtom(MolAtom atom) {
        removeAtom(atom, 0);
    }

    /**
     * Removes the atom and its bonds. The clean-up mode is the callers'; it is not read here.
     */
    public void removeAtom(MolAtom atom, int cleanupMode) {
        for (int i = bonds.size() - 1; i >= 0; i--) {
            MolBond bond = bonds.get(i);
            if (bond.getAtom1() == atom || bond.getAtom2() == atom) {
                removeBond(bond);
            }
        }
        atoms.remove(atom);
    }

    public void removeAtom(int index, int cleanupMode) {
        removeAtom(atoms.get(index), cleanupMode);
    }

    public void removeNode(MolAtom atom) {
        removeAtom(atom, 0);
    }

    public void removeNode(MolAtom atom, int cleanupMode) {
        removeAtom(atom, cleanupMode);
    }

    public void removeNode(int index, int cleanupMode) {
        removeAtom(atoms.get(index), cleanupMode);
    }

    public void removeBond(MolBond bond) {
        bonds.remove(bond);
    }

    public void removeEdge(MolBond bond) {
        removeBond(bond);
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public int indexOf(MolBond bond) {
        return bonds.indexOf(bond);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isMolecule() {
        return false;
    }

    /**
     * Returns the graph of all atoms: this graph itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    public int getImplicitHcount() {
        int sum = 0;
        for (MolAtom atom : atoms) {
            sum += atom.getImplicitHcount();
        }
        return sum;
    }

    public MPropertyContainer properties() {
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }

    public boolean isOnlyFirstAtomInStereoCalculation() {
        return onlyFirstAtomInStereoCalculation;
    }

    /**
     * When set, the hydrogen jobs re-check parity only on the atoms whose hydrogens changed.
     */
    public void setOnlyFirstAtomInStereoCalculation(boolean onlyFirst) {
        onlyFirstAtomInStereoCalculation = onlyFirst;
    }

    /**
     * Returns, per atom, the indices of its neighbours in this graph.
     */
    public int[][] getCtab() {
        return neighbours(false);
    }

    /**
     * Returns the rows of {@link #getCtab()}, each followed by one distinct number not below
     * the atom count per implicit hydrogen.
     */
    public int[][] createCHtab() {
        return neighbours(true);
    }

    private int[][] neighbours(boolean withImplicitH) {
        Map<MolAtom, Integer> index = indexMap();
        int n = atoms.size();
        int[] count = new int[n];
        for (MolBond bond : bonds) {
            Integer i1 = index.get(bond.getAtom1());
            Integer i2 = index.get(bond.getAtom2());
            if (i1 != null && i2 != null) {
                count[i1]++;
                count[i2]++;
            }
        }
        int[][] tab = new int[n][];
        for (int i = 0; i < n; i++) {
            tab[i] = new int[count[i] + (withImplicitH ? atoms.get(i).getImplicitHcount() : 0)];
            count[i] = 0;
        }
        for (MolBond bond : bonds) {
            Integer i1 = index.get(bond.getAtom1());
            Integer i2 = index.get(bond.getAtom2());
            if (i1 != null && i2 != null) {
                tab[i1][count[i1]++] = i2;
                tab[i2][count[i2]++] = i1;
            }
        }
        int next = n;
        for (int i = 0; i < n; i++) {
            for (int j = count[i]; j < tab[i].length; j++) {
                tab[i][j] = next++;
            }
        }
        return tab;
    }

    /**
     * Returns [i][j]: the index of the bond between atoms i and j, -1 where there is none.
     */
    public int[][] createBHtab() {
        Map<MolAtom, Integer> index = indexMap();
        int n = atoms.size();
        int[][] tab = new int[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(tab[i], -1);
        }
        for (int b = 0; b < bonds.size(); b++) {
            Integer i1 = index.get(bonds.get(b).getAtom1());
            Integer i2 = index.get(bonds.get(b).getAtom2());
            if (i1 != null && i2 != null) {
                tab[i1][i2] = b;
                tab[i2][i1] = b;
            }
        }
        return tab;
    }

    private Map<MolAtom, Integer> indexMap() {
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.size(); i++) {
            index.put(atoms.get(i), i);
        }
        return index;
    }

    /**
     * Returns a new Molecule with copies of the atoms and of the bonds between them.
     */
    public MoleculeGraph clone() {
        Molecule copy = new Molecule();
        copy.setDim(getDim());
        Map<MolAtom, MolAtom> copies = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom atom : atoms) {
            MolAtom c = new MolAtom(atom.getAtno(), atom.getX(), atom.getY(), atom.getZ());
            c.setCharge(atom.getCharge());
            c.setRadical(atom.getRadical());
            c.setValenceProp(atom.getValenceProp());
            copies.put(atom, c);
            copy.add(c);
        }
        for (MolBond bond : bonds) {
            MolAtom a1 = copies.get(bond.getAtom1());
            MolAtom a2 = copies.get(bond.getAtom2());
            if (a1 != null && a2 != null) {
                MolBond c = new MolBond(a1, a2, bond.getType());
                c.setFlags(bond.getFlags());
                copy.add(c);
            }
        }
        for (MolAtom atom : atoms) {
            copies.get(atom).setImplicitHcount(atom.getImplicitHcount());
        }
        return copy;
    }

    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    public void partialClean(int dim, int[] fixed, String opts) {
        Cleaner.partialClean(this, dim, fixed, opts);
    }

    public int getParity(int i) {
        return getLocalParity(i);
    }

    /**
     * Returns the parity of atom i: 0 none, 1 odd, 2 even; without coordinates the value
     * last set.
     */
    public int getLocalParity(int i) {
        MolAtom centre = atoms.get(i);
        List<MolBond> ligands = stereoLigands(centre);
        if (ligands == null) {
            return PARITY_NONE;
        }
        if (getDim() == 0) {
            return centre.parity0D;
        }
        double[][] v = new double[4][];
        for (int k = 0; k < 4; k++) {
            v[k] = position(centre, ligands.get(k));
        }
        double[][] m = new double[3][3];
        for (int k = 0; k < 3; k++) {
            for (int c = 0; c < 3; c++) {
                m[k][c] = v[k][c] - v[3][c];
            }
        }
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        if (Math.abs(det) < 1e-6) {
            return PARITY_NONE;
        }
        return det > 0 ? PARITY_ODD : PARITY_EVEN;
    }

    /**
     * Returns the bonds to the four ligands of a stereo centre ordered by index, hydrogens
     * last, null standing for an implicit hydrogen; or null when the atom is no centre: it
     * needs four ligands, at least three explicit (lone pairs aside), at most one hydrogen.
     */
    private List<MolBond> stereoLigands(MolAtom centre) {
        List<MolBond> heavy = new ArrayList<MolBond>();
        List<MolBond> hydrogens = new ArrayList<MolBond>();
        for (int i = 0; i < centre.getBondCount(); i++) {
            MolAtom ligand = centre.getLigand(i);
            if (ligand.getAtno() == 111 || ligand.getAtno() == 130) {
                continue;
            }
            List<MolBond> list = ligand.getAtno() == 1 ? hydrogens : heavy;
            int index = indexOf(ligand);
            int k = 0;
            while (k < list.size() && indexOf(list.get(k).getOtherAtom(centre)) < index) {
                k++;
            }
            list.add(k, centre.getBond(i));
        }
        int implicitH = centre.getImplicitHcount();
        if (heavy.size() + hydrogens.size() < 3 || heavy.size() + hydrogens.size() + implicitH != 4
                || hydrogens.size() + implicitH > 1) {
            return null;
        }
        heavy.addAll(hydrogens);
        if (implicitH == 1) {
            heavy.add(null);
        }
        return heavy;
    }

    private double[] position(MolAtom centre, MolBond bond) {
        if (bond == null) {
            return new double[3];
        }
        MolAtom ligand = bond.getOtherAtom(centre);
        double[] v = {ligand.getX() - centre.getX(), ligand.getY() - centre.getY(), ligand.getZ() - centre.getZ()};
        if (getDim() == 2) {
            int wedge = wedgeFrom(bond, centre);
            v[2] = wedge == UP ? bond.getLength() : wedge == DOWN ? -bond.getLength() : 0;
        }
        return v;
    }

    public boolean setParity(int[] p) {
        return setParity(p, true);
    }

    /**
     * Gives each atom i the parity p[i] (0 asks for nothing). The boolean is the callers'.
     * Returns false when an atom asked for 1 or 2 does not get it.
     */
    public boolean setParity(int[] p, boolean b) {
        int n = Math.min(p.length, atoms.size());
        int[] indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = i;
        }
        return setLocalParity(indices, p, b);
    }

    public boolean setLocalParity(int[] p, boolean b) {
        return setParity(p, b);
    }

    /**
     * Gives atom atomIndices[k] the parity p[k]: without coordinates it is stored; in 2D the
     * wedges that start at the atom are mirrored, or an up wedge is put on one of its single
     * bonds first; in 3D it cannot change.
     */
    public boolean setLocalParity(int[] atomIndices, int[] p, boolean b) {
        boolean ok = true;
        for (int k = 0; k < atomIndices.length; k++) {
            ok &= setAtomParity(atomIndices[k], p[k]);
        }
        return ok;
    }

    private boolean setAtomParity(int i, int wanted) {
        if ((wanted != PARITY_ODD && wanted != PARITY_EVEN) || getLocalParity(i) == wanted) {
            return true;
        }
        MolAtom centre = atoms.get(i);
        List<MolBond> ligands = stereoLigands(centre);
        if (ligands == null || getDim() == 3) {
            return false;
        }
        if (getDim() == 0) {
            centre.parity0D = wanted;
            return true;
        }
        if (!hasWedge(centre) && !putWedge(centre, ligands)) {
            return false;
        }
        if (getLocalParity(i) != wanted) {
            for (MolBond bond : centre.bonds) {
                int wedge = wedgeFrom(bond, centre);
                if (wedge != 0) {
                    bond.setFlags(wedge ^ STEREO1_MASK, STEREO1_MASK);
                }
            }
        }
        return getLocalParity(i) == wanted;
    }

    private static boolean hasWedge(MolAtom centre) {
        for (MolBond bond : centre.bonds) {
            if (wedgeFrom(bond, centre) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@link #UP} or {@link #DOWN} when the bond starts at the centre with that wedge,
     * else 0.
     */
    private static int wedgeFrom(MolBond bond, MolAtom centre) {
        int wedge = bond.getFlags() & STEREO1_MASK;
        return bond.getAtom1() == centre && (wedge == UP || wedge == DOWN) ? wedge : 0;
    }

    /**
     * Puts an up wedge on a single bond of the centre without wedge, preferring one that
     * starts at it; one that ends at it is turned round.
     */
    private static boolean putWedge(MolAtom centre, List<MolBond> ligands) {
        MolBond chosen = null;
        for (MolBond bond : ligands) {
            if (bond != null && bond.getType() == 1 && (bond.getFlags() & STEREO1_MASK) == 0
                    && (chosen == null || chosen.getAtom1() != centre)) {
                chosen = bond;
            }
        }
        if (chosen == null) {
            return false;
        }
        if (chosen.getAtom1() != centre) {
            chosen.swap();
        }
        chosen.setFlags(UP, STEREO1_MASK);
        return true;
    }

    /**
     * Returns the cis/trans state of double bond b seen from ligand a1 of atom 1 and a4 of
     * atom 2: {@link #CIS}, {@link #TRANS}, {@link #CTUNSPEC} when a bond at either end is
     * wavy, or 0 when undecided. Without coordinates the stored bits are used.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        if (b.getType() != 2) {
            return 0;
        }
        if (getDim() == 0) {
            return b.relativeCT(a1, a4, b.getFlags() & STEREO2_MASK);
        }
        if (hasWavyBond(b.getAtom1()) || hasWavyBond(b.getAtom2())) {
            return CTUNSPEC;
        }
        if (a1 == null || a4 == null) {
            return 0;
        }
        MolAtom e1 = b.getAtom1();
        MolAtom e2 = b.getAtom2();
        double[] axis = {e2.getX() - e1.getX(), e2.getY() - e1.getY(), e2.getZ() - e1.getZ()};
        double[] u = perpendicular(axis, a1.getX() - e1.getX(), a1.getY() - e1.getY(), a1.getZ() - e1.getZ());
        double[] w = perpendicular(axis, a4.getX() - e2.getX(), a4.getY() - e2.getY(), a4.getZ() - e2.getZ());
        double dot = u[0] * w[0] + u[1] * w[1] + u[2] * w[2];
        if (Math.abs(dot) < 1e-6) {
            return 0;
        }
        return dot > 0 ? CIS : TRANS;
    }

    private static boolean hasWavyBond(MolAtom atom) {
        for (MolBond bond : atom.bonds) {
            if ((bond.getFlags() & STEREO1_MASK) == WAVY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the part of vector (x, y, z) perpendicular to axis.
     */
    private static double[] perpendicular(double[] axis, double x, double y, double z) {
        double f = (axis[0] * x + axis[1] * y + axis[2] * z)
                / (axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        return new double[]{x - f * axis[0], y - f * axis[1], z - f * axis[2]};
    }

    /**
     * Whether the bond between atoms i1 and i2 is a double bond whose ends each have one or
     * two other ligands, implicit hydrogens included, and not two hydrogens.
     */
    public boolean canBeCT(int i1, int i2) {
        MolAtom a1 = atoms.get(i1);
        MolAtom a2 = atoms.get(i2);
        for (MolBond bond : a1.bonds) {
            if (bond.getOtherAtom(a1) == a2) {
                return bond.getType() == 2 && isCTEnd(a1, a2) && isCTEnd(a2, a1);
            }
        }
        return false;
    }

    private static boolean isCTEnd(MolAtom end, MolAtom partner) {
        int others = end.getImplicitHcount();
        int hydrogens = others;
        for (int i = 0; i < end.getBondCount(); i++) {
            MolAtom ligand = end.getLigand(i);
            if (ligand != partner && ligand.getAtno() != 111 && ligand.getAtno() != 130) {
                others++;
                hydrogens += ligand.getAtno() == 1 ? 1 : 0;
            }
        }
        return others >= 1 && others <= 2 && hydrogens < 2;
    }
}
