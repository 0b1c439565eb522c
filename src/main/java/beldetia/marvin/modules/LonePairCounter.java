/*
 * Counts the non-bonding electrons, lone pairs and radical electrons on each atom of a
 * MoleculeGraph, and can also rebalance charges and radicals. calcLonePairCount runs three steps
 * in order. initialize builds the neighbour and bond tables, counts lone-pair dummies, reads
 * radicals, marks conjugation and fills the valence and electronegativity tables. assignElectrons
 * derives bond electrons and free electrons per atom, with optional charge transfer and charge
 * write-back. computeLonePairs splits free electrons into pairs and radicals and derives the
 * totals. Results are per-atom int arrays, indexed like the molecule's atom array and returned by
 * reference. getIonicType classifies a charged atom from them, so it needs calcLonePairCount to
 * have run on the same molecule.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Holds the state of one molecule. initialize allocates every result array anew, so a repeated
 * calcLonePairCount leaves arrays returned earlier holding the old values.
 */
public class LonePairCounter implements CallbackIface {

  private MoleculeGraph molecule;
  /**
   * initAromaticFlags points this at a clone's atoms; initialize then replaces it with the
   * molecule's own array before any other step reads it.
   */
  private MolAtom atoms[];
  /**
   * bondTable[a][b] is passed to molecule.getBond to fetch the bond between atoms a and b; it is
   * only read for pairs that are real neighbours.
   */
  private int bondTable[][];
  /**
   * neighbourTable[a] lists the neighbours of a; entries at or above atomCount stand for implicit
   * hydrogens and are never used to index atoms.
   */
  private int neighbourTable[][];
  private int atomCount;
  /**
   * Overwritten by every getValence call, so it is only meaningful right after one, as in the
   * helium check of assignElectrons.
   */
  int atomicNumber;

  /**
   * Non-bonding electrons not already held by lone-pair dummies or explicit radicals; it can go
   * negative, which computeLonePairs treats as zero pairs.
   */
  private int freeElectrons[];
  private int implicitLonePairs[];
  private int implicitRadicals[];
  private int explicitElectrons[];
  private int explicitLonePairs[];
  private int explicitRadicals[];
  private int explicitBECounts[];
  /**
   * nbeCounts is free plus explicit non-bonding electrons, and allElectronCounts adds
   * bondElectrons to that.
   */
  private int nbeCounts[];
  private int allElectronCounts[];
  private int lonePairCount[];

  /**
   * When set, these enable, in turn, charge write-back to the atoms, electron transfer between
   * atoms, and rewriting of atom radicals; all default to off.
   */
  boolean updateCharges = false;
  boolean adjustCharges = false;
  boolean adjustRadicals = false;
  /**
   * chargeable marks aromatic heteroatoms and negatively charged aromatic carbons; chargeOffset is
   * -2 where assignElectrons moved two free electrons into a bond, else 0.
   */
  private int chargeable[];
  private int chargeOffset[];
  /**
   * Set by getValence to whether the element has no valence entry; assignElectrons and the charge
   * update loop read it right after calling getValence.
   */
  boolean noValence;
  /**
   * Written by countBondElectrons for the atom it just scanned and read immediately afterwards by
   * assignElectrons.
   */
  boolean noDoubleBonds = false;

  int implicitHCount;
  private int charges[];
  int valences[];
  double electronegativity[];
  /**
   * Two electrons per unit of bond order, including 2 for each implicit hydrogen and the fixed
   * amounts countBondElectrons adds for aromatic atoms.
   */
  int bondElectrons[];
  /**
   * Sum of bond orders, filled by += in countBondElectrons; it is correct only because each atom
   * is scanned once per fresh allocation.
   */
  int bondOrderSum[];
  final int MINUS = -1;
  final int PLUS = 1;
  final int ZERO = 0;
  final int SUCCESS = 1;
  final int UNSUCCESS = 0;
  /**
   * Breadth-first search state shared by calcDelocPath and isInRingWith; each call overwrites it,
   * so one search's result must be consumed before the next starts.
   */
  int pathTable[][];
  int conjugation[];
  int pathLength;
  int pathAtoms[];
  /**
   * Return codes of getIonicType; getIonicType returns NEUTRAL for an uncharged atom.
   */
  public static final int IDE = -2;
  public static final int UIDE = -1;
  public static final int NEUTRAL = 0;
  public static final int YLIUM = 1;
  public static final int IUM = 2;
  public static final int IUM_YLIUM = 3;

  // -------------------------------------------
  public Object callback(String functionName, Object values) {

    int result[] = null;

    // Only the first call computes, and then values must be a MoleculeGraph; later calls ignore
    // values and return arrays for that first molecule. An unknown functionName gives null.
    if (molecule == null) {
      molecule = (MoleculeGraph) values;
      calcLonePairCount();
    }
    if (functionName.equals("getLonePairCount")) {
      result = implicitLonePairs;
    } else if (functionName.equals("getExplicitLonePairCount")) {
      result = explicitLonePairs;
    } else if (functionName.equals("getImplicitRadicalCount")) {
      result = implicitRadicals;
    }

     return result;
  }

  // -------------------------------------------
  public void setMolecule(MoleculeGraph molecule) {

    // Only stores the reference. Because callback computes only while molecule is null, callback
    // will not compute after this; calcLonePairCount must be called explicitly.
    this.molecule = molecule;
  }

  // -------------------------------------------
  public void calcLonePairCount() {

    // Each step reads arrays the previous one filled, so the order cannot change: assignElectrons
    // needs the tables and explicit counts, and computeLonePairs needs freeElectrons and
    // bondElectrons.
    initialize();
    assignElectrons();
    computeLonePairs();
  }

  // -------------------------------------------
  public int[] getImplicitLonePairCount() {

    // Every getter returns the live field, which is null until calcLonePairCount has run.
    return implicitLonePairs;
  }

  // -------------------------------------------
  public int[] getExplicitLonePairCount() {

    return explicitLonePairs;
  }

  // -------------------------------------------
  public int[] getImplicitRadicalCount() {

    return implicitRadicals;
  }

  // -------------------------------------------
  public int[] getExplicitRadicalCount() {

    return explicitRadicals;
  }

  // -------------------------------------------
  public int[] getImplictNBECounts() {

    return freeElectrons;
  }

  // -------------------------------------------
  public int[] getExplicitNBECounts() {

    return explicitElectrons;
  }

  // -------------------------------------------
  public int[] getNBECounts() {

    return nbeCounts;
  }

  // -------------------------------------------
  public int[] getAllEC() {

    return allElectronCounts;
  }

  // -------------------------------------------
  public int[] getLonePairCount() {

    return lonePairCount;
  }

