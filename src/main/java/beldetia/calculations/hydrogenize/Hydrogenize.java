package beldetia.calculations.hydrogenize;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class implementing hydrogenization functions for polymers, queries and reactions.
 *
 */
public class Hydrogenize implements StereoConstants {

    /**
     * Temporarily expands GUI contracted superatom and returns if the
     * molecule was GUI contracted before the operation.
     *
     * @param mg a Molecule or RxnMolecule whose atoms are needed
     * @return whether the molecule was GUI contracted
     */
    private static boolean saveStateAndExpand(MoleculeGraph mg) {
        boolean isContracted = false;
        Molecule mol = getMolecule(mg);
        if (mol != null) {
            isContracted = mol.isGUIContracted();
            mol.setGUIContracted(false);
        }
        return isContracted;
    }

    /**
     * Recovers the state of the GUI contraction from the boolean.
     *
     * @param mg a Molecule or RxnMolecule whose atoms are needed
     * @param isContracted the state of the GUI contraction 
     */
    private static void recoverState(MoleculeGraph mg, boolean isContracted) {
        Molecule mol = getMolecule(mg);
        if (mol != null) {
            mol.setGUIContracted(isContracted);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertImplicitHToExplicit(MoleculeGraph,MolAtom[])}.
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are added
     * @param cls atoms which should be processed,
     *                             or null if all atoms should be processed
     * @return true if all the processed atoms are successfully added
     * @deprecated use {@link #convertImplicitHToExplicit(MoleculeGraph, beldetia.struc.MolAtom[])} method instead
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[])
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph mg, MolAtom[] cls) {
        return convertImplicitHToExplicit(mg, cls);
    }

