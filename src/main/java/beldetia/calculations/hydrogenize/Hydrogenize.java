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
     * @param atomArray atoms which should be processed,
     *                             or null if all atoms should be processed
     * @return true if all the processed atoms are successfully added
     * @deprecated use {@link #convertImplicitHToExplicit(MoleculeGraph, beldetia.struc.MolAtom[])} method instead
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[])
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph mg, MolAtom[] atomArray) {
        return convertImplicitHToExplicit(mg, atomArray);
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
     * @param atomArray atoms which should be processed,
     *                             or null if all atoms should be processed
     * @param hMode                the hydrogen selection mode
     * @return true if all the processed atoms are successfully added
     * @deprecated use {@link #convertImplicitHToExplicit(MoleculeGraph, beldetia.struc.MolAtom[], int)} method instead
     * @see #convertImplicitHToExplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph mg, MolAtom[] atomArray, int hMode) {
        return convertImplicitHToExplicit(mg, atomArray, hMode);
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
     * @param atomArray atoms which should be processed,
     *                             or null if all atoms should be processed
     * @param hMode                the hydrogen selection mode; with mode 1 the new
     *                             2D coordinates are not partially cleaned
     * @return true if all the processed atoms are successfully added
     * @see #getImplicitizableHList
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph mg, MolAtom[] atomArray, int hMode) {
        if (atomArray != null && atomArray.length == 0) {
            return false;
        }

        boolean isContracted = saveStateAndExpand(mg);

        try {
            boolean calc2D = true;
            if (mg.getDim() == 2 && !updateDimension(mg)) {
                if (hMode == 1) {
                    calc2D = false;
                }

                return addHTo(mg, atomArray, calc2D);
            } else {
                addTo(mg, atomArray, 1);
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
     * @param atomArray if not null only these atoms are checked
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph, beldetia.struc.MolAtom[], int)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg, MolAtom[] atomArray, int hMode) {
        return convertExplicitHToImplicit(mg, atomArray, hMode);
    }

    /**
     * Alias of {@link #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int,boolean)}
     * which throws an exception for atoms not belonging to the molecule.
     *
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode the hydrogen selection mode
     * @return true if all the removals are successful
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg, MolAtom[] atomArray, int hMode) {
        return convertExplicitHToImplicit(mg, atomArray, hMode, true);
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
     * @param atomArray if not null only these atoms are checked
     * @param hMode                the hydrogen selection mode
     * @param preserveHData        if true, an exception is thrown for atoms not belonging
     *                             to the molecule, otherwise such atoms are skipped
     * @return true if all the removals are successful
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mg, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        if (mg instanceof RxnMolecule) {
            return removeHAtomsInRxnMolecule((RxnMolecule) mg, atomArray, hMode, preserveHData);
        } else if (mg instanceof RgMolecule) {
            return removeHAtomsInRgMolecule((RgMolecule) mg, atomArray, hMode, preserveHData);
        } else if (mg instanceof Molecule) {
            return removeHAtomsInMolecule((Molecule) mg, atomArray, hMode, preserveHData);
        } else {
            return removeHAtomsInMoleculeGraph(mg, atomArray, hMode, preserveHData);
        }
    }

    /**
     * This function is an alias of
     * {@link #convertExplicitHToImplicit(MoleculeGraph,MolAtom[],int,boolean)}.
     *
     * @param mg                   a Molecule or a RxnMolecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode                the hydrogen selection mode
     * @param preserveHData        if true, an exception is thrown for atoms not belonging
     *                             to the molecule, otherwise such atoms are skipped
     * @return true if all the removals are successful
     * @deprecated use {@link #convertExplicitHToImplicit(MoleculeGraph, beldetia.struc.MolAtom[], int, boolean)} method instead
     * @see #convertExplicitHToImplicit(beldetia.struc.MoleculeGraph,beldetia.struc.MolAtom[],int,boolean)
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph mg, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        return convertExplicitHToImplicit(mg, atomArray, hMode, preserveHData);
    }

    /**
     * @param mg a Molecule or a RxnMolecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInMoleculeGraph(MoleculeGraph mg, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        if (atomArray != null && atomArray.length == 0) {
            return false;
        }
        boolean isContracted = saveStateAndExpand(mg);

        try {
            return implicitizeHydrogens(mg, atomArray, hMode, preserveHData);
        } finally {
            recoverState(mg, isContracted);
        }
    }

    /**
     * Hydrogens which should be kept are temporarily converted to pseudo atoms
     * during the removal.
     *
     * @param mol  a Molecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInMolecule(Molecule mol, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        LinkedList<MolAtom> processed = new LinkedList<MolAtom>();
        if ((hMode & 0x100) == 0) {
            processed.addAll(convertPolymerEndHtoPseudo(mol));
        }
        if ((hMode & 0x200) == 0) {
            processed.addAll(convertAbbrevHToPseudo(mol));
        }
        if ((hMode & 0x800) == 0) {
            processed.addAll(convertSgroupHToPseudo(mol));
        }
        if ((hMode & 0x1000) == 0) {
            processed.addAll(convertBridgeheadConnectedHtoPseudo(mol, (hMode & 0x20) == 0x20));
        }

        boolean result = removeHAtomsInMoleculeGraph(mol, atomArray, hMode, preserveHData);

        for (Iterator<MolAtom> it = processed.iterator(); it.hasNext();) {
            MolAtom atom = it.next();
            atom.setAtno(1);
        }
        return result;
    }

    /**
     * @param rxn a RxnMolecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode the removal mode
     * @param preserveHData whether atoms not belonging to the molecule cause an exception
     * @return true if all the removals are successful
     */
    private static boolean removeHAtomsInRxnMolecule(RxnMolecule rxn, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        boolean result = true;
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getReactant(i), atomArray, hMode, preserveHData) && result;
        }
        for (int i = 0; i < rxn.getProductCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getProduct(i), atomArray, hMode, preserveHData) && result;
        }
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            result = convertExplicitHToImplicit(rxn.getAgent(i), atomArray, hMode, preserveHData) && result;
        }
        return result;
    }

    /**
     * @param rgfrag        a RgMolecule whose hydrogens are removed
     * @param atomArray if not null only these atoms are checked
     * @param hMode         the removal mode
     * @param preserveHData unused, the fragments are processed without the check
     * @return always true
     */
    private static boolean removeHAtomsInRgMolecule(RgMolecule rgfrag, MolAtom[] atomArray, int hMode, boolean preserveHData) {
        boolean result = true;
        if (atomArray != null) {
            for (int i = 0; i < atomArray.length; i++) {
                if (rgfrag.indexOf(atomArray[i]) == -1) {
                    throw new RuntimeException("Atom " + i + " does not belong to molecule.");
                }
            }
        }

        // the atoms may belong to other fragments, so unknown atoms are skipped
        convertExplicitHToImplicit(rgfrag.getRoot(), atomArray, hMode, false);

        for (int i = 0, imax = rgfrag.getRgroupCount(); i < imax; i++) {
            for (int j = 0, jmax = rgfrag.getRgroupMemberCount(i); j < jmax; j++) {
                Molecule rGroupMember = rgfrag.getRgroupMember(i, j);
                convertExplicitHToImplicit(rGroupMember, atomArray, hMode, false);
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

    private static int[] createAtomIndices(MoleculeGraph mg, MolAtom[] atomArray) {
        if (atomArray != null) {
            int[] atomIndices = new int[atomArray.length];
            mg = mg.getGraphUnion();
            for (int i = 0; i < atomArray.length; i++) {
                atomIndices[i] = mg.indexOf(atomArray[i]);
            }
            return atomIndices;
        } else {
            return null;
        }
    }

    private static boolean addHTo(MoleculeGraph mg, MolAtom[] atomArray, boolean scalePos) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        if (atomArray == null) {
            atomArray = mg.getAtomArray();
        }
        int atomCount = mg.getAtomCount();
        int fixedAtoms[] = new int[atomCount];
        int oldpar[] = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            fixedAtoms[i] = i;
            oldpar[i] = mg.getLocalParity(i);
        }

        ArrayList<MolAtom> addedAtoms = addTo(mg, atomArray, 1);
        if (addedAtoms.isEmpty()) {
            return true;
        }

        if (scalePos) {
            Cleaner.partialClean(mg, 2, fixedAtoms, "pf");
        }

        if (mg.getDim() < 3) {
            boolean parityOk;
            if (original.isOnlyFirstAtomInStereoCalculation()) {
                int[] parityAtoms = findAffectedAtoms(mg, atomCount, addedAtoms);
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
            if (!parityOk && atomCount + addedAtoms.size() == mg.getAtomCount()) {
                Molecule mol = getMolecule(original);
                for (int i = addedAtoms.size() - 1; i >= 0; i--) {
                    MolAtom atom = addedAtoms.get(i);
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

    private static int[] findAffectedAtoms(MoleculeGraph mg, int atomCount, ArrayList<MolAtom> addedAtoms) {
        if (addedAtoms.size() == 0) {
            return new int[0];
        }

        List<Integer> affectedAtomList = new ArrayList<Integer>();

        for (Iterator<MolAtom> iterator = addedAtoms.iterator(); iterator.hasNext();) {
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
     * @param atomArray the specified atoms to add H or lone pair
     * @param mode 1 for hydrogens or 130 for lone pairs
     * @return the added atoms
     */
    private static ArrayList<MolAtom> addTo(MoleculeGraph mg, MolAtom[] atomArray, int mode) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        ArrayList<MolAtom> addedAtoms = new ArrayList<MolAtom>();
        int[] atomIndices;
        if (atomArray != null) {
            atomIndices = createAtomIndices(mg, atomArray);
        } else {
            atomArray = mg.getAtomArray();
            atomIndices = new int[mg.getAtomCount()];

            for (int i = 0; i < atomIndices.length; i++) {
                atomIndices[i] = i;
            }
        }

        int[][] ctab = mg.getCtab();
        int dim = mg.getDim();
        int[] numberLP = new int[atomArray.length];
        MHCoords3DProp hCoords3DProp = null;
        Map map = null;
        if (mode == 1) {
            for (int i = 0; i < numberLP.length; i++) {
                numberLP[i] = atomArray[i].getImplicitHcount();
                if (numberLP[i] == 0) {
                    numberLP[i] = atomArray[i].getValenceProp() - atomArray[i].twicesumbonds(true, false) / 2;
                }
            }
            if (dim == 3) {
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

        for (int i = 0; i < atomArray.length; i++) {
            MolAtom atom = atomArray[i];
            if (isHAdditionPossible(atom)) {
                int ind = mg.indexOf(atom);
                if (atom.getAtno() != mode) {
                    addedAtoms.addAll(addHToAtom(mg, ctab, ind, mode, numberLP[i], map, dim));
                }
            }
        }

        return addedAtoms;
    }

    private static ArrayList<MolAtom> addHToAtom(MoleculeGraph mg, int[][] ctab, int index, int mode, int lpCount, Map<MolAtom, DPoint3[]> map, int dim) {
        ArrayList<MolAtom> addedAtoms = new ArrayList<MolAtom>();
        MolAtom atom = mg.getAtom(index);
        boolean hasCoordinates = dim == 2 || dim == 3;
        atom.valenceCheck();

        if ((mode == 1 && lpCount > 0) || mode == 130) {
            double bondLength;
            if (hasCoordinates) {
                bondLength = MolBond.desiredLength(atom.getAtno(), 1, 1, dim);
                if (dim == 2) {
                    addedAtoms.addAll(hydr2d(mode, mg, atom, lpCount, bondLength, ctab[index]));
                } else {
                    boolean saveCoordinates = false;
                    if (map != null) {
                        DPoint3[] coordinates = map.get(atom);
                        if (coordinates != null && lpCount <= coordinates.length) {
                            addedAtoms.addAll(hydr3d(mg, atom, coordinates, lpCount));
                            saveCoordinates = true;
                        }
                    }

                    if (!saveCoordinates) {
                        addedAtoms.addAll(hydr3d(mode, mg, atom, lpCount, bondLength));
                    }
                }
            } else {
                for (int j = 0; j < lpCount; j++) {
                    MolAtom hydrogen = new MolAtom(mode);
                    addH(atom, hydrogen, mg);
                    addedAtoms.add(hydrogen);
                }
            }

            if (mode == 1) {
                atom.setImplicitHcount(0);
            }

            atom.valenceCheck();
        }
        return addedAtoms;
    }

    private static int[] callLonePairCounter(MoleculeGraph mg) {
        return new LonePairCounter().getLonePairCount(mg);
    }

    /**
     * Add a MolAtom to the MoleculeGraph and bond it to the MolAtom.
     * No coordinate optimization is performed.
     *
     * @param ligand the ligand to which H is added
     * @param atom       the added hydrogen
     * @param mg         the MoleculeGraph to which the MolAtom is added
     */
    private static void addH(MolAtom ligand, MolAtom atom, MoleculeGraph mg) {
        Molecule mol = getMolecule(mg, ligand);
        if (!isHAdditionPossible(ligand)) {
            return;
        }
        mg.add(atom);
        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = ligand.getParent();
            if (parent != mg) {
                parent.add(atom);
            }
        }
        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(ligand);
            if (sg != null) {
                if (sg.getType() == 1) {
                    MultipleSgroup p = (MultipleSgroup) sg;
                    if (p.isRepeatingUnitAtom(ligand)) {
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
        MolBond bond = new MolBond(ligand, atom);
        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = ligand.getParent();
            if (parent != mg) {
                parent.add(bond);
            }
        }
        mg.add(bond);
    }

    private static boolean isHAdditionPossible(MolAtom ligand) {
        Molecule mol = null;
        if (ligand instanceof LeavingGroupAtom) {
            return false;
        }
        if (ligand.getParent() == null || !(ligand.getParent().isMolecule())) {
            return false;
        }
        mol = (Molecule) ligand.getParent();

        if (mol != null) {
            Sgroup sg = mol.findSmallestSgroupContaining(ligand);
            if (sg != null && sg.getType() == 1) {
                MultipleSgroup p = (MultipleSgroup) sg;
                if (!p.isRepeatingUnitAtom(ligand)) {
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
     * @param atomArray            if not {@code null}, only these atoms are checked,
     *                             otherwise all H's  are implicitized
     * @param mode                 the removal mode
     * @param preserveHData        whether atoms not belonging to the molecule cause an exception
     * @return true if the operation(s) succeeded
     */
    private static boolean implicitizeHydrogens(MoleculeGraph mg, MolAtom[] atomArray, int mode, boolean preserveHData) {
        MoleculeGraph original = mg;
        mg = mg.getGraphUnion();
        MolAtom[] allAtoms = mg.getAtomArray();
        MPropertyContainer container = original.properties();
        MHCoords3DProp hCoords3DProp = (MHCoords3DProp) container.get("mrv_H_3d_coordinates");
        Map map = null;
        if (hCoords3DProp != null && container.isValid(hCoords3DProp)) {
            map = hCoords3DProp.getMap(mg);
        }
        int backupParity[] = new int[allAtoms.length];
        MolBond removedBonds[] = new MolBond[allAtoms.length];
        MolAtom removedHs[] = new MolAtom[allAtoms.length];
        for (int i = 0; i < allAtoms.length; i++) {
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

        if (atomArray == null) {
            atomArray = allAtoms;
        }

        int atomIndices[] = createAtomIndices(mg, atomArray);
        boolean implicitizable[] = new boolean[atomArray.length];
        for (int i = atomArray.length - 1; i >= 0; --i) {
            implicitizable[i] = atomArray[i].isImplicitizableH(mode);
        }

        BitSet affectedAtoms = new BitSet(mg.getAtomCount());
        for (int i = atomArray.length - 1; i >= 0; --i) {
            if (atomIndices[i] == -1) {
                if (preserveHData) {
                    throw new RuntimeException("Atom "
                            + i + " in atom array "
                            + "does not belong to molecule.");
                } else {
                    continue;
                }
            }
            MolAtom a = atomArray[i];
            if (!implicitizable[i]) {
                continue;
            }
            int aIndex = (atomArray == allAtoms) ? i : mg.indexOf(a);
            removedHs[atomIndices[i]] = a;
            if (a.getBondCount() == 0) {
                removeAtom(mg, aIndex, modeToHandlePosition);
            } else {
                MolAtom ligand = a.getLigand(0);
                int originalValence = ligand.getValence();
                if (dim == 2) {
                    if (isAllenicEndpoint(ligand)) {
                        MolBond singleBond = a.getBond(0);
                        int flags = singleBond.getFlags();
                        // move the double bond stereo flag of the removed H bond to the other single bond
                        if ((flags & STEREO1_MASK) != 0) {
                            MolBond aBond = getOtherSingleAllenicBond(ligand, singleBond);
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
                        affectedAtoms.set(ctab[atomIndices[i]][0]);
                    }
                }
                MolBond mBond = a.getBond(0);
                removedBonds[aIndex] = mBond;
                MolBond stereoBond = null;
                MolBond stereo2Restore = null;
                int stereo2 = 0;
                //search a double bond
                if (dim == 0 && ligand.getBondCount() == 3) {
                    for (int j = 0; j < ligand.getBondCount() && stereoBond == null; j++) {
                        if (ligand.getBond(j) != mBond) {
                            MolBond bond = ligand.getBond(j);
                            stereo2 = bond.getFlags() & 0x1c0;
                            int allenicStereo = stereo2 & STEREO2_MASK;
                            MolAtom a3 = bond.getOtherAtom(ligand);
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
                        && (ligand.getBondCount() == 3)) {
                    for (int j = 0; j < ligand.getBondCount(); j++) {
                        MolBond bond = ligand.getBond(j);
                        if (bond != mBond && bond.getType() == 2) {
                            stereo2 = CTUNSPEC;
                            stereo2Restore = bond;
                            break;
                        }
                    }
                }
                if (bonds != null) {
                    bonds.add(ligand);
                    bonds.add(a);
                }
                int hCount = ligand.getImplicitHcount();
                boolean valenceError = ligand.hasValenceError();

                removeAtom(mg, aIndex, modeToHandlePosition);
                ligand.setImplicitHcount(hCount + 1);
                ligand.setValenceError(valenceError);

                if (stereo2Restore != null) {
                    stereo2Restore.setStereo2Flags(stereo2Restore.getCTAtom1(), stereo2Restore.getCTAtom4(), stereo2);
                }
                if (!valenceError) {
                    ligand.valenceCheck();
                    if (ligand.getValence() != originalValence) {
                        ligand.setValenceProp(originalValence);
                        ligand.valenceCheck();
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
                for (int i = 0; i < allAtoms.length; i++) {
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
                int newpar[] = new int[allAtoms.length - removedAtomsCount];
                for (int i = 0, j = 0; i < allAtoms.length; ++i) {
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
                for (int i = 0; i < allAtoms.length; i++) {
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

        MolAtom ligand;
        MolAtom hydrogen;
        DPoint3[] coords;
        for (int i = 0; i < bonds.size(); i = i + 2) {
            ligand = bonds.get(i);
            hydrogen = bonds.get(i + 1);
            Object obj = map.get(ligand);
            if (obj == null) {
                coords = new DPoint3[1];
                coords[0] = hydrogen.getLocation();
            } else {
                coords = (DPoint3[]) obj;
                DPoint3[] list = new DPoint3[coords.length + 1];
                System.arraycopy(coords, 0, list, 0, coords.length);
                list[coords.length] = hydrogen.getLocation();
                coords = list;
            }
            map.put(ligand, coords);
        }

        container.set("mrv_H_3d_coordinates", new MHCoords3DProp(map, mg));

        return true;
    }

    private static boolean calculateParity(MoleculeGraph mg, MolBond[] removedBonds, int[] parity, int[] parityAtoms) {
        if (mg.setLocalParity(parityAtoms, parity, true)) {
            return true;
        } else {
            for (int i = 0; i < parityAtoms.length; i++) {
                if (mg.getLocalParity(parityAtoms[i]) != parity[i]) {
                    restoreHydrogens(mg, removedBonds, mg.getAtom(parityAtoms[i]));
                }
            }
            return false;
        }
    }

    private static void restoreHydrogens(MoleculeGraph mg, MolBond[] removedBonds, MolAtom stereoCentre) {
        List<MolAtom> hydrogenAtoms = new ArrayList<MolAtom>();
        List<MolBond> hydrogenBonds = new ArrayList<MolBond>();

        MolBond m = null;
        for (int i = 0; i < removedBonds.length; i++) {
            m = removedBonds[i];
            if (m != null && m.getAtom1() == stereoCentre) {
                hydrogenAtoms.add(m.getAtom2());
                hydrogenBonds.add(m);
            } else if (m != null && m.getAtom2() == stereoCentre) {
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
     * @param atom   allenic endpoint atom
     * @param singleBond the single bond to skip
     * @return the second allenic single bond or null if it does not exist
     */
    private static MolBond getOtherSingleAllenicBond(MolAtom atom, MolBond singleBond) {
        int singleBondCount = 0;
        int doubleBondCount = 0;
        int bondCount = atom.getBondCount();
        MolBond sBond = null;
        for (int i = 0; i < bondCount; i++) {
            MolBond mb = atom.getBond(i);

            int mbType = mb.getType();
            if (mbType == 2) {
                doubleBondCount++;
            } else if (mbType == 1) {
                singleBondCount++;
                if (mb != singleBond) {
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

    private static boolean isAllenicEndpoint(MolAtom atom) {
        int singleBondCount = 0;
        int doubleBondCount = 0;
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond mb = atom.getBond(i);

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
        MolAtom[] allAtoms = mg.getAtomArray();
        int backupParity[] = new int[allAtoms.length];
        MolBond removedBonds[] = new MolBond[allAtoms.length];
        MolAtom removedHs[] = new MolAtom[allAtoms.length];

        for (int i = 0; i < allAtoms.length; i++) {
            backupParity[i] = mg.getParity(i);
        }
        int removedAtomsCount = 0;
        ArrayList<MolAtom> ligands = new ArrayList<MolAtom>();

        for (int i = allAtoms.length - 1; i >= 0; --i) {
            MolAtom a = allAtoms[i];
            if (a.getAtno() == 130) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolAtom ligand = a.getLigand(j);
                    if (ligand.getAtno() != 130) {
                        ligands.add(ligand);
                    }
                }
                removedHs[i] = a;
                removeAtom(a, mg);
                removedAtomsCount++;
            }
        }

        for (MolAtom ligand : ligands) {
            ligand.valenceCheck();
        }

        int newpar[] = new int[allAtoms.length - removedAtomsCount];
        for (int i = 0, j = 0; i < allAtoms.length; ++i) {
            if (removedHs[i] == null) {
                newpar[j++] = backupParity[i];
            }
        }
        if (mg.getDim() < 3 && !mg.setParity(newpar)) {
            for (int i = 0; i < allAtoms.length; i++) {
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
        ArrayList<MolAtom> addedAtoms = new ArrayList<MolAtom>();

        double angle[] = AtomBranchCoords.branchAngles2d(atom, numberLP);
        double stangle = angle[0];
        double angdiv = angle[1];

        MolBond db = null;
        MolBond firsth = null;
        MolAtom h = null;

        int stereo2 = 0;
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
                    stereo2 = mg.getStereo2(db, a2, a3);
                }

            }
            h = new MolAtom(addmode, x, y, z);
            addH(atom, h, mg);
            addedAtoms.add(h);

            if (i == 1) {
                firsth = h.getBond(0);
            }
        }

        if (db != null && stereo2 == 0 && mg.indexOf(db) >= 0
                && mg.canBeCT(mg.indexOf(db.getAtom1()), mg.indexOf(db.getAtom2()))) {
            firsth.setFlags(WAVY, STEREO1_MASK);
        }
        return addedAtoms;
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
                        MolAtom ligand = a.getLigand(k);
                        if (ligand.getAtno() == 1 && sg.indexOf(ligand) < 0 && !(ligand instanceof LeavingGroupAtom)) {
                            ligand.setAtno(136);
                            processed.add(ligand);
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