  // -------------------------------------------
  public int[] getExplicitBECounts() {

    // allElectronCounts minus explicit and free electrons works out to bondElectrons for each
    // atom.
    return explicitBECounts;
  }

  // -------------------------------------------
  private void initialize() {
    // allocate the per-atom arrays

    atomCount = molecule.getAtomCount();
    implicitHCount = molecule.getImplicitHcount();

    // Must follow the atomCount assignment, because it sizes chargeable and chargeOffset from it.
    initAromaticFlags();

    atoms = molecule.getAtomArray();
    // bondTable and neighbourTable must exist before the counting calls below, which walk
    // neighbourTable.
    bondTable = molecule.createBHtab();
    neighbourTable = molecule.createCHtab();

    freeElectrons = new int[atomCount];
    implicitLonePairs = new int[atomCount];
    implicitRadicals = new int[atomCount];

    explicitLonePairs = new int[atomCount];
    explicitRadicals = new int[atomCount];
    explicitElectrons = new int[atomCount];

    explicitBECounts = new int[atomCount];
    nbeCounts = new int[atomCount];
    allElectronCounts = new int[atomCount];
    lonePairCount = new int[atomCount];

    charges = new int[atomCount];
    bondElectrons = new int[atomCount];
    bondOrderSum = new int[atomCount];
    pathAtoms = new int[atomCount];

    // Lone pairs come from neighbouring dummy atoms and radicals from each atom's radical code;
    // initConjugation only needs the neighbour counts.
    countExplicitLonePairs();
    initExplicitRadicals();
    initConjugation();

    // table of valence electron counts indexed by atomic number (zero means no valence
    // can be assigned)
    valences = new int[150];
    valences[1] = 1;    // H
    valences[5] = 3;    // B
    valences[13] = 3;   // Al
    valences[31] = 3;   // Ga
    valences[49] = 3;   // In
    valences[81] = 3;   // Tl

    // 4
    valences[6] = 4;    // C
    valences[14] = 4;   // Si
    valences[32] = 4;   // Ge
    valences[50] = 4;   // Sn
    valences[82] = 4;   // Pb

    // 5
    valences[7] = 5;     // N
    valences[15] = 5;    // P
    valences[33] = 5;    // As
    valences[51] = 5;    // Sb
    valences[83] = 5;    // Bi

    // 6
    valences[8] = 6;     // O
    valences[16] = 6;    // S
    valences[34] = 6;    // Se
    valences[52] = 6;    // Te
    valences[84] = 6;    // Po

    // 7
    valences[9] = 7;     // F
    valences[17] = 7;    // Cl
    valences[35] = 7;    // Br
    valences[53] = 7;    // I
    valences[85] = 7;    // At

    // 8
    valences[2] = 8;     // He
    valences[10] = 8;    // Ne
    valences[18] = 8;    // Ar
    valences[36] = 8;    // Kr
    valences[54] = 8;    // Xe
    valences[86] = 8;    // Rn

    // table to hold the values of electronegativity (some elements might be missing values)
    electronegativity = new double[150];
    // Elements without an entry read as 0.0, so every electronegativity comparison treats them as
    // the least electronegative.
    electronegativity[1] = 2.1;  //H
    electronegativity[5] = 2.0;   //B
    electronegativity[6] = 2.5;   //C
    electronegativity[7] = 3.0;   //N
    electronegativity[8] = 3.5;   //O
    electronegativity[9] = 4.0;   //F
    electronegativity[17] = 3.0;  //Cl
    electronegativity[35] = 2.8;  //Br
    electronegativity[53] = 2.5;  //I
    electronegativity[16] = 2.5;  //S
    electronegativity[34] = 2.4;  //Se
    electronegativity[15] = 2.1;  //P
    electronegativity[50] = 1.8;  //Sn
  }


  // -------------------------------------------
  private void computeLonePairs() {

    for (int i = 0; i < atomCount; i++) {
      // Integer division: 5 free electrons give 2 pairs; -3 gives -1, which the next line turns
      // into 0.
      int j = freeElectrons[i] / 2;
      implicitLonePairs[i] = j >= 0 ? j : 0;
    }

    for (int i = 0; i < atomCount; i++) {
      // The remainder after pairing is the radical count, e.g. 5 - 2*2 = 1. For negative free
      // counts such as -1 the remainder is negative and the radical stays 0.
      if (freeElectrons[i] - 2 * implicitLonePairs[i] >= 0) {
        implicitRadicals[i] = freeElectrons[i] - 2 * implicitLonePairs[i];
      }
    }

    for (int i = 0; i < atomCount; i++) {
      // Each explicit lone pair counts as two electrons and each explicit radical as one.
      explicitElectrons[i] = 2 * explicitLonePairs[i] + explicitRadicals[i];
      nbeCounts[i] = freeElectrons[i] + explicitElectrons[i];
      allElectronCounts[i] = nbeCounts[i] + bondElectrons[i];
      lonePairCount[i] = explicitLonePairs[i] + implicitLonePairs[i];
      explicitBECounts[i] = allElectronCounts[i] - explicitElectrons[i] - freeElectrons[i];
    }

    // Runs last, after implicit radicals are known, because updateRadicals sums implicit and
    // explicit radicals.
    if (adjustRadicals) {
      updateRadicals();
    }
  }


  // -------------------------------------------
  private void transferCharges() {

    // Four passes, in this order: atoms short of electrons, atoms with a surplus, positively
    // charged atoms without hydrogen, and over-filled atoms. Each pass sees the free-electron
    // changes made by the earlier ones, and each call moves at most one electron.
    for (int i = 0; i < atomCount; i++) {

      if (isDummy(i)) {
        continue;
      }
      if (chargeDemand(i) > 0) {
        delocalizeAcceptor(i);
      }
    }// end of loop for deloc the charges from acceptors
    for (int i = 0; i < atomCount; i++) {

      if (isDummy(i)) {
        continue;
      }
      if (chargeDemand(i) < 0) {
        delocalizeDonor(i);
      }
    }// end of loop for deloc the charges from donors
    for (int i = 0; i < atomCount; i++) {

      if (isDummy(i)) {
        continue;
      }

      // netCharge is recomputed here from the already adjusted free electrons, not taken from the
      // atom's stored charge.
      if (netCharge(i) > 0) {
        if (!hasHydrogenNeighbour(i)) {
          delocalizeNeighbour(i);
        }
      }
    }//end of loop for deloc the charges from neighbours
    for (int i = 0; i < atomCount; i++) {

      if (isDummy(i)) {
        continue;
      }
      if (isOverValence(i)) {
        delocalizeCharge(i);
      }
    }// end of loop for deloc the charges 
  }