    /**
     * Adds (visualizes) the implicit hydrogen of the Molecule or RxnMolecule
     * given as first argument. The atoms whose implicit hydrogens are added
     * are specified by the second argument. If it is {@code null},
     *  it will add the implicit H-s of all atoms in the molecule.
     * If it is empty "{@code new MolAtom[0]}", no atoms will be processed.<br>
     *
     * <pre><div><h3>Important:</h3>
     * This function is a partial alias of
     * {@link #convertImplicitHToExplicit(MoleculeGraph,MolAtom[],int)}.<br />
     * It calls the convertImplicitHToExplicit method with mode 33.
     * </div></pre>
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are added
     * @param atomArray atoms which should be processed,
     *                             or null if all atoms should be processed
     * @return true if all the processed atoms are successfully added
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph mg, MolAtom[] atomArray) {
        return convertImplicitHToExplicit(mg, atomArray, 33);
    }

    /**
     * This function is an alias of
     * {@link #convertImplicitHToExplicit(MoleculeGraph)}.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are added
     * @return true if all the additions are successful
     * @deprecated use {@link #convertImplicitHToExplicit(MoleculeGraph)} method instead
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph)
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph mg) {
        return convertImplicitHToExplicit(mg);
    }

    /**
     * Adds (visualizes) the implicit hydrogen of all atoms of the Molecule
     * or RxnMolecule given as first argument. <br>
     * Alias of {@link #convertImplicitHToExplicit(MoleculeGraph,MolAtom[],int)}
     * with {@code null} atoms and mode 33.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are added
     * @return true if all the additions are successful
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[])
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph mg) {
        return convertImplicitHToExplicit(mg, null, 33);
    }

    /**
     * This function is an alias of
     * {@link #convertImplicitHToExplicit(MoleculeGraph,MolAtom[],int)}.
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are added
     * @param cls atoms which should be processed,
     *                             or null if all atoms should be processed
     * @param hMode                the hydrogen selection mode
     * @return true if all the processed atoms are successfully added
     * @deprecated use {@link #convertImplicitHToExplicit(MoleculeGraph, beldetia.struc.MolAtom[], int)} method instead
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph mg, MolAtom[] cls, int hMode) {
        return convertImplicitHToExplicit(mg, cls, hMode);
    }

    /**
     * Adds (visualizes) the implicit hydrogen of the Molecule or RxnMolecule
     * given as first argument. The atoms whose implicit hydrogens are added
     * are specified by the second argument. If it is null,
     *  it will add the implicit H-s of all atoms in the molecule.<br>
     *
     * <pre><div><h3>IMPORTANT:</h3>
     * No H atoms are added to leaving group atoms, nor to atoms of a multiple
     * Sgroup which are not repeating unit atoms.
     * </div></pre>
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are added
     * @param cls atoms which should be processed,
     *                             or null if all atoms should be processed
     * @param hMode                the hydrogen selection mode; with mode 1 the new
     *                             2D coordinates are not partially cleaned
     * @return true if all the processed atoms are successfully added
     * @see #getImplicitizableHList
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph mg, MolAtom[] cls, int hMode) {
        if (cls != null && cls.length == 0) {
            return false;
        }

        boolean isContracted = saveStateAndExpand(mg);

        try {
            boolean calc2D = true;
            if (mg.getDim() == 2 && !updateDimension(mg)) {
                if (hMode == 1) {
                    calc2D = false;
                }

                return addHTo(mg, cls, calc2D);
            } else {
                addTo(mg, cls, 1);
            }
            return true;
        } finally {
            recoverState(mg, isContracted);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitHToImplicit(MoleculeGraph,int)}.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph, int)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,int)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg, int hMode) {
        return convertExplicitHToImplicit(mg, hMode);
    }

    /**
     * Alias of {@link #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)} without MolAtom[]
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg, int hMode) {
        return convertExplicitHToImplicit(mg, null, hMode, true);
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitHToImplicit(MoleculeGraph)}.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg) {
        return convertExplicitHToImplicit(mg);
    }

    /**
     * Alias of {@link #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)} without MolAtom[]
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @return true if all the removals are successful
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg) {
        return convertExplicitHToImplicit(mg, null, 33, true);
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitHToImplicit(MoleculeGraph,MolAtom[],int)}.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph, beldetia.struc.MolAtom[], int)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg, MolAtom[] cls, int hMode) {
        return convertExplicitHToImplicit(mg, cls, hMode);
    }

    /**
     * Alias of {@link #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int,boolean)}
     * which throws an exception for atoms not belonging to the molecule.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg, MolAtom[] cls, int hMode) {
        return convertExplicitHToImplicit(mg, cls, hMode, true);
    }

    /**
     * Removes (hides) the explicit hydrogen of the Molecule or RxnMolecule
     * given as first argument. The atoms which are checked are specified
     * by the second argument. If it is null, all atoms of the molecule are checked.<br>
     *
     * <pre><div><h3>IMPORTANT:</h3>
     * Depending on hMode, hydrogens connected to polymer end points, abbreviated
     * groups, single atom Sgroups or bridgehead atoms are kept.
     * </div></pre>
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hMode                the hydrogen selection mode
     * @param preserveHData        if true, an exception is thrown for atoms not belonging
     *                             to the molecule, otherwise such atoms are skipped
     * @return true if all the removals are successful
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg, MolAtom[] cls, int hMode, boolean preserveHData) {
        if (mg instanceof RxnMolecule) {
            return removeHAtomsInRxnMolecule((RxnMolecule) mg, cls, hMode, preserveHData);
        } else if (mg instanceof RgMolecule) {
            return removeHAtomsInRgMolecule((RgMolecule) mg, cls, hMode, preserveHData);
        } else if (mg instanceof Molecule) {
            return removeHAtomsInMolecule((Molecule) mg, cls, hMode, preserveHData);
        } else {
            return removeHAtomsInMoleculeGraph(mg, cls, hMode, preserveHData);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitHToImplicit(MoleculeGraph,MolAtom[],int,boolean)}.
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hMode                the hydrogen selection mode
     * @param preserveHData        if true, an exception is thrown for atoms not belonging
     *                             to the molecule, otherwise such atoms are skipped
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph, beldetia.struc.MolAtom[], int, boolean)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int,boolean)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg, MolAtom[] cls, int hMode, boolean preserveHData) {
        return convertExplicitHToImplicit(mg, cls, hMode, preserveHData);
    }

    /**
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hCm the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInMoleculeGraph(MoleculeGraph mg, MolAtom[] cls, int hCm, boolean preserveHData) {
        if (cls != null && cls.length == 0) {
            return false;
        }
        boolean isContracted = saveStateAndExpand(mg);

        try {
            return implicitizeHydrogens(mg, cls, hCm, preserveHData);
        } finally {
            recoverState(mg, isContracted);
        }
    }

    /**
     * Hydrogens which should be kept are temporarily converted to pseudo atoms
     * during the removal.
     *
     * @param mol  a Molecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hCm  the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInMolecule(Molecule mol, MolAtom[] cls, int hCm, boolean preserveHData) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        if ((hCm & 0x100) == 0) {
            processed.addAll(convertPolymerEndHtoPseudo(mol));
        }
        if ((hCm & 0x200) == 0) {
            processed.addAll(convertAbbrevHToPseudo(mol));
        }
        if ((hCm & 0x800) == 0) {
            processed.addAll(convertSgroupHToPseudo(mol));
        }
        if ((hCm & 0x1000) == 0) {
            processed.addAll(convertBridgeheadConnectedHtoPseudo(mol, (hCm & 0x20) == 0x20));
        }

        boolean result = removeHAtomsInMoleculeGraph(mol, cls, hCm, preserveHData);

        for (Iterator<MolAtom> it = processed.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            atom.setAtno(1);
        }
        return result;
    }

    /**
     * @param rxn a RxnMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hCm the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInRxnMolecule(RxnMolecule rxn, MolAtom[] cls, int hCm, boolean preserveHData) {
        boolean result = true;
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getReactant(i), cls, hCm, preserveHData) && result;
        }
        for (int i = 0; i < rxn.getProductCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getProduct(i), cls, hCm, preserveHData) && result;
        }
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getAgent(i), cls, hCm, preserveHData) && result;
        }
        return result;
    }

    /**
     * @param rgfrag        a RgMolecule whose hydrogens are removed
     * @param cls if not null only these atoms are checked
     * @param hCm           the removal mode
     * @param preserveHData unused, the fragments are processed without the check
     * @return always true
     */
    private static boolean removeHAtomsInRgMolecule(RgMolecule rgfrag, MolAtom[] cls, int hCm, boolean preserveHData) {
        boolean result = true;
        if (cls != null) {
            for (int i = 0; i < cls.length; i++) {
                if (rgfrag.indexOf(cls[i]) == -1) {
                    throw new RuntimeException("Atom " + i + " does not belong to molecule.");
                }
            }
        }

        // the atoms may belong to other fragments, so unknown atoms are skipped
        convertExplicitHToImplicit(rgfrag.getRoot(), cls, hCm, false);

        for (int i = 0, imax = rgfrag.getRgroupCount(); i < imax; i++) {
            for (int j = 0, jmax = rgfrag.getRgroupMemberCount(i); j < jmax; j++) {
                Molecule rGroupMember = rgfrag.getRgroupMember(i, j);
                convertExplicitHToImplicit(rGroupMember, cls, hCm, false);
                if (rgfrag.getRgroupMemberCount(i) < jmax) {
                    if (jmax == 1) {
                        imax--;
                        i--;
                    } else {
                        jmax--;
                        j--;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts the implicit lone pairs to explicit (visualized) pairs, if there
     * are any.
     *
     * @param mg                   a Molecule or a RxnMolecule
     * @param atomArray atoms to be modified or {@code null} if all
     *                             atoms should be processed
     * @return {@code false} if {@code atomArray} is empty, {@code true} otherwise
     */
    public static boolean convertImplicitLonePairsToExplicit(MoleculeGraph mg, MolAtom[] atomArray) {
        if (atomArray != null && atomArray.length == 0) {
            return false;
        }

        boolean isContracted = saveStateAndExpand(mg);

        try {
            addTo(mg, atomArray, 130);
            return true;
        } finally {
            recoverState(mg, isContracted);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertImplicitLonePairsToExplicit(MoleculeGraph, MolAtom[])}.
     *
     * @param mg a Molecule or a RxnMolecule
     * @param atomArray atoms to be modified or {@code null} if all
     *                  atoms should be processed
     * @return {@code false} if {@code atomArray} is empty, {@code true} otherwise
     * @deprecated use {@link #convertImplicitLonePairsToExplicit(MoleculeGraph, beldetia.struc.MolAtom[])} method instead
     * @see #convertImplicitLonePairsToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[])
     */
    @Deprecated
    public static boolean addLonePairs(MoleculeGraph mg, MolAtom atomArray[]) {
        return convertImplicitLonePairsToExplicit(mg, atomArray);
    }

    /**
     * All explicit lone-pairs are converted to implicit ones, if there are any.
     *
     * @param mg a Molecule or a RxnMolecule
     * @return always {@code true}
     */
    public static boolean convertExplicitLonePairsToImplicit(MoleculeGraph mg) {
        boolean isContracted = saveStateAndExpand(mg);

        try {
            removeExplicitLP(mg);
            return true;
        } finally {
            recoverState(mg, isContracted);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitLonePairsToImplicit}.
     *
     * @param mg a Molecule or a RxnMolecule
     * @return always true
     * @deprecated use {@link #convertExplicitLonePairsToImplicit(MoleculeGraph)} method instead
     * @see #convertExplicitLonePairsToImplicit(beldetia.struc.MoleculeGraph)
     */
    @Deprecated
    public static boolean removeLonePairs(MoleculeGraph mg) {
        return convertExplicitLonePairsToImplicit(mg);
    }

    private static boolean updateDimension(MoleculeGraph mg) {
        MolAtom[] atomArray = mg.getAtomArray();
        for (int i = 0; i < atomArray.length; i++) {
            if (atomArray[i].getLocation().z != 0) {
                mg.setDim(3);
                return true;
            }
        }
        return false;
    }

    private static int[] createAtomIndices(MoleculeGraph mg, MolAtom[] cls) {
        if (cls != null) {
            int[] atomIndices = new int[cls.length];
            mg = mg.getGraphUnion();
            for (int i = 0; i < cls.length; i++) {
                atomIndices[i] = mg.indexOf(cls[i]);
            }
            return atomIndices;
        } else {
            return null;
        }
    }

    private static boolean addHTo(MoleculeGraph mg, MolAtom[] cls, boolean scalePos) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        if (cls == null) {
            cls = mg.getAtomArray();
        }
        int atomCount = mg.getAtomCount();
        int parity[] = new int[atomCount];
        int oldpar[] = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            parity[i] = i;
            oldpar[i] = mg.getLocalParity(i);
        }

        ArrayList<MolAtom> bonds = addTo(mg, cls, 1);
        if (bonds.isEmpty()) {
            return true;
        }

        if (scalePos) {
            Cleaner.partialClean(mg, 2, parity, "pf");
        }

        if (mg.getDim() < 3) {
            boolean parityOk;
            if (original.isOnlyFirstAtomInStereoCalculation()) {
                int[] parityAtoms = findAffectedAtoms(mg, atomCount, bonds);
                int[] parityArray = new int[parityAtoms.length];
                for (int i = 0; i < parityAtoms.length; i++) {
                    parityArray[i] = oldpar[parityAtoms[i]];
                }
                parityOk = mg.setLocalParity(parityAtoms, parityArray, true);
            } else {
                int[] newpar = new int[mg.getAtomCount()];
                System.arraycopy(oldpar, 0, newpar, 0, oldpar.length);
                parityOk = mg.setParity(newpar, true);
            }
            if (!parityOk && atomCount + bonds.size() == mg.getAtomCount()) {
                Molecule mol = getMolecule(original);
                for (int i = bonds.size() - 1; i >= 0; i--) {
                    MolAtom atom = bonds.get(i);
                    if (original != null) {
                        Sgroup sg = mol.findSmallestSgroupContaining(atom);
                        if (sg != null) {
                            if (sg.getType() == 1) {
                                ((MultipleSgroup) sg).removeRepeatingUnitAtom(atom);
                            }
                            while (sg != null) {
                                mol.setSgroupParent(atom, sg, false);
                                sg = sg.getParentSgroup();
                            }
                        }
                        mg.removeAtom(atom, 3);
                    }
                }
                return false;
            }
        }

        return true;
    }

    private static int[] findAffectedAtoms(MoleculeGraph mg, int atomCount, ArrayList<MolAtom> bonds) {
        if (bonds.size() == 0) {
            return new int[0];
        }

        List<Integer> affectedAtomList = new ArrayList<Integer>();

        for (Iterator<MolAtom> iterator = bonds.iterator(); iterator.hasNext();) {
            MolAtom molAtom = iterator.next();
            int neighbourIndex = mg.indexOf(molAtom.getLigand(0));

            if (!affectedAtomList.contains(neighbourIndex)) {
                affectedAtomList.add(neighbourIndex);
            }
        }

        int[] result = new int[affectedAtomList.size()];

        for (int i = 0; i < affectedAtomList.size(); i++) {
            result[i] = affectedAtomList.get(i);
        }

        return result;
    }

    /**
     * Adds H or lone pair.
     * The coordinates of the added atoms' are determined by the
     * dimension of the <CODE>Molecule</CODE> and the position of
     * the atom's ligands.
     *
     * @param mg a MoleculeGraph to which where H or lone pair should be added
     * @param cls the specified atoms to add H or lone pair
     * @param mode 1 for hydrogens or 130 for lone pairs
     * @return the added atoms
     */
    private static ArrayList<MolAtom> addTo(MoleculeGraph mg, MolAtom[] cls, int mode) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        ArrayList<MolAtom> bonds = new ArrayList<MolAtom>();
        int[] atomIndices;
        if (cls != null) {
            atomIndices = createAtomIndices(mg, cls);
        } else {
            cls = mg.getAtomArray();
            atomIndices = new int[mg.getAtomCount()];

            for (int i = 0; i < atomIndices.length; i++) {
                atomIndices[i] = i;
            }
        }

        int[][] ctab = mg.getCtab();
        int dl = mg.getDim();
        int[] numberLP = new int[cls.length];
        MHCoords3DProp hCoords3DProp = null;
        Map map = null;
        if (mode == 1) {
            for (int i = 0; i < numberLP.length; i++) {
                numberLP[i] = cls[i].getImplicitHcount();
                if (numberLP[i] == 0) {
                    numberLP[i] = cls[i].getValenceProp() - cls[i].twicesumbonds(true, false) / 2;
                }
            }
            if (dl == 3) {
                MPropertyContainer container = original.properties();
                hCoords3DProp = (MHCoords3DProp) container.get("mrv_H_3d_coordinates");
                if (hCoords3DProp != null && !container.isValid(hCoords3DProp)) {
                    hCoords3DProp = null;
                }
            }
        } else {
            int[] lonePairs = callLonePairCounter(mg);
            for (int i = 0; i < numberLP.length; i++) {
                numberLP[i] = lonePairs[atomIndices[i]];
            }
        }
        if (hCoords3DProp != null) {
            map = hCoords3DProp.getMap(mg);
        }

        for (int i = 0; i < cls.length; i++) {
            MolAtom ligandbon = cls[i];
            if (isHAdditionPossible(ligandbon)) {
                int ind = mg.indexOf(ligandbon);
                if (ligandbon.getAtno() != mode) {
                    bonds.addAll(addHToAtom(mg, ctab, ind, mode, numberLP[i], map, dl));
                }
            }
        }

        return bonds;
    }

    private static ArrayList<MolAtom> addHToAtom(MoleculeGraph mg, int[][] ctab, int index, int mode, int lpCount, Map<MolAtom, DPoint3[]> map, int dl) {
        ArrayList<MolAtom> bonds = new ArrayList<MolAtom>();
        MolAtom atom = mg.getAtom(index);
        boolean hasCoordinates = dl == 2 || dl == 3;
        atom.valenceCheck();

        if ((mode == 1 && lpCount > 0) || mode == 130) {
            double bondLength;
            if (hasCoordinates) {
                bondLength = MolBond.desiredLength(atom.getAtno(), 1, 1, dl);
                if (dl == 2) {
                    bonds.addAll(hydr2d(mode, mg, atom, lpCount, bondLength, ctab[index]));
                } else {
                    boolean saveCoordinates = false;
                    if (map != null) {
                        DPoint3[] coordinates = map.get(atom);
                        if (coordinates != null && lpCount <= coordinates.length) {
                            bonds.addAll(hydr3d(mg, atom, coordinates, lpCount));
                            saveCoordinates = true;
                        }
                    }

                    if (!saveCoordinates) {
                        bonds.addAll(hydr3d(mode, mg, atom, lpCount, bondLength));
                    }
                }
            } else {
                for (int j = 0; j < lpCount; j++) {
                    MolAtom hydrogen = new MolAtom(mode);
                    addH(atom, hydrogen, mg);
                    bonds.add(hydrogen);
                }
            }

            if (mode == 1) {
                atom.setImplicitHcount(0);
            }

            atom.valenceCheck();
        }
        return bonds;
    }

    private static int[] callLonePairCounter(MoleculeGraph mg) {
        return new LonePairCounter().getLonePairCount(mg);
    }

    /**
     * Add a MolAtom to the MoleculeGraph and bond it to the MolAtom.
     * No coordinate optimization is performed.
     *
     * @param ligandBond the ligand to which H is added
     * @param atom       the added hydrogen
     * @param mg         the MoleculeGraph to which the MolAtom is added
     */
    private static void addH(MolAtom ligandBond, MolAtom atom, MoleculeGraph mg) {
        Molecule mol = getMolecule(mg, ligandBond);
        if (!isHAdditionPossible(ligandBond)) {
            return;
        }
        mg.add(atom);
        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = ligandBond.getParent();
            if (parent != mg) {
                parent.add(atom);
            }
        }
        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(ligandBond);
            if (sg != null) {
                if (sg.getType() == 1) {
                    MultipleSgroup p = (MultipleSgroup) sg;
                    if (p.isRepeatingUnitAtom(ligandBond)) {
                        sg = p.getParentSgroup();
                        while (sg != null) {
                            mol.setSgroupParent(atom, sg, true);
                            sg = sg.getParentSgroup();
                        }
                        p.addRepeatingUnitAtom(atom);
                    } else {
                        return;
                    }
                } else if (sg.getType() != 14) {
                    while (sg != null) {
                        mol.setSgroupParent(atom, sg, true);
                        sg = sg.getParentSgroup();
                    }
                }
            }
        }
        MolBond bond = new MolBond(ligandBond, atom);
        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = ligandBond.getParent();
            if (parent != mg) {
                parent.add(bond);
            }
        }
        mg.add(bond);
    }

    private static boolean isHAdditionPossible(MolAtom ligandBond) {
        Molecule mol = null;
        if (ligandBond instanceof LeavingGroupAtom) {
            return false;
        }
        if (ligandBond.getParent() == null || !(ligandBond.getParent().isMolecule())) {
            return false;
        }
        mol = (Molecule) ligandBond.getParent();

        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(ligandBond);
            if (sg != null && sg.getType() == 1) {
                MultipleSgroup p = (MultipleSgroup) sg;
                if (!p.isRepeatingUnitAtom(ligandBond)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static Molecule getMolecule(MoleculeGraph mg) {
        if (mg instanceof Molecule) {
            return (Molecule) mg;
        }
        MolAtom a;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            a = mg.getAtom(i);
            if (a.getParent() instanceof Molecule) {
                return (Molecule) a.getParent();
            }
        }
        return null;
    }

    private static Molecule getMolecule(MoleculeGraph mg, MolAtom a) {
        if (mg instanceof Molecule) {
            return (Molecule) mg;
        }
        if (a.getParent() instanceof Molecule) {
            return (Molecule) a.getParent();
        }
        return null;
    }

    /**
     * Removes the implicitizable hydrogen atoms from the MoleculeGraph
     * and increases the implicit hydrogen count of their neighbours.
     *
     * @param mg                   a MoleculeGraph which contains the atoms
     * @param atom                 if not {@code null}, only these atoms are checked,
     *                             otherwise all H's  are implicitized
     * @param mode                 the removal mode
     * @param preserveHData        whether atoms not belonging to the molecule cause an exception
     * @return true if the operation(s) succeeded
     */
    private static boolean implicitizeHydrogens(MoleculeGraph mg, MolAtom[] atom, int mode, boolean preserveHData) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        MolAtom[] cls = mg.getAtomArray();
        MPropertyContainer container = original.properties();
        MHCoords3DProp hCoords3DProp = (MHCoords3DProp) container.get("mrv_H_3d_coordinates");
        Map map = null;
        if (hCoords3DProp != null && container.isValid(hCoords3DProp)) {
            map = hCoords3DProp.getMap(mg);
        }
        int backupParity[] = new int[cls.length];
        MolBond removedBonds[] = new MolBond[cls.length];
        MolAtom removedHs[] = new MolAtom[cls.length];
        for (int i = 0; i < cls.length; i++) {
            backupParity[i] = mg.getLocalParity(i);
        }

        int modeToHandlePosition = -35;
        int removedAtomsCount = 0;
        int dim = original.getDim();
        int[][] ctab = null;
        ArrayList<MolAtom> bonds = null;

        if (dim == 2) {
            ctab = mg.getCtab();
        }
        if (dim == 3) {
            bonds = new ArrayList<MolAtom>();
        }

        if (atom == null) {
            atom = cls;
        }

        int map1[] = createAtomIndices(mg, atom);
        boolean implicitizable[] = new boolean[atom.length];
        for (int i = atom.length - 1; i >= 0; --i) {
            implicitizable[i] = atom[i].isImplicitizableH(mode);
        }

        BitSet affectedAtoms = new BitSet(mg.getAtomCount());
        for (int i = atom.length - 1; i >= 0; --i) {
            if (map1[i] == -1) {
                if (preserveHData) {
                    throw new RuntimeException("Atom "
                            + i + " in atom array "
                            + "does not belong to molecule.");
                } else {
                    continue;
                }
            }
            MolAtom a = atom[i];
            if (!implicitizable[i]) {
                continue;
            }
            int aIndex = (atom == cls) ? i : mg.indexOf(a);
            removedHs[map1[i]] = a;
            if (a.getBondCount() == 0) {
                removeAtom(mg, aIndex, modeToHandlePosition);
            } else {
                MolAtom mb = a.getLigand(0);
                int originalValence = mb.getValence();
                if (dim == 2) {
                    if (isAllenicEndpoint(mb)) {
                        MolBond singleBond = a.getBond(0);
                        int flags = singleBond.getFlags();
                        // move the double bond stereo flag of the removed H bond to the other single bond
                        if ((flags & STEREO1_MASK) != 0) {
                            MolBond aBond = getOtherSingleAllenicBond(mb, singleBond);
                            if (aBond != null
                                    && (aBond.getFlags() & STEREO1_MASK) == 0) {
                                int aFlags = aBond.getFlags();
                                if ((flags & STEREO1_MASK) == UP) {
                                    aFlags = (aFlags & ~STEREO1_MASK)
                                            | DOWN;
                                } else if ((flags & STEREO1_MASK) == DOWN) {
                                    aFlags = (aFlags & ~STEREO1_MASK)
                                            | UP;
                                } else if ((flags & STEREO1_MASK) == WAVY) {
                                    aFlags |= WAVY;
                                }
                                aBond.setFlags(aFlags);
                            }
                        }
                    } else {
                        affectedAtoms.set(ctab[map1[i]][0]);
                    }
                }
                MolBond mBond = a.getBond(0);
                removedBonds[aIndex] = mBond;
                MolBond stereoBond = null;
                MolBond stereo2Restore = null;
                int stereo2 = 0;
                //search a double bond
                if (dim == 0 && mb.getBondCount() == 3) {
                    for (int j = 0; j < mb.getBondCount() && stereoBond == null; j++) {
                        if (mb.getBond(j) != mBond) {
                            MolBond bond = mb.getBond(j);
                            stereo2 = bond.getFlags() & 0x1c0;
                            int allenicStereo = stereo2 & STEREO2_MASK;
                            MolAtom a3 = bond.getOtherAtom(mb);
                            if (allenicStereo != 0 && (a3.getBondCount() >= 2)) {

                                stereoBond = bond;
                                MolAtom atom1 = bond.getCTAtom1();
                                MolAtom atom2 = bond.getCTAtom4();

                                if ((atom1 == a) || (atom2 == a)) {
                                    stereo2 ^= STEREO2_MASK;
                                    stereo2Restore = stereoBond;
                                }
                            }
                        }
                    }
                }
                if (((mBond.getFlags() & STEREO1_MASK) == WAVY)
                        && (mb.getBondCount() == 3)) {
                    for (int j = 0; j < mb.getBondCount(); j++) {
                        MolBond bond = mb.getBond(j);
                        if (bond != mBond && bond.getType() == 2) {
                            stereo2 = CTUNSPEC;
                            stereo2Restore = bond;
                            break;
                        }
                    }
                }
                if (bonds != null) {
                    bonds.add(mb);
                    bonds.add(a);
                }
                int mbHCount = mb.getImplicitHcount();
                boolean valenceError = mb.hasValenceError();

                removeAtom(mg, aIndex, modeToHandlePosition);
                mb.setImplicitHcount(mbHCount + 1);
                mb.setValenceError(valenceError);

                if (stereo2Restore != null) {
                    stereo2Restore.setStereo2Flags(stereo2Restore.getCTAtom1(), stereo2Restore.getCTAtom4(), stereo2);
                }
                if (!valenceError) {
                    mb.valenceCheck();
                    if (mb.getValence() != originalValence) {
                        mb.setValenceProp(originalValence);
                        mb.valenceCheck();
                    }
                }
            }
            removedAtomsCount++;
        }
        boolean parityOk = true;
        if (dim < 3) {
            if (mg.isOnlyFirstAtomInStereoCalculation()) {
                int parityAtomsCount = affectedAtoms.cardinality();
                int[] parity = new int[parityAtomsCount];
                int[] parityAtoms = new int[parityAtomsCount];
                int j = 0;
                int k = 0;
                for (int i = 0; i < cls.length; i++) {
                    if (removedHs[i] != null) {
                        continue;
                    }
                    if (affectedAtoms.get(i)) {
                        parityAtoms[j] = k;
                        if (mg.getAtom(k).getBondCount() < 3) {
                            backupParity[i] = PARITY_NONE;
                        }
                        parity[j] = backupParity[i];
                        j++;
                    }
                    k++;

                }
                if (dim == 2) {
                    return calculateParity(mg, removedBonds, parity, parityAtoms);
                }
                parityOk = mg.setLocalParity(parityAtoms, parity, true);
            } else {
                int newpar[] = new int[cls.length - removedAtomsCount];
                for (int i = 0, j = 0; i < cls.length; ++i) {
                    if (removedHs[i] == null) {
                        newpar[j++] = backupParity[i];
                    }
                }
                if ((mode & 2) != 0) {
                    for (int i = mg.getAtomCount() - 1; i >= 0; --i) {
                        if (mg.getAtom(i).getBondCount() < 3) {
                            newpar[i] = PARITY_NONE;
                        }
                    }
                }
                parityOk = mg.setParity(newpar, true);
            }
            if (!parityOk) {
                for (int i = 0; i < cls.length; i++) {
                    if (removedHs[i] != null) {
                        mg.add(removedHs[i]);
                    }
                    if (removedBonds[i] != null) {
                        mg.add(removedBonds[i]);
                    }
                }
                return false;
            }
        }

        if (bonds == null || bonds.size() == 0) {
            return true;
        }
        if (map == null) {
            map = new HashMap<MolAtom, DPoint3[]>();
        }

        MolAtom a;
        MolAtom mb;
        DPoint3[] coords;
        for (int i = 0; i < bonds.size(); i = i + 2) {
            a = bonds.get(i);
            mb = bonds.get(i + 1);
            Object obj = map.get(a);
            if (obj == null) {
                coords = new DPoint3[1];
                coords[0] = mb.getLocation();
            } else {
                coords = (DPoint3[]) obj;
                DPoint3[] list = new DPoint3[coords.length + 1];
                System.arraycopy(coords, 0, list, 0, coords.length);
                list[coords.length] = mb.getLocation();
                coords = list;
            }
            map.put(a, coords);
        }

        container.set("mrv_H_3d_coordinates", new MHCoords3DProp(map, mg));

        return true;
    }

    private static boolean calculateParity(MoleculeGraph ml, MolBond[] removedBonds, int[] parity, int[] parityAtoms) {
        if (ml.setLocalParity(parityAtoms, parity, true)) {
            return true;
        } else {
            for (int i = 0; i < parityAtoms.length; i++) {
                if (ml.getLocalParity(parityAtoms[i]) != parity[i]) {
                    restoreHydrogens(ml, removedBonds, ml.getAtom(parityAtoms[i]));
                }
            }
            return false;
        }
    }

    private static void restoreHydrogens(MoleculeGraph mg, MolBond[] removedBonds, MolAtom hydrophobicAtom) {
        List<MolAtom> hydrogenAtoms = new ArrayList<MolAtom>();
        List<MolBond> hydrogenBonds = new ArrayList<MolBond>();

        MolBond m = null;
        for (int i = 0; i < removedBonds.length; i++) {
            m = removedBonds[i];
            if (m != null && m.getAtom1() == hydrophobicAtom) {
                hydrogenAtoms.add(m.getAtom2());
                hydrogenBonds.add(m);
            } else if (m != null && m.getAtom2() == hydrophobicAtom) {
                hydrogenAtoms.add(m.getAtom1());
                hydrogenBonds.add(m);
            }
        }

        if (hydrogenAtoms.size() != 1) {
            return;
        } else {
            mg.add(hydrogenAtoms.get(0));
            mg.add(hydrogenBonds.get(0));
        }
    }

    /**
     * Returns a second single bond of endpoint atom of allene.
     *
     * @param ligandBond   allenic endpoint atom
     * @param doubleBond the single bond to skip
     * @return the second allenic single bond or null if it does not exist
     */
    private static MolBond getOtherSingleAllenicBond(MolAtom ligandBond, MolBond doubleBond) {
        int singleBondCount = 0;
        int doubleBondCount = 0;
        int bondCount = ligandBond.getBondCount();
        MolBond sBond = null;
        for (int i = 0; i < bondCount; i++) {
            MolBond mb = ligandBond.getBond(i);

            int mbType = mb.getType();
            if (mbType == 2) {
                doubleBondCount++;
            } else if (mbType == 1) {
                singleBondCount++;
                if (mb != doubleBond) {
                    sBond = mb;
                }
            }
        }
        if (bondCount < 4 && doubleBondCount == 1
                && (singleBondCount == 1 || singleBondCount == 2)) {
            return sBond;
        }
        return null;
    }

    private static boolean isAllenicEndpoint(MolAtom ligandBond) {
        int singleBondCount = 0;
        int doubleBondCount = 0;
        int bondCount = ligandBond.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond mb = ligandBond.getBond(i);

            int mbType = mb.getType();
            if (mbType == 2) {
                doubleBondCount++;
            } else if (mbType == 1) {
                singleBondCount++;
            }
        }
        if (bondCount < 4 && doubleBondCount == 1
                && (singleBondCount == 1 || singleBondCount == 2)) {
            return true;
        }
        return false;
    }

    private static void removeAtom(MoleculeGraph mg, int atomIndex, int mode) {
        if (mg instanceof SelectionMolecule) {
            MolAtom atom = mg.getAtom(atomIndex);
            MoleculeGraph parent = atom.getParent();
            for (int i = atom.getBondCount() - 1; i >= 0; --i) {
                mg.removeBond(atom.getBond(i));
            }
            parent.removeAtom(atom, mode);
        }
        mg.removeAtom(atomIndex, mode);
    }

    private static void removeExplicitLP(MoleculeGraph mg) {
        mg = mg.getGraphUnion();
        MolAtom[] cls = mg.getAtomArray();
        int backupParity[] = new int[cls.length];
        MolBond removedBonds[] = new MolBond[cls.length];
        MolAtom removedHs[] = new MolAtom[cls.length];

        for (int i = 0; i < cls.length; i++) {
            backupParity[i] = mg.getParity(i);
        }
        int removedAtomsCount = 0;
        ArrayList<MolAtom> bonds = new ArrayList<MolAtom>();

        for (int i = cls.length - 1; i >= 0; --i) {
            MolAtom a = cls[i];
            if (a.getAtno() == 130) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolAtom mb = a.getLigand(j);
                    if (mb.getAtno() != 130) {
                        bonds.add(mb);
                    }
                }
                removedHs[i] = a;
                removeAtom(a, mg);
                removedAtomsCount++;
            }
        }

        for (MolAtom bond : bonds) {
            bond.valenceCheck();
        }

        int newpar[] = new int[cls.length - removedAtomsCount];
        for (int i = 0, j = 0; i < cls.length; ++i) {
            if (removedHs[i] == null) {
                newpar[j++] = backupParity[i];
            }
        }
        if (mg.getDim() < 3 && !mg.setParity(newpar)) {
            for (int i = 0; i < cls.length; i++) {
                if (removedHs[i] != null) {
                    mg.add(removedHs[i]);
                }
                if (removedBonds[i] != null) {
                    mg.add(removedBonds[i]);
                }
            }
        }
    }

    private static void removeAtom(MolAtom atom, MoleculeGraph mg) {
        if (mg instanceof SelectionMolecule) {
            atom.getParent().removeAtom(atom);
        }
        mg.removeAtom(atom);
    }

    /**
     * Adds hydrogens or lone pairs to the given atom in 2D.
     *
     * @param addmode
     *          1 for hydrogens, 130 for lone pairs
     * @param mg
     *          the MoleculeGraph to which the atoms are added
     * @param atom
     *          the MolAtom to which H is added
     * @param numberLP
     *            number of atoms to add
     * @param bondLength
     *            bond length <CODE>atom</CODE> and hydrogen
     * @param atomidx
     *            connection table row of the atom
     * @return the added atoms
     */
    private static ArrayList<MolAtom> hydr2d(int addmode, MoleculeGraph mg, MolAtom atom, int numberLP, double bondLength, int[] atomidx) {
        ArrayList<MolAtom> bonds = new ArrayList<MolAtom>();

        double angle[] = AtomBranchCoords.branchAngles2d(atom, numberLP);
        double stangle = angle[0];
        double angdiv = angle[1];

        MolBond db = null;
        MolBond firsth = null;
        MolAtom h = null;

        int teMode = 0;
        for (int i = 1; i <= numberLP; i++) {
            double theta = stangle + i * angdiv;
            double x = atom.getX() + bondLength * Math.cos(theta);
            double y = atom.getY() + bondLength * Math.sin(theta);
            double z = atom.getZ();

            if (i == 1) {
                db = getDoubleBondTo(atom);

                if (db != null && mg.indexOf(db) >= 0) {
                    MolAtom a2 = db.getCTAtom1();
                    MolAtom a3 = db.getCTAtom4();
                    teMode = mg.getStereo2(db, a2, a3);
                }

            }
            h = new MolAtom(addmode, x, y, z);
            addH(atom, h, mg);
            bonds.add(h);

            if (i == 1) {
                firsth = h.getBond(0);
            }
        }

        if (db != null && teMode == 0 && mg.indexOf(db) >= 0
                && mg.canBeCT(mg.indexOf(db.getAtom1()), mg.indexOf(db.getAtom2()))) {
            firsth.setFlags(WAVY, STEREO1_MASK);
        }
        return bonds;
    }

    /**
     * Compute the position(s) of hydrogen added to the given
     * <CODE>MolAtom</CODE> in 3D.
     * At most as many atoms are added as needed to reach 4 ligands.
     *
     * @param addmode
     *          1 or 130 for adding hydrogen atoms or lone pairs respectively.
     * @param mg
     *            the MoleculeGraph to which the atoms are added
     * @param atom
     *            the MolAtom to which H is added
     * @param numberLP
     *            number of lone pair's to add
     * @param bondLength
     *            a double value according to the atom's type and
     *            bond-index.
     * @return an ArrayList containing the new atoms
     */
    static ArrayList<MolAtom> hydr3d(int addmode, MoleculeGraph mg, MolAtom atom, int numberLP, double bondLength) {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        int valence = atom.getBondCount();
        if (valence + numberLP > 4) {
            numberLP = 4 - valence;
        }
        if (numberLP < 1) {
            return atoms;
        }

        DPoint3[] coords;
        // with a single ligand and a single new atom, three branch positions are computed
        // and the first one is used
        if (valence == 1 && numberLP == 1) {
            coords = AtomBranchCoords.branchCoords3d(atom, 3, bondLength);
        } else {
            coords = AtomBranchCoords.branchCoords3d(atom, numberLP, bondLength);
        }

        MolAtom h;
        for (int i = 0; i < numberLP; i++) {
            h = new MolAtom(addmode, coords[i].x, coords[i].y, coords[i].z);

            addH(atom, h, mg);
            atoms.add(h);
        }
        return atoms;
    }

    private static ArrayList<MolAtom> hydr3d(MoleculeGraph mg, MolAtom atom, DPoint3[] coords, int numberLP) {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        MolAtom h;
        DPoint3 p;
        for (int i = 0; i < numberLP; i++) {
            p = coords[i];
            h = new MolAtom(1, p.x, p.y, p.z);

            addH(atom, h, mg);
            atoms.add(h);
        }
        return atoms;
    }

    /**
     * Finds out the doubleBond to an MolAtom.
     *
     * @param atom specific MolAtom to search for
     * @return reference of the found MolBond, null otherwise.
     */
    static MolBond getDoubleBondTo(MolAtom atom) {
        MolBond bond;
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            bond = atom.getBond(i);
            if (bond.getType() == 2) {
                return bond;
            }
        }
        return null;
    }