  // -------------------------------------------
  private boolean isOverValence(int i) {

    int totalElec = totalElectrons(i);

    // Atoms up to atomic number 10 may hold 8 electrons and heavier ones 12.
    if (atoms[i].getAtno() <= 10) {
      if (totalElec > 8) {
        return true;
      }
    } else {
      if (totalElec > 12) {
        return true;
      }
    }
    return false;
  }

  // -------------------------------------------
  private int totalElectrons(int i) {

    // Bond electrons are counted from bondOrderSum, two per order unit, so an atom with 2 free
    // electrons and bond order sum 3 totals 8.
    return freeElectrons[i] +
      2 * explicitLonePairs[i] +
      2 * bondOrderSum[i] +
      explicitRadicals[i];
  }

  // -------------------------------------------
  private int localElectrons(int i) {

    // All electrons on the atom outside bonds: free ones, explicit lone pairs at two each, and
    // explicit radicals.
    return freeElectrons[i] +
      2 * explicitLonePairs[i] +
      explicitRadicals[i];
  }

  // -------------------------------------------
  private void delocalizeCharge(int i) {

    // pathAtoms comes out in breadth-first order, so the nearest conjugated atoms are tried first
    // and the loop stops after the first successful move.
    calcDelocPath(i, atomCount);

    boolean transferred = false;
    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];
      if (canAccept(k)) {
        if (moveElectron(k, i)) {
          transferred = true;
        }
      }
    }
  }

  // -------------------------------------------
  private boolean moveElectron(int acceptor, int donor) {

    // The second argument loses one electron and the first gains one in freeElectrons. A free
    // electron is taken first, then an explicit radical, then an explicit lone pair, which is
    // split so that one electron remains as a radical. false means the second atom had nothing to
    // give.
    if (freeElectrons[donor] - 1 < 0) {
      if (explicitRadicals[donor] > 0) {
        explicitRadicals[donor]--;
        freeElectrons[acceptor]++;
      } else if (explicitLonePairs[donor] > 0) {
        explicitLonePairs[donor]--;
        explicitRadicals[donor]++;
        freeElectrons[acceptor]++;
      } else {
        return false;
      }
    } else {
      freeElectrons[donor]--;
      freeElectrons[acceptor]++;
    }
    return true;
  }

  // -------------------------------------------
  private boolean canAccept(int acceptor) {

    // Checks the atom that would gain an electron: refused if one more electron overfills it.
    if (wouldExceedOctet(acceptor)) {
      return false;
    }

    // netCharge - 1 is its charge after gaining; refused if that sign is nonzero and a neighbour
    // already carries the same sign.
    int sign = sign(netCharge(acceptor) - 1);
    if (sign != 0) {
      if (!hasNoNeighbourWithSign(acceptor, sign)) {
        return false;
      }
    }

    return true;
  }

  // -------------------------------------------
  private boolean hasHydrogenNeighbour(int i) {

    for (int j = 0; j < neighbourTable[i].length; j++) {
      int k = neighbourTable[i][j];
      if (k >= atomCount) { //it was created by implicit H-count
        return true;
      }
      // Lone-pair dummies are skipped, so a dummy does not count as a hydrogen neighbour.
      if (isDummy(k)) {
        continue;
      }
      if (atoms[k].getAtno() == 1) {
        return true;
      }
    }

    return false;
  }

  // -------------------------------------------
  private void delocalizeNeighbour(int i) {

    calcDelocPath(i, atomCount);

    boolean transferred = false;

    int atno = atoms[i].getAtno();

    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];
      int pathAtno = atoms[k].getAtno();

      // The path atom must be at least 0.5 less electronegative than i. A positive N (3.0) next to
      // C (2.5) just qualifies, with a difference of 0.5. The electron then moves from k to i.
      if (electronegativity[atno] -
          electronegativity[pathAtno] >= 0.5) {
        if (netCharge(k) == 0) {
          if (hasFreeElectrons(k)) {
            if (!isBlocked(i, k)) {
              if (moveElectron(i, k)) {
                transferred = true;
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------
  private boolean hasFreeElectrons(int i) {

    return localElectrons(i) > 0;
  }


  // -------------------------------------------     
  private void delocalizeAcceptor(int i) {

    // i is short of electrons. The first pass takes an electron from the nearest path atom that
    // has a surplus; the second runs only if that failed.
    calcDelocPath(i, atomCount);

    boolean transferred = false;
    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];
      if (chargeDemand(k) < 0) {
        if (!isBlocked(i, k)) {
          if (moveElectron(i, k)) {
            transferred = true;
          }
        }
      }
    }


    int atno = atoms[i].getAtno();

    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];

      // Second choice: any path atom with at least two local electrons that is less
      // electronegative than i gives i one electron.
      if (hasLonePairDonor(k)) {

        int pathAtno = atoms[k].getAtno();

        if (electronegativity[pathAtno] < electronegativity[atno]) {
          if (!isBlocked(i, k)) {
            if (moveElectron(i, k)) {
              transferred = true;
            }
          }
        }
      }
    }
  }

  // -------------------------------------------
  private boolean hasLonePairDonor(int i) {

    return localElectrons(i) >= 2;
  }

  // -------------------------------------------
  private void delocalizeDonor(int i) {
    // i has a surplus, and every move here takes an electron from i and gives it to path atom k.
    calcDelocPath(i, atomCount);


    boolean transferred = false;

    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];
      // First choice: the nearest path atom that is short of electrons.
      if (chargeDemand(k) > 0) {
        if (!isBlocked(k, i)) {
          if (moveElectron(k, i)) {
            transferred = true;
          }
        }
      }
    }
    int atno = atoms[i].getAtno();

    for (int j = 0; j < pathLength && !transferred; j++) {
      int k = pathAtoms[j];
      // Second choice: path atoms that also have a surplus. Each electronegativity branch,
      // including both arms of the tie, makes the same guarded move. So in effect the first
      // unblocked such atom receives the electron.
      if (chargeDemand(k) < 0) {
        int pathAtno = atoms[k].getAtno();

        if (electronegativity[atno] < electronegativity[pathAtno]) {
          if (!isBlocked(k, i)) {
            if (moveElectron(k, i)) {
              transferred = true;
            }
          }
        } else if (electronegativity[atno] == electronegativity[pathAtno]) {
          if (freeElectrons[i] < freeElectrons[k]) {
            if (!isBlocked(k, i)) {
              if (moveElectron(k, i)) {
                transferred = true;
              }
            }
          } else if (!isBlocked(k, i)) {
            if (moveElectron(k, i)) {
              transferred = true;
            }
          }
        } else if (electronegativity[atno] > electronegativity[pathAtno]) {
          if (!isBlocked(k, i)) {
            if (moveElectron(k, i)) {
              transferred = true;
            }
          }
        }
      }
    }

  }

  // -------------------------------------------
  private boolean isBlocked(int acceptor, int donor) {

    // The first argument is the atom that would gain an electron and the second the one that would
    // lose it.
    if (wouldExceedOctet(acceptor)) {
      return true;
    }

    // Signs of the charges after the move: gaining lowers the first by one, losing raises the
    // second by one.
    int leftSign = sign(netCharge(acceptor) - 1);
    int rightSign = sign(netCharge(donor) + 1);

    if (leftSign != 0) {
      if (!hasNoNeighbourWithSign(acceptor, leftSign)) {
        return true;
      }
    }

    if (rightSign != 0) {
      if (!hasNoNeighbourWithSign(donor, rightSign)) {
        return true;
      }
    }

    // Also blocked whenever the two resulting signs match, including when both would end up
    // neutral. Two neutral atoms give -1 and +1 and pass this test.
    if (leftSign == rightSign) {
      return true;
    }

    return false;
  }

  // -------------------------------------------
  private int sign(int num) {

    if (num < 0) {
      return -1;
    }
    if (num > 0) {
      return 1;
    }
    return 0;
  }


  // -------------------------------------------
  private boolean hasNoNeighbourWithSign(int i, int sign) {

    for (int j = 0; j < neighbourTable[i].length; j++) {
      int k = neighbourTable[i][j];
      // Implicit hydrogen entries are skipped; netCharge on a neighbour also overwrites
      // atomicNumber and noValence.
      if (k < atomCount && sign == sign(netCharge(k))) {
        return false;
      }
    }
    return true;
  }

  // -------------------------------------------
  private boolean wouldExceedOctet(int i) {

    // Counts one extra electron, the one a move would add, against the 8 or 12 limit.
    int totalElec = totalElectrons(i) + 1;

    if (atoms[i].getAtno() <= 10) {
      if (totalElec > 8) {
        return true;
      }
    } else {
      if (totalElec > 12) {
        return true;
      }
    }
    return false;
  }

  // -------------------------------------------
  private int chargeDemand(int i) {

    int atno = atoms[i].getAtno();
    int freeElecSum = localElectrons(i) + bondElectrons[i];

    // An atom with no free electrons whose sum is within the limit neither wants nor gives
    // electrons.
    if (freeElectrons[i] == 0 && isWithinOctet(freeElecSum, atno)) {
      return 0;
    }

    int bos = 2 * bondOrderSum[i];
    int totalElec = totalElectrons(i);
    int demand = 0;
    // Below an octet the demand is positive: free 2 and bond order sum 2 total 6, so the demand is
    // 2.
    if (totalElec < 8) {
      demand = 8 - totalElec;
    } else if (totalElec == 9 || totalElec == 11) {
      if (bos < 8) {
        demand = 8 - totalElec;
      } else {
        demand = bos - totalElec;
      }
    }
    return demand;
  }

  // -------------------------------------------
  private boolean isWithinOctet(int elec, int atno) {
    // up to atomic number 10 the limit is 8 electrons, above it 12
    if (atno <= 10) {
      if (elec > 8) {
        return false;
      }
    } else {
      if (elec > 12) {
        return false;
      }
    }
    return true;
  }

  // -------------------------------------------
  private void assignElectrons() {

    for (int i = 0; i < atomCount; i++) {
      if (isDummy(i)) {
        continue;
      }

      MolAtom mola = atoms[i];
      int atno = mola.getAtno();
      // Atoms beyond atomic number 109 keep zero free and bond electrons.
      if (atno > 109) {
        continue;
      }

      // charges starts as the stored charge and is only replaced when updateCharges is set.
      int charge = mola.getCharge();
      if (charge != 0) {
        charges[i] = charge;
      }

      // get valence
      int n = getValence(i);

      // atomicNumber was set by the getValence call just above, so this check must stay right
      // after it.
      if (atomicNumber == 2) { // helium
        n = 2;
      }

      // check valence
      if (!noValence) {
        // countBondElectrons also sets bondOrderSum and noDoubleBonds for this atom, which the
        // next lines read, so it must come first.
        int countBE = countBondElectrons(i, charges[i]);
        bondElectrons[i] = countBE;
        // Water oxygen: valence 6, charge 0, two implicit hydrogens give 4 bond electrons, so 6 -
        // 0 - 2 = 4 free electrons, later two lone pairs. The int cast truncates toward zero.
        int freeE = (int) (n - charges[i] - 0.5 * countBE  //it counts every valence electron as double
            - 2 * explicitLonePairs[i] - explicitRadicals[i]);

        // Turns one free pair into a bond unit. The -2 offset keeps netCharge and updateCharge
        // from counting the removed pair as a charge change.
        if (chargeable[i] != 0 && noDoubleBonds && !isAromatic(i)) {  //reduce free electrons on Sp3
          freeE -= 2;
          bondOrderSum[i]++;
          chargeOffset[i] = -2;        //needed becoz of the calc of charge
        }

        freeElectrons[i] = freeE;
      }

    }

    // Charge transfer needs freeElectrons for every atom, so it runs only after the loop has
    // finished.
    if (adjustCharges) {
      transferCharges();
    }

    if (updateCharges) {

      // getValence is called again per atom so that noValence reflects this atom before the guard.
      for (int i = 0; i < atomCount; i++) {

        int n = getValence(i);

        if (!noValence && !isDummy(i)) {
          updateCharge(i, n, bondElectrons[i], chargeOffset[i]);
        }
      }
      // Writes charges for every atom, including atoms that were skipped above, whose charges keep
      // their stored values.
      writeCharges();
    }

  }


  // -------------------------------------------
  private void clampToOctet(int i) {

    int atno = atoms[i].getAtno();
    int freeEc = freeElectrons[i] + bondElectrons[i] + explicitLonePairs[i] + explicitRadicals[i];

    if (atno <= 10) {
      if (freeEc > 8) {
        freeElectrons[i] = freeElectrons[i] - (freeEc - 8);
      }
    } else {
      if (freeEc > 12) {
        freeElectrons[i] = freeElectrons[i] - (freeEc - 12);
      }
    }
    if (freeElectrons[i] < 0) {
      if (freeElectrons[i] == -1) {
        freeElectrons[i] = 0;
      }
    }
  }

  // -------------------------------------------
  private int getValence(int i) {

    // Besides returning the table value, sets atomicNumber and noValence as side effects; every
    // caller, netCharge included, changes them.
    atomicNumber = atoms[i].getAtno();
    noValence = (valences[atomicNumber] == 0);
    return valences[atomicNumber];
  }

  // -------------------------------------------
  private int countBondElectrons(int atom, int charge) {

    int countBE = 0;
    int ninaromatic = 0;
    boolean aromatic = false;
    // Reset per atom and cleared by any real double bond, including type 9, which is counted as a
    // double bond.
    noDoubleBonds = true;

    for (int i = 0; i < neighbourTable[atom].length; i++) {
      int n = neighbourTable[atom][i];
      // Real neighbours add bonds by type; entries at or above atomCount are implicit hydrogens,
      // each a single bond.
      if (n < atomCount) {
        int bondOrder = molecule.getBond(bondTable[atom][n]).getType();
        // Bonds to lone-pair dummies add nothing, since those pairs are counted as
        // explicitLonePairs.
        if (!isDummy(n)) {
          // bond type 4 is aromatic, type 9 is counted as a double bond
          if (bondOrder != 4) {
            if (bondOrder == 9) {
              bondOrder = 2;
            }
            countBE += 2 * bondOrder;
            bondOrderSum[atom] += bondOrder;
          } else {
            aromatic = true; //it is part of an aromatic structure
            ninaromatic++;
          }

          if (bondOrder == 2) {
            noDoubleBonds = false;
          }

        }
      } else { // implicit hydrogen
        countBE += 2;
        bondOrderSum[atom]++;
      }
    }
    // Aromatic bonds were not counted in the loop; instead a fixed amount is added once per atom,
    // depending on element, number of aromatic bonds, C=O, neighbour count and charge.
    if (aromatic) {

      int z = atoms[atom].getAtno();

      switch (z) {

        // ************* BORON *********************

        case 5:
          // Aromatic boron always gets 4 electrons and order 2, whatever its neighbours.
          countBE += 4;
          bondOrderSum[atom] += 2;
          return countBE;

        default:

          // Three aromatic bonds, as in a fusion atom, give 8 electrons and order 4; a fused
          // carbon then has 4 - 4 = 0 free electrons.
          if (ninaromatic == 3) {
            countBE += 8;
            bondOrderSum[atom] += 4;
            return countBE;
          }
          // An atom with a C=O style double bond to oxygen gets 6 electrons and order 3.
          if (hasDoubleBondToOxygen(atom)) {
            countBE += 6;
            bondOrderSum[atom] += 3;
            return countBE;
          }
          // The neighbour count includes implicit hydrogens and lone-pair dummies.
          if (neighbourTable[atom].length == 3) {
            //**********************CASE_NEUTRAL************************
            if (charge == 0) {
              bondOrderSum[atom] += 3;
              switch (z) {

                case 6:
                  // Benzene carbon: 2 electrons from its implicit hydrogen plus 6 gives 8, so 4 -
                  // 4 = 0 free electrons.
                  countBE += 6;
                  return countBE;

                default:
                  // Subtracts the number of explicit lone pairs, not twice it. A pyrrole NH gets 2
                  // + 8 = 10 bond electrons, so 5 - 5 = 0 free electrons.
                  countBE += 8 - explicitLonePairs[atom];
                  return countBE;
              }
            }
            //**********************CASE_yLIUM************************
            if (charge == 1) {
              bondOrderSum[atom] += 3;
              switch (z) {

                case 7:
                  countBE += 6;
                  return countBE;

                default:
                  countBE += 8;
                  return countBE;
              }
            }
            //**********************CASE_ANION************************
            if (charge == -1) {
              bondOrderSum[atom] += 3;
              switch (z) {

                case 6:
                  countBE += 6;
                  return countBE;

                case 7:
                  countBE += 6;
                  return countBE;

                default:
                  countBE += 8;
                  return countBE;
              }
            }

          } else if (neighbourTable[atom].length == 2) {
            //**********************CASE_NEUTRAL************************
            if (charge == 0) {
              // Pyridine nitrogen: 6 bond electrons and order 3, so 5 - 3 = 2 free electrons, one
              // lone pair.
              bondOrderSum[atom] += 3;
              switch (z) {
                case 7:
                  countBE += 6;   //N
                  return countBE;

                default:
                  countBE += 8;
                  return countBE;
              }
            }
            //**********************CASE_yLIUM************************
            if (charge == 1) {
              bondOrderSum[atom] += 3;
              switch (z) {

                case 7:
                  countBE += 6;  //N
                  return countBE;

                default:
                  countBE += 8;
                  return countBE;
              }
            }
            //**********************CASE_ANION************************
            if (charge < 0) {
              if (charge == -1) {
                bondOrderSum[atom] += 3;
                switch (z) {

                  case 6:
                    countBE += 6;
                    return countBE;

                  default:
                    countBE += 8;
                    return countBE;
                }

              } else if (charge == -2) {
                // A dianion with two neighbours gets only order 2, with 4 electrons for carbon and
                // 6 for others.
                bondOrderSum[atom] += 2;
                switch (z) {

                  case 6:
                    countBE += 4;
                    return countBE;

                  default:
                    countBE += 6;
                    return countBE;
                }
              }
            }
          }
      }
    }
    // Reached for non-aromatic atoms, and for aromatic cases none of the branches covers, such as
    // other charges or neighbour counts.
    return countBE;
  }


  // -------------------------------------------
  private boolean hasDoubleBondToOxygen(int i) {

    // Only bonds stored as type 2 count; type 9 double bonds do not count here.
    for (int j = 0; j < neighbourTable[i].length; j++) {
      int k = neighbourTable[i][j];
      if (k < atomCount) {
        if (atoms[k].getAtno() == 8) {
          if (molecule.getBond(bondTable[i][k]).getType() == 2) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // -------------------------------------------
  private void countExplicitLonePairs() {

    // Each neighbour that is a dummy atom adds one explicit lone pair to the atom it hangs on.
    for (int atom = 0; atom < atomCount; atom++) {
      for (int k = 0; k < neighbourTable[atom].length; k++) {
        int neighbour = neighbourTable[atom][k];
        if (neighbour < atomCount) {
          int atno = atoms[neighbour].getAtno();
          if ((atno == 111)) {
            explicitLonePairs[atom]++;
            // atom has as many lone pairs, as many lonepair dummies it has
          }
        }
      }
    }
  }

  // -------------------------------------------
  private boolean isDummy(int i) {

    // Dummy atoms use atomic number 111, which stands for the lone-pair dummies; they are skipped
    // in electron counting.
    return (atoms[i].getAtno() == 111);
  }

  // -------------------------------------------
  private void updateCharge(int i, int valence, int bondElectrons, int chargeOffset) {

    // Formal charge: valence minus half the bond electrons minus local electrons, plus the offset.
    // Water oxygen gives 6 - 2 - 4 + 0 = 0.
    charges[i] = (int) (valence - 0.5 * bondElectrons - localElectrons(i) + chargeOffset);
  }

  // -------------------------------------------
  private int[] getChargeArray() {

    return charges;
  }

  // -------------------------------------------
  private int netCharge(int i) {

    // Same formula as updateCharge, but recomputed each time from current free electrons; it calls
    // getValence and so overwrites atomicNumber and noValence.
    return (int) (getValence(i) - 0.5 * bondElectrons[i] - localElectrons(i) + chargeOffset[i]);
  }

  // -------------------------------------------
  private void redistributeOxygenCharges() {

    boolean hasSingleOxy = false;
    boolean hasDoubleOxy = false;
    boolean hasTripleOxy = false;

    for (int i = 0; i < atomCount; i++) {

      int atno = atoms[i].getAtno();

      hasTripleOxy = false;
      hasDoubleOxy = false;
      hasSingleOxy = false;
      boolean hasAromaticOxy = false;

      if (atno == 8) {
        int oxyBonds = neighbourTable[i].length - explicitLonePairs[i];
        for (int j = 0; j < neighbourTable[i].length; j++) {
          int k = neighbourTable[i][j];
          if (k < atomCount) { // now we have neigh as well
            if (!(atoms[k].getAtno() == 111)) {
              int bondOrder = molecule.getBond(bondTable[i][k]).getType();
              if (bondOrder == 4) {
                hasAromaticOxy = true;
              } else if (bondOrder == 3) {
                hasTripleOxy = true;
              } else if (bondOrder == 2) {
                hasDoubleOxy = true;
              } else if (bondOrder == 1) {
                hasSingleOxy = true;
              }
            }
          }
        }

        if (hasAromaticOxy && oxyBonds == 3) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];
            if (k < atomCount) { // now we have neigh as well
              if (!isAromatic(k)) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if (hasDoubleOxy && oxyBonds == 2) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];

            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 1) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if ((hasDoubleOxy && oxyBonds == 3)) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];
            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 1) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if ((hasSingleOxy && oxyBonds == 3)) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];
            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 1) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 6 || atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if ((hasSingleOxy && oxyBonds == 4)) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];
            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 1) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 6 || atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if ((hasTripleOxy && oxyBonds == 2)) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];
            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 3) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }
                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              } else if (molecule.getBond(bondTable[i][k]).getType() == 1) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }
                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        } else if ((hasTripleOxy && oxyBonds == 1)) {
          for (int j = 0; j < neighbourTable[i].length; j++) {
            int k = neighbourTable[i][j];

            if (k < atomCount) {
              if (molecule.getBond(bondTable[i][k]).getType() == 3) {
                int atno2 = atoms[k].getAtno();
                if (atno2 == 1 || atno2 == 111) {
                  continue;
                }

                charges[k] = charges[k] - 1;
                charges[i] = charges[i] + 1;
              }
            }
          }
        }
      }
    }
  }

  // -------------------------------------------
  private boolean isAromatic(int i) {

    // Indices at or above atomCount, the implicit hydrogens, are never aromatic.
    if (i >= atomCount) {
      return false;
    }

    if (atoms[i].hasAromaticBond()) {
      return true;
    }

    return false;
  }

  // -------------------------------------------
  private void writeCharges() {

    for (int i = 0; i < atomCount; i++) {
      // Overwrites every atom's charge, dummies included.
      atoms[i].setCharge(charges[i]);
    }
  }

  // -------------------------------------------
  private void updateRadicals() {

    for (int i = 0; i < atomCount; i++) {
      if (isDummy(i)) {
        continue;
      }
      int radical = atoms[i].getRadical();
      int countRadical = implicitRadicals[i] + explicitRadicals[i];
      // The radical is cleared first, so a count with no matching branch leaves the atom with
      // radical 0.
      atoms[i].setRadical(0);
      // A count equal to the existing radical code keeps that code; otherwise 1, 2 and 3 radical
      // electrons map to codes 1, 6 and 3. setRadicalCode writes code 3 as 7.
      if (countRadical == radical) {
        setRadicalCode(radical, i);
      } else if (countRadical == 1) {
        setRadicalCode(1, i);
      } else if (countRadical == 2) {
        setRadicalCode(6, i);
      } else if (countRadical == 3) {
        setRadicalCode(3, i);
      }
    }
  }

  // -------------------------------------------
  private void initExplicitRadicals() {

    for (int i = 0; i < atomCount; i++) {
      if (isDummy(i)) {
        continue;
      }
      // number of radical electrons belonging to the atom's radical value
      int tmpExplRadCnt = 0;
      // Maps the atom's radical code to a number of radical electrons; codes not listed give 0.
      switch (atoms[i].getRadical()) {
        case 1:
          tmpExplRadCnt = 1;
          break;

        case 10:
          tmpExplRadCnt = 2;
          break;

        case 7:
        case 11:
          tmpExplRadCnt = 3;
          break;

        case 6:
        case 2:
          tmpExplRadCnt = 2;
          break;

        case 3:
          tmpExplRadCnt = 3;
          break;

      }
      explicitRadicals[i] = tmpExplRadCnt;
    }
  }

  // -------------------------------------------
  private int getRadicalElectrons(int i) {

    int radicalElectron = 0;

    if (isDummy(i)) {
      return 0;
    }
    switch (atoms[i].getRadical()) {
      case 1:
        radicalElectron = 1;
        break;

      case 10:
        radicalElectron = 2;
        break;

      case 7:
      case 11:
        radicalElectron = 3;
        break;

      case 6:
      case 2:
        radicalElectron = 2;
        break;

      case 3:
        radicalElectron = 3;
        break;
      default:
        radicalElectron = 0;
        break;
    }
    return radicalElectron;
  }

  // -------------------------------------------
  private void setRadicalCode(int radical, int i) {

    // Writes codes 1, 2, 6 and 10 unchanged and 3 as 7; any other value writes nothing.
    if (radical == 1) {
      atoms[i].setRadical(1);
    } else if (radical == 2) {
      atoms[i].setRadical(2);
    } else if (radical == 6) {
      atoms[i].setRadical(6);
    } else if (radical == 10) {
      atoms[i].setRadical(10);
    } else if (radical == 3) {
      atoms[i].setRadical(7);
    }
  }

  // -------------------------------------------
  private void initAromaticFlags() {

    // Reads aromaticity from a clone's atoms, and leaves chargeOffset all zero for assignElectrons
    // to fill.
    MoleculeGraph mol = molecule.clone();
    atoms = mol.getAtomArray();
    chargeable = new int[atomCount];
    chargeOffset = new int[atomCount];

    for (int i = 0; i < atomCount; i++) {
      if (isAromatic(i)) {
        int atno = atoms[i].getAtno();
        // Every aromatic atom other than carbon and boron is chargeable; aromatic carbon is
        // chargeable only with a negative charge.
        if (atno != 6 && atno != 5) {
          chargeable[i] = 1;
        } else {
          if (atno == 6) {
            if (atoms[i].getCharge() < 0) { // negatively charged aromatic carbon
              chargeable[i] = 1;
            }
          }
        }
      }
    }
  }

  // -------------------------------------------
  private void initConjugation() {
    conjugation = new int[atomCount];
    for (int i = 0; i < atomCount; i++) {
      // -1 marks atoms that calcDelocPath will not enter, 1 those it will.
      conjugation[i] = -1;
      if (isConjugatable(i)) {
        conjugation[i] = 1;
      }
    }
  }

  // -------------------------------------------
  private boolean isConjugatable(int iAtom) {

    int atno = atoms[iAtom].getAtno();

    if (atno == 1) {
      return false;
    }

    // The neighbour count includes implicit hydrogens and dummies. CH4 carbon and NH4 nitrogen
    // have four and are excluded, while other elements, except hydrogen, are always conjugatable.
    if (atno == 7) { //nitrogen with four neighbours doesn't belong to the conjugated system
      if (neighbourTable[iAtom].length != 4) {
        return true;
      } else {
        return false;
      }

    } else if (atno == 6) { //carbon with four neighbours doesn't belong to the conjugated system
      if (neighbourTable[iAtom].length != 4) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  // -------------------------------------------
  public void calcDelocPath(int iAtomDon, int atomCount) {
    // iterative algorithm for creating table of delocalization paths finishes if there are no atoms on the table
    int actAtom = iAtomDon;
    // Breadth-first search from iAtomDon that enqueues only real, non-dummy, conjugatable atoms
    // other than the start. pathTable[a][0] flags visited atoms and pathTable[a][1] holds their
    // distance. It needs initialize to have run.
    pathLength = 0;
    pathTable = new int[this.atomCount][2];
    boolean doNeighbour, cutting = true;
    int totalPathLen = atomCount,  level = 1;
    int inTablePos = 0;
    for (int i = 0; i < this.atomCount; i++) {
      pathAtoms[i] = -1;
    }
    // Stops when the queue runs empty or the level passes the atomCount argument. The start atom
    // is never enqueued, so at most atomCount - 1 entries are filled and a -1 always ends the
    // queue.
    while (level < totalPathLen + 1 & cutting) {  //extend path
      doNeighbour = false;   //flag for extend path
      if (actAtom != -1) {
        int j = neighbourTable[actAtom].length;

        for (int i = 0; i < j; i++) {    //extend path   - add neigh on table
          int currNeigh = neighbourTable[actAtom][i];
          if (currNeigh < this.atomCount) {
            // atom is not dummy
            if (!isDummy(currNeigh)) {
              // atom is not yet on table
              if (pathTable[currNeigh][0] != 1) {
                // atom is not the (deloc-)donor
                if (currNeigh != iAtomDon) {
                  // atom is conjugatable
                  if (conjugation[currNeigh] == 1) {
                    pathTable[currNeigh][0] = 1;  // set on table flag
                    pathTable[currNeigh][1] = level;   // set length
                    pathAtoms[pathLength] = currNeigh;
                    pathLength++;
                  }
                }
              }
            }
          }
        }
      }
      // Takes the next queued atom, whose neighbours are then placed one level further out.
      if (pathAtoms[inTablePos] != -1) {    //read from table next member if there is
        actAtom = pathAtoms[inTablePos];
        level = pathTable[actAtom][1] + 1;
        doNeighbour = true;
      } else {
        doNeighbour = false;
      }
      inTablePos++;
      cutting = (doNeighbour);
    }

    // The start atom is flagged at distance 0 only when some atom was reached.
    if (pathLength != 0) {
      pathTable[iAtomDon][0] = 1;
      pathTable[iAtomDon][1] = 0;
    }
  }

  // -------------------------------------------
  private boolean isInRing(int atomId) {

    // True if some real neighbour can be reached again without using the direct bond to it.
    for (int j = 0; j < neighbourTable[atomId].length; j++) {
      int currentNeigh = neighbourTable[atomId][j];
      if (currentNeigh < atomCount) {
        if (isInRingWith(atomId, currentNeigh)) {
          return true;
        }
      }
    }

    return false;
  }

  // -------------------------------------------
  private boolean allNeighboursInRing(int atomId) {

    for (int j = 0; j < neighbourTable[atomId].length; j++) {
      int currentNeigh = neighbourTable[atomId][j];
      // An implicit hydrogen neighbour makes the answer false.
      if (currentNeigh >= atomCount) {
        return false;
      }
      if (!isInRing(currentNeigh)) {
        return false;
      }
    }

    return true;
  }

  // -------------------------------------------
  private boolean isInRingWith(int atomId, int atomId2) {

    // Breadth-first search from atomId with the direct bond to atomId2 left out. Reaching atomId2
    // any other way means both lie on a ring. Unlike calcDelocPath it goes through every atom,
    // dummies and non-conjugated ones included.
    int actAtom = atomId;
    int startAtom = atomId;
    int finishAtom = atomId2;

    pathLength = 0;
    pathTable = new int[this.atomCount][2];
    boolean doNeighbour, cutting = true;
    int totalPathLen = atomCount,  level = 1;
    int inTablePos = 0;
    int startToFinishDist = 1;
    for (int i = 0; i < this.atomCount; i++) {
      pathAtoms[i] = -1;
    }
    while (level < totalPathLen + 1 & cutting) {  //extend path
      doNeighbour = false;   //flag for extend path
      int j = neighbourTable[actAtom].length;

      for (int i = 0; i < j; i++) {    //extend path   - add neigh on table
        int currNeigh = neighbourTable[actAtom][i];
        boolean directBond = false;

        // Only the edge leaving the start atom is skipped; atomId2 may still be reached from
        // elsewhere.
        if (actAtom == startAtom && currNeigh == finishAtom) { //skip the direct bond between the two atoms
          directBond = true;
        }

        if (currNeigh < this.atomCount) {
          // check that it is not direct bond

          if (!directBond) {
            // atom is not yet on table
            if (pathTable[currNeigh][0] != 1) {

              // atom is not the start atom
              if (currNeigh != atomId) {

                pathTable[currNeigh][0] = 1;  // set on table flag
                pathTable[currNeigh][1] = level;   // set length
                if (currNeigh == finishAtom) {
                  // Reached at a level above 1 through another path, atomId2 closes a ring, e.g.
                  // at level 2 in a three-membered ring.
                  if (level > startToFinishDist) {
                    return true;
                  }
                }
                pathAtoms[pathLength] = currNeigh;
                pathLength++;
              }

            }
          }
        }
      }

      if (pathAtoms[inTablePos] != -1) {    //read from table next member if there is
        actAtom = pathAtoms[inTablePos];
        level = pathTable[actAtom][1] + 1;
        doNeighbour = true;
      } else {
        doNeighbour = false;
      }
      inTablePos++;
      // Extra stop once the whole queue length has been read.
      if (inTablePos == atomCount) {
        doNeighbour = false;
      }
      cutting = (doNeighbour);
    }
    return false;
  }

  // -------------------------------------------
  public static int getIonicType(MoleculeGraph molecule, MolAtom atom) {

    // Uncharged atoms are classified without any counting; otherwise a fresh counter computes the
    // whole molecule.
    if (atom.getCharge() == 0) {
      return NEUTRAL;
    }
    LonePairCounter lpc = new LonePairCounter();

    lpc.setMolecule(molecule);
    lpc.calcLonePairCount();
    return lpc.getIonicType(atom);
  }

  // -------------------------------------------
  public int getIonicType(MolAtom atom) {

    // The atom must belong to molecule and calcLonePairCount must have run, since the arrays are
    // indexed by this position.
    int index = molecule.indexOf(atom);
    int charge = atoms[index].getCharge();
    int totalElec = 0;

    if (charge > 0) {
      // Ammonium nitrogen: valence 5, charge +1, four implicit hydrogens give 8 bond electrons and
      // 0 free, so totalElec is 8. It has hydrogen neighbours, so the result is IUM.
      totalElec = 2 * (implicitLonePairs[index] + explicitLonePairs[index]) + explicitBECounts[index];
      if (totalElec >= 8) {
        if (hasHydrogenNeighbour(index)) {
          return IUM;
        }
        // For a chain atom with a full octet, IUM is chosen unless it can take one more electron
        // and has a multiple bond.
        if (!isInRing(index)) {
          if (canHoldCharge(index, totalElec)) {
            if (hasNoMultipleBonds(index)) {
              return IUM;
            }
            return YLIUM;
          }
          return IUM;
        }
        // For a ring atom, YLIUM is chosen when all neighbours are ring atoms or it has no single
        // bond to a chain atom.
        if (allNeighboursInRing(index)) {
          return YLIUM;
        }
        if (hasSingleBondToChain(index)) {
          return IUM;
        }
        return YLIUM;
      }
      // Charges above +1 with fewer than 8 electrons give IUM_YLIUM only with both a single bond
      // to a chain atom and a hydrogen neighbour.
      if (charge > 1) {
        if (hasSingleBondToChain(index)) {
          if (hasHydrogenNeighbour(index)) {
            return IUM_YLIUM;
          }
          return YLIUM;
        }
        return YLIUM;
      }
      //totalElec < 8 and charge = 1
      if (hasSingleBondToChain(index)) {
        if (explicitRadicals[index] != 0) {
          return IUM;
        }
        return YLIUM;
      }
      return YLIUM;
    } else if (charge < 0) {
      // Hydroxide oxygen: valence 6, charge -1, one hydrogen gives 2 bond electrons and 6 free,
      // three lone pairs, so totalElec is 8 and the result is IDE.
      totalElec = 2 * (implicitLonePairs[index] + explicitLonePairs[index]) + explicitBECounts[index];
      int lonePair = (implicitLonePairs[index] + explicitLonePairs[index]);
      if (totalElec == 8) {
        if (explicitRadicals[index] != 0) {
          if (hasFewValenceElectrons(index)) {
            return UIDE;
          }
          return IDE;
        }
        // BF4 boron: valence 3, charge -1, four bonds give 8 bond electrons and 0 free, so no lone
        // pair and the result is UIDE.
        if (lonePair == 0) {
          return UIDE;
        }
        return IDE;
      }
      // Below an octet, an explicit radical gives IDE unless the element's valence entry is under
      // 4.
      if (explicitRadicals[index] != 0) {
        if (hasFewValenceElectrons(index)) {
          return UIDE;
        }
        return IDE;
      }
      return UIDE;
    }
    // no charge
    return NEUTRAL;
  }

  // -------------------------------------------
  private boolean hasFewValenceElectrons(int index) {

    int atno = atoms[index].getAtno();
    // Elements with no valence entry read 0 and so count as having few.
    if (valences[atno] < 4) {
      return true;
    }
    return false;
  }

  // -------------------------------------------
  private boolean hasRadical(int index) {

    if (implicitRadicals[index] != 0) {
      return true;
    }
    if (explicitRadicals[index] != 0) {
      return true;
    }
    return false;
  }

  // -------------------------------------------
  private boolean canHoldCharge(int index, int totalElec) {

    // One more electron may reach 8 for atoms up to atomic number 10, 12 for heavier elements with
    // valence above 5, else 10; getValence here also overwrites atomicNumber and noValence.
    if (atoms[index].getAtno() <= 10) { //check valence
      if (totalElec + 1 > 8) {
        return false;
      }
    } else {
      int valence = getValence(index);
      if (valence > 5) {
        if (totalElec + 1 > 12) {
          return false;
        }
      } else if (valence <= 5) {
        if (totalElec + 1 > 10) {
          return false;
        }
      }
    }
    return true;
  }

  // -------------------------------------------
  private boolean hasNoMultipleBonds(int index) {

    // Bonds to implicit hydrogens are skipped, and any stored type above 1, aromatic included,
    // counts as multiple.
    for (int i = 0; i < neighbourTable[index].length; i++) {
      int nbr = neighbourTable[index][i];
      if (nbr < atomCount) {
        int bondOrder = molecule.getBond(bondTable[index][nbr]).getType();
        if (bondOrder > 1) {
          return false;
        }
      }
    }
    return true;
  }

  // -------------------------------------------
  private boolean hasSingleBondToChain(int index) {

    // True if a real single-bonded neighbour is not in a ring; each isInRing call overwrites the
    // shared search state.
    for (int i = 0; i < neighbourTable[index].length; i++) {
      int n = neighbourTable[index][i];
      if (n < atomCount) {
        int bondOrder = molecule.getBond(bondTable[index][n]).getType();
        if (bondOrder == 1) {
          if (!isInRing(n)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // -------------------------------------------
  protected boolean isOddNumber(int id) {

    if ((id & 1) == 1) {
      return true;
    }
    return false;
  }

// -------------------------------------------
}