    private static List<MolAtom> convertAbbrevHToPseudo(Molecule mol) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        for (int i = 0, max1 = mol.getSgroupCount(); i < max1; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == 0) {
                for (MolBond bond : sg.findCrossingBonds()) {
                    MolAtom a = bond.getAtom1();
                    if (a.getAtno() == 1 && !(a instanceof LeavingGroupAtom) && !sg.hasAtom(a)) {
                        processed.add(a);
                        a.setAtno(136);
                    } else {
                        a = bond.getAtom2();
                        if (a.getAtno() == 1 && !(a instanceof LeavingGroupAtom) && !sg.hasAtom(a)) {
                            processed.add(a);
                            a.setAtno(136);
                        }
                    }
                }
            }
        }
        return processed;
    }

    private static List<MolAtom> convertSgroupHToPseudo(Molecule mol) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        for (int i = 0, max1 = mol.getSgroupCount(); i < max1; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() == 1) {
                MolAtom a = sg.getAtom(0);
                if (a.getAtno() == 1) {
                    a.setAtno(136);
                    processed.add(a);
                }
            }
        }
        return processed;
    }

    private static List<MolAtom> convertPolymerEndHtoPseudo(Molecule mol) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        for (int i = 0, max1 = mol.getSgroupCount(); i < max1; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() != 0 && sg.getType() != 10) {
                for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom a = sg.getAtom(j);
                    for (int k = a.getBondCount() - 1; k >= 0; k--) {
                        MolAtom bond = a.getLigand(k);
                        if (bond.getAtno() == 1 && sg.indexOf(bond) < 0 && !(bond instanceof LeavingGroupAtom)) {
                            bond.setAtno(136);
                            processed.add(bond);
                        }
                    }
                }
            }
        }
        return processed;
    }

    private static List<MolAtom> convertBridgeheadConnectedHtoPseudo(Molecule mol, boolean invOnly) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 1) {
                for (int j = 0; j < atom.getBondCount(); j++) {
                    if (TopologyUtil.isBridgeHeadAtom(mol, mol.indexOf(atom.getLigand(j)))) {
                        if (!invOnly || mol.getLocalParity(mol.indexOf(atom.getLigand(j))) == PARITY_NONE) {
                            atom.setAtno(136);
                            processed.add(atom);
                        }
                    }
                }
            }
        }
        return processed;
    }

    /**
     * Checks whether the given atom is a bridgehead atom.
     *
     * @deprecated use {@link TopologyUtil#isBridgeHeadAtom(MoleculeGraph, int)}
     * @param mol the molecule to check
     * @param idx the MolAtom index of the MolAtom
     * @return whether the given MolAtom is a bridgehead MolAtom or not
     * @see TopologyUtil#isBridgeHeadAtom(MoleculeGraph, int)
     */
    @Deprecated
    public static boolean isBridgeHeadAtom(MoleculeGraph mol, int idx) {
        return TopologyUtil.isBridgeHeadAtom(mol, idx);
    }

    /**
     * Returns the array of booleans whether the given atom is an
     * implicitizable hydrogen or not.
     *
     * @param mol the molecule whose H list is needed
     * @param mode the mode of H removal
     * @return the implicitizable H list
     */
    public static boolean[] getImplicitizableHList(Molecule mol, int mode) {
        boolean[] hList = new boolean[mol.getAtomCount()];

        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        if ((mode & 0x100) == 0) {
            processed.addAll(convertPolymerEndHtoPseudo(mol));
        }
        if ((mode & 0x200) == 0) {
            processed.addAll(convertAbbrevHToPseudo(mol));
        }
        if ((mode & 0x800) == 0) {
            processed.addAll(convertSgroupHToPseudo(mol));
        }
        if ((mode & 0x1000) == 0) {
            processed.addAll(convertBridgeheadConnectedHtoPseudo(mol, (mode & 0x20) == 0x20));
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            hList[i] = mol.getAtom(i).isImplicitizableH(mode);
        }
        for (Iterator<MolAtom> it = processed.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            atom.setAtno(1);
        }

        return hList;
    }
}
