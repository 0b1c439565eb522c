/*
 * Adds or removes explicit hydrogen atoms, or atoms of number 111 for the "addLP"/"rmLP" actions,
 * in a molecule graph, reached through the single callback entry point. Before any change it
 * expands and ungroups expandable Sgroups, or clears GUI contraction, and it marks the molecule
 * contracted again once the action ends. Added atoms get 2D branch positions, 3D positions taken
 * from the stored "mrv_H_3d_coordinates" property or computed around the atom, or no positions
 * when the graph has no dimension. Removal raises each neighbour's implicit hydrogen count and, in
 * 3D, records the removed positions in that property so a later addition can reuse them. Both
 * directions save atom parities first and try to apply them again afterwards; if that fails,
 * removal puts the atoms back and the 2D add takes the new ones out again.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.Expandable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Hydrogenize
implements CallbackIface, StereoConstants {
   /**
    * Reset to true at the start of every callback and cleared only by an "add" on a 2D graph whose
    * args[1] is Integer 1; adjustParity reads it to decide whether to partially clean the
    * coordinates.
    */
   private boolean cleanPartial = true;

   /**
    * Changes expandable Sgroups to complex graphs so the rest of method can work on the molecule structure directly.
    * @param mol
    */
   private boolean ungroupExpandableSgroups(Molecule mol) {
      // The loop walks backwards because ungrouping one Sgroup can remove several at once; diff is
      // the number removed, so the index steps back by that much (at i = 5, if the count drops by
      // 2, the next i is 3). It returns false at the first failed ungroup, and the Sgroups
      // ungrouped before it stay ungrouped.
      Sgroup sgroup;
      int diff;
      for (int i = mol.getSgroupCount() - 1; i >= 0; i -= diff) {
         sgroup = mol.getSgroup( i);
         diff = 1;
         int before = mol.getSgroupCount();
         if (sgroup instanceof Expandable) {
             if (!mol.ungroupSgroup(sgroup)) return false;
             int after = mol.getSgroupCount();
             diff = before - after;
         }
      }
      return true;
   }
   
   /**
    * args[0] is the graph, args[1] an Integer (the atom number for "rm", a clean flag for "add"),
    * args[2] an optional atom array where null means all atoms, and args[3] an optional Boolean
    * strict flag for "rm". An empty atom array returns null at once. The graph is returned on
    * success, and null on failure or an unknown action.
    */
   public Object callback(String action, Object data) {
      Object[] args = (Object[])data;
      MoleculeGraph mg = (MoleculeGraph)args[0];
      MolAtom[] atomArray = args.length > 2 ? (MolAtom[])args[2] : null;
      if (atomArray != null && atomArray.length == 0) {
         return null;
      }
      Molecule moleculeToContract = null;
      Molecule origMol = findMolecule( mg);
      if (origMol != null) {
          // Expandable Sgroups are expanded and then ungrouped, so new atoms attach to a plain
          // graph. A failed ungroup returns before the try block, so the finally block does not
          // run and nothing is contracted again.
          if (origMol.isExpandable( 0)) {
              origMol.expandSgroups( 8);
              if (!ungroupExpandableSgroups( origMol)) return null;
              moleculeToContract = origMol;
          } else if (origMol.isGUIContracted()) {
              origMol.setGUIContracted( false);
              moleculeToContract = origMol;
          }
      }
      // The finally block sets contraction back whichever branch returns, including the null
      // returns.
      try {
          this.cleanPartial = true;
          // "add" falls through to the code after this block. "rm", "addLP" and "rmLP" are handled
          // here, and every other action returns null.
          if (!action.equals("add")) {
              if (action.equals("rm")) {
                  boolean strict = true;
                  // strict defaults to true when the caller passes only three arguments.
                  if (args.length > 3) {
                      strict = (Boolean)args[3];
                  }
                  boolean ret = Hydrogenize.removeHydrogens( mg, atomArray, (Integer)args[1], strict);
                  return ret ? mg : null;
              } else if (action.equals("addLP")) {
                  this.addHydrogens( mg, atomArray, 111);
                  return mg;
              } else if (!action.equals("rmLP")) {
                  return null;
              } else {
                  this.removeAtomsByNumber( mg, 111);
                  return mg;
              }
          }
          // In 2D, adding goes through adjustParity so stereo parities survive the new atoms. In
          // any other dimension the hydrogens are added directly with no parity check.
          if (mg.getDim() == 2) {
              if (args.length > 1 && args[1] != null && args[1] instanceof Integer && ((Integer)args[1]).intValue() == 1) {
                  this.cleanPartial = false;
              }
              boolean ret = this.adjustParity( mg, atomArray);
              return ret ? mg : null;
          } else {
              this.addHydrogens( mg, atomArray, 1);
              return mg;
          }
      } finally {
          if (moleculeToContract != null) moleculeToContract.setGUIContracted( true);


      }
   }

   /**
    * Maps each atom to its index in the graph union, in array order; removeHydrogens treats -1 as
    * an atom outside the graph. A null array gives null.
    */
   private static int[] indicesOf(MoleculeGraph mg, MolAtom[] atomArray) {
      if (atomArray != null) {
         int[] atomIdxArray = new int[atomArray.length];
         MoleculeGraph mgu = mg.getGraphUnion();
         for (int i = 0; i < atomArray.length; ++i) {
            atomIdxArray[i] = mgu.indexOf(atomArray[i]);
         }
         return atomIdxArray;
      }
      return null;
   }

   /**
    * Saves the local parity of every existing atom, adds hydrogens, and then applies the saved
    * parities again, with zeros for the new atoms. For example, 10 atoms plus 4 added hydrogens
    * gives currentParities of length 14 whose last 4 entries are 0. If the parities cannot be set,
    * nodes 13 down to 10 are removed and false is returned.
    */
   private boolean adjustParity(MoleculeGraph mg, MolAtom[] atomArray) {
      boolean success = true;
      MoleculeGraph mgu = mg.getGraphUnion();
      if (atomArray == null) {
         atomArray = mgu.getAtomArray();
      }
      int bondCount = mgu.getBondCount();
      int atomCount = mgu.getAtomCount();
      int[] indices = new int[atomCount];
      int[] parities = new int[atomCount];
      for (int i = 0; i < atomCount; ++i) {
         indices[i] = i;
         parities[i] = mgu.getLocalParity(i);
      }
      this.addHydrogens( mgu, atomArray, 1);
      int newAtomCount = mgu.getAtomCount();
      int[] currentParities = new int[newAtomCount];
      System.arraycopy( parities, 0, currentParities, 0, parities.length);
      // Partial cleaning is passed only the original atom indices, 0 to atomCount - 1.
      if (this.cleanPartial) {
         mgu.partialClean( 2, indices, "pf");
      }
      if (mgu.getDim() < 3) {
         // The setter is chosen by the caller's graph: local parities when only the first atom
         // counts in stereo calculation, full parities otherwise.
         if (!(mg.isOnlyFirstAtomInStereoCalculation() ? mgu.setLocalParity( currentParities, true) : mgu.setParity( currentParities, true))) {
            for (int i = mgu.getAtomCount() - 1; i >= atomCount; --i) {
               mgu.removeNode( i, 2);
            }
            success = false;
         }
      }
      return success;
   }

   /**
    * Works out how many atoms to add per listed atom, then attaches them. HCounts follows
    * atomArray order, not union index order.
    */
   private void addHydrogens(MoleculeGraph mg, MolAtom[] atomArray, int atno) {
      MoleculeGraph mgu = mg.getGraphUnion();
      int[] atomIdxArray = null;
      if (atomArray != null) {
         atomIdxArray = Hydrogenize.indicesOf(mgu, atomArray);
      } else {
         atomArray = mgu.getAtomArray();
         int atomCount = mgu.getAtomCount();
         atomIdxArray = new int[atomCount];
         for (int i = 0; i < atomCount; ++i) {
            atomIdxArray[i] = i;
         }
      }
      int[][] ctab = mgu.getCtab();
      int dim = mgu.getDim();
      int[] HCounts = new int[atomArray.length];
      MHCoords3DProp prop = null;
      if (atno == 1) {
         for (int i = 0; i < HCounts.length; ++i) {
            HCounts[i] = atomArray[i].getImplicitHcount();
            // When the implicit count is zero, the count is the valence property minus half of
            // twicesumbonds; a valence property of 4 with twicesumbonds of 6 gives 1.
            if (HCounts[i] == 0) {
               HCounts[i] = atomArray[i].getValenceProp() - atomArray[i].twicesumbonds( true, false) / 2;
            }
         }
         if (dim == 3) {
            MPropertyContainer mp = mg.properties();
            prop = (MHCoords3DProp)mp.get( "mrv_H_3d_coordinates");
            // A stored coordinate property is used only when the container still reports it as
            // valid.
            if (prop != null && !mp.isValid( prop)) {
               prop = null;
            }
         }
      } else {
         // For atoms other than hydrogen the counts come from the lone pair counter module and are
         // indexed by union index, so atomIdxArray converts from the array order.
         int[] lonePairs = Hydrogenize.getLonePairCounts( mgu);
         for (int i = 0; i < HCounts.length; ++i) {
            HCounts[i] = lonePairs[atomIdxArray[i]];
         }
      }
      Map map = prop != null ? prop.getMap( mgu) : null;
      for (int i = 0; i < atomArray.length; ++i) {
         MolAtom atom = atomArray[i];
         int atomIndex = mgu.indexOf( atom);
         // Atoms that already carry the target atom number get nothing added.
         if (atom.getAtno() == atno) continue;
         this.addHydrogensToAtom( mgu, ctab, atomIndex, atno, HCounts[i], map, dim);
      }
   }

   /**
    * Runs for hydrogen only when nHydr is positive, but always runs for number 111. For hydrogen
    * it then clears the implicit count, because those hydrogens are now explicit, and checks
    * valence again.
    */
   private void addHydrogensToAtom(MoleculeGraph mg, int[][] ctab, int atomIndex, int atno, int nHydr, Map map, int dim) {
      MolAtom atom = mg.getAtom( atomIndex);
      boolean hasCoordinates = dim == 2 || dim == 3;
      atom.valenceCheck();
      if ((atno == 1 && nHydr > 0) || atno == 111) {
         if (hasCoordinates) {
            // The bond length is the desired length between this element and hydrogen.
            double bondLength = mg.getDesiredLength( atom.getAtno(), 1, 1);
            if (dim == 2) {
               Hydrogenize.placeBranchAtoms( atno, mg, atom, nHydr, bondLength, ctab[atomIndex]);
            } else {
               boolean done = false;
               if (map != null) {
                  DPoint3[] locations = (DPoint3[])map.get( atom);
                  // Stored 3D positions are used only when there are at least nHydr of them, and
                  // only the first nHydr are taken; otherwise hydr3d computes the positions.
                  if (locations != null && nHydr <= locations.length) {
                     Hydrogenize.addHydrogensAtPoints( mg, atom, locations, nHydr);
                     done = true;
                  }
               }
               if (!done) {
                  Hydrogenize.hydr3d( atno, mg, atom, nHydr, bondLength);
               }
            }
         } else {
            // With no coordinates, the atoms are bonded at default positions.
            for (int j = 0; j < nHydr; ++j) {
               Hydrogenize.attachAtom( atom, new MolAtom( atno), mg);
            }
         }
         if (atno == 1) {
            atom.setImplicitHcount( 0);
         }
         atom.valenceCheck();
      }
   }

   private static int[] getLonePairCounts(MoleculeGraph mol) {
      // The counter is loaded by module name; when it cannot be loaded this returns null.
      CallbackIface lpc = (CallbackIface)MarvinModule.load( "LonePairCounter", null);
      if (lpc != null) {
         return (int[])lpc.callback( "getLonePairCount", mol);
      }
      return null;
   }

   /**
    * For a SelectionMolecule whose anchor atom belongs to another parent graph, the new atom and
    * bond are added to that parent as well, so the full molecule holds them too. The new atom then
    * joins the smallest Sgroup that contains the anchor atom.
    */
   private static void attachAtom(MolAtom atom, MolAtom newAtom, MoleculeGraph mol) {
      MolBond b = new MolBond( atom, newAtom);
      if (mol instanceof SelectionMolecule) {
         MoleculeGraph mgParent = atom.getParent();
         if (mgParent != mol) {
            mgParent.add( newAtom);
            mgParent.add( b);
         }
      }
      mol.add( newAtom);
      mol.add( b);
      Molecule parentMolecule = Hydrogenize.moleculeOf( mol, atom);
      if (parentMolecule != null) {
          Sgroup containerSg = parentMolecule.findSmallestSgroupContaining( atom);
          if (containerSg != null) parentMolecule.setSgroupParent( newAtom, containerSg, true);
      }
   }

   /**
    * Returns the graph itself when it is a Molecule; otherwise it returns the parent of the first
    * atom whose parent is a Molecule. An empty graph, or one with no such atom, gives null.
    */
   private static Molecule findMolecule(MoleculeGraph mg) {
      if (mg instanceof Molecule) return (Molecule)mg;
      for (int i = 0; i < mg.getAtomCount(); ++i) {
         MolAtom atom = mg.getAtom( i);
         if (atom.getParent() instanceof Molecule) return (Molecule)atom.getParent();
      }
      return null;
   }

   /**
    * Like findMolecule, but only the given atom's parent is checked.
    */
   private static Molecule moleculeOf(MoleculeGraph mg, MolAtom atom) {
      if (mg instanceof Molecule) return (Molecule)mg;
      if (atom.getParent() instanceof Molecule) return (Molecule)atom.getParent();
      return null;
   }

   /**
    * Removes the implicitizable hydrogen atoms among the given atoms.
    * @param mol
    * @param atomArray atoms to remove if they are implicitizable hydrogens, all atoms if null
    * @param atno
    * @param strict throw an exception if an atom does not belong to the molecule
    * @return false if the parities could not be kept
    */
   private static boolean removeHydrogens(MoleculeGraph mol, MolAtom[] atomArray, int atno, boolean strict) {
      int count = 0;
      MoleculeGraph mgu = mol.getGraphUnion();
      MolAtom[] allAtoms = mgu.getAtomArray();
      MPropertyContainer mp = mol.properties();
      
      Map map = null;
      // Loads a valid stored coordinate map so that the positions removed now are added to the
      // ones recorded earlier.
      MHCoords3DProp prop = (MHCoords3DProp)mp.get( "mrv_H_3d_coordinates");
      if (prop != null && mp.isValid( prop)) {
         map = prop.getMap( mgu);
      }
      //initialize parity array with current parities
      int[] parities = new int[allAtoms.length];
      // Both arrays are indexed by union index, and the parity failure path reads them to put
      // atoms and bonds back.
      MolBond[] bondsOfRemovedAtoms = new MolBond[allAtoms.length];
      MolAtom[] removedAtoms = new MolAtom[allAtoms.length];
      for (int i = 0; i < allAtoms.length; ++i) {
         parities[i] = mgu.getLocalParity( i);
      }
      int dontRemoveSelection = -35;
      int dim = mol.getDim();
      // Only in 3D, this list holds flattened pairs of (neighbour, removed hydrogen), so positions
      // can be recorded once the removals are done.
      ArrayList removedPairs = dim == 3 ? new ArrayList() : null;
      if (atomArray == null) {
         atomArray = allAtoms;
      }
      int[] atomIdxArray = Hydrogenize.indicesOf( mgu, atomArray);
      // Each atom is tested before any removal, so removing earlier atoms cannot change the result
      // for later ones.
      boolean[] implHs = new boolean[atomArray.length];
      for (int i = atomArray.length - 1; i >= 0; --i) {
         implHs[i] = atomArray[i].isImplicitizableH( atno);
      }
      // Atoms are processed from last to first, so removing by index leaves the indices of atoms
      // still to be processed unchanged when the array is the whole atom list. An atom outside the
      // graph is skipped when strict is false and throws when it is true.
      for (int i = atomArray.length - 1; i >= 0; --i) {
         if (atomIdxArray[i] == -1) {
            if (!strict) continue;
            throw new RuntimeException( "Atom " + i + " in atom array " + "does not belong to molecule.");
         }
         MolAtom atom = atomArray[i];
         if (!implHs[i]) continue;
         int idx = atomArray == allAtoms ? i : mgu.indexOf( atom);
         removedAtoms[atomIdxArray[i]] = atom;
         // A hydrogen with no bonds is removed with no neighbour bookkeeping.
         if (atom.getBondCount() == 0) {
            Hydrogenize.removeAtomAt( mgu, idx, dontRemoveSelection);
            ++count;
            continue;
         }
         MolAtom otherAtom = atom.getLigand(0);
         int valence = otherAtom.getValence();
         MolBond hBond = atom.getBond( 0);
         bondsOfRemovedAtoms[idx] = hBond;
         MolBond stereo2Restore = null;
         MolBond stereoDb = null;
         int stereoFlags = 0;
         // In 0D, when the neighbour has three edges, this looks among its other bonds for one
         // with a stereo2 type whose far atom has at least two edges. If the hydrogen is one of
         // that bond's CT reference atoms, the flags are XORed with STEREO2_MASK and set again
         // after removal, because the reference atom will change.
         if (dim == 0 && otherAtom.getEdgeCount() == 3) {
            for (int k = 0; k < otherAtom.getEdgeCount() && stereoDb == null; ++k) {
               MolBond thirdBond = otherAtom.getBond( k);
               if (thirdBond == hBond) continue;
               int bondStereo = thirdBond.getFlags() & 448;
               stereoFlags = bondStereo;
               int type = bondStereo & STEREO2_MASK;
               MolAtom otherAtom2 = thirdBond.getOtherAtom( otherAtom);
               if (type != 0 && otherAtom2.getEdgeCount() >= 2) {
                  stereoDb = thirdBond;
                  MolAtom stereoAtom1 = thirdBond.getCTAtom1();
                  MolAtom stereoAtom2 = thirdBond.getCTAtom4();
                  if (stereoAtom1 == atom || stereoAtom2 == atom) {
                     stereoFlags ^= STEREO2_MASK;
                     stereo2Restore = stereoDb;
                  }
               }
            }
         }
         // A wavy bond to the hydrogen on a three-edge neighbour marks that neighbour's double
         // bond CTUNSPEC once the hydrogen is gone.
         if ((hBond.getFlags() & STEREO1_MASK) == WAVY && otherAtom.getEdgeCount() == 3) {
            for (int k = 0; k < otherAtom.getEdgeCount(); ++k) {
               MolBond otherBond = otherAtom.getBond( k);
               if (otherBond == hBond || otherBond.getType() != 2) continue;
               stereoFlags = CTUNSPEC;
               stereo2Restore = otherBond;
               break;
            }
         }
         if (removedPairs != null) {
            removedPairs.add( otherAtom);
            removedPairs.add( atom);
         }
         // The implicit count is raised by one for the removed atom, and the neighbour's old
         // valence error flag is restored, since removing the node may change it.
         int hcount = otherAtom.getImplicitHcount();
         boolean oldErr = otherAtom.hasValenceError();
         Hydrogenize.removeAtomAt( mgu, idx, dontRemoveSelection);
         ++count;
         otherAtom.setImplicitHcount( hcount + 1);
         otherAtom.setValenceError( oldErr);
         if (stereo2Restore != null) {
            stereo2Restore.setStereo2Flags( stereo2Restore.getCTAtom1(), stereo2Restore.getCTAtom4(), stereoFlags);
         }
         // If there was no valence error before, valence is checked again. If it changed, the old
         // valence is set as the valence property so the neighbour keeps its valence.
         if (oldErr) continue;
         otherAtom.valenceCheck();
         if (otherAtom.getValence() == valence) continue;
         otherAtom.setValenceProp( valence);
      }
      // Keeps the saved parities of the remaining atoms in order; with 6 atoms where 4 and 5 are
      // removed, the array holds parities[0] to parities[3].
      int[] currentParities = new int[allAtoms.length - count];
      int cpIdx = 0;
      for (int i = 0; i < allAtoms.length; ++i) {
         if (removedAtoms[i] != null) continue;
         currentParities[cpIdx++] = parities[i];
      }
      boolean success = true;
      // If the parities cannot be set, the removed atoms and their saved bonds are added back and
      // false is returned, but implicit counts and changed stereo flags are left as they are.
      if (mgu.getDim() < 3 && !(mgu.isOnlyFirstAtomInStereoCalculation() ? mgu.setLocalParity( currentParities, true) : mgu.setParity( currentParities, true))) {
         for (int i = 0; i < allAtoms.length; ++i) {
            if (removedAtoms[i] != null) {
               mgu.add( removedAtoms[i]);
            }
            MolBond molBond = bondsOfRemovedAtoms[i];
            if (molBond == null) continue;
            mgu.add( molBond);
         }
         success = false;
      }
      // Each removed hydrogen's position is appended to its neighbour's array in the map, and the
      // result is stored as a new property built against the union graph.
      if (removedPairs != null && removedPairs.size() != 0) {
         if (map == null) {
            map = new HashMap();
         }
         for (int i = 0; i < removedPairs.size(); i += 2) {
            DPoint3[] locations;
            MolAtom otherAtom = (MolAtom)removedPairs.get( i);
            MolAtom atom = (MolAtom)removedPairs.get( i + 1);
            Object arr = map.get( otherAtom);
            if (arr == null) {
               locations = new DPoint3[1];
               locations[0] = atom.getLocation();
            } else {
               DPoint3[] locs = (DPoint3[])arr;
               locations = new DPoint3[locs.length + 1];
               System.arraycopy( locs, 0, locations, 0, locs.length);
               locations[locs.length] = atom.getLocation();
            }
            map.put( otherAtom, locations);
         }
         mp.set( "mrv_H_3d_coordinates", new MHCoords3DProp( map, mgu));
      }
      return success;
   }

   /**
    * For a SelectionMolecule, the atom's edges are removed from the selection and the atom from
    * its parent graph before the index is removed from the selection.
    */
   private static void removeAtomAt(MoleculeGraph mol, int index, int dontRemove) {
      if (mol instanceof SelectionMolecule) {
         MolAtom atom = mol.getAtom( index);
         MoleculeGraph mParOfAtom = atom.getParent();
         for (int i = atom.getEdgeCount() - 1; i >= 0; --i) {
            mol.removeEdge( atom.getEdge( i));
         }
         mParOfAtom.removeNode( atom, dontRemove);
      }
      mol.removeNode( index, dontRemove);
   }

   /**
    * Removes every atom with the given number, leaving the number-111 atoms that "rmLP" targets.
    * It uses full parities rather than local ones, and keeps only the first bond of each removed
    * atom for restoring.
    */
   private void removeAtomsByNumber(MoleculeGraph mol, int atno) {
      int count = 0;
      MoleculeGraph mgu = mol.getGraphUnion();
      MolAtom[] allAtoms = mgu.getAtomArray();
      int[] parities = new int[allAtoms.length];
      MolBond[] bondsOfRemovedAtoms = new MolBond[allAtoms.length];
      MolAtom[] removedAtoms = new MolAtom[allAtoms.length];
      for (int i = 0; i < allAtoms.length; ++i) {
         parities[i] = mgu.getParity( i);
      }
      int num = 0;
      Vector vector = null;
      for (int i = allAtoms.length - 1; i >= 0; --i) {
         MolAtom atom = allAtoms[i];
         // Neighbours of a different number are gathered for a valence check after all removals; a
         // neighbour shared by several removed atoms appears more than once.
         if (atom.getAtno() != atno) continue;
         for (int j = 0; j < atom.getEdgeCount(); ++j) {
            MolAtom otherAtom = atom.getLigand( j);
            if (otherAtom.getAtno() == atno) continue;
            if (vector == null) {
               vector = new Vector( atom.getEdgeCount());
            }
            vector.add( otherAtom);
         }
         removedAtoms[i] = atom;
         if (atom.getEdgeCount() > 0) {
            MolAtom otherAtom = atom.getLigand( 0);
            bondsOfRemovedAtoms[i] = atom.getBond( 0);
            int hcount = otherAtom.getImplicitHcount();
            Hydrogenize.removeAtomFromGraph( atom, mol);
            // Only hydrogen removal raises the first neighbour's implicit count.
            if (atno == 1) {
               otherAtom.setImplicitHcount( hcount + 1);
            }
         } else {
            Hydrogenize.removeAtomFromGraph( atom, mol);
         }
         ++num;
      }
      if (vector != null) {
         Iterator it = vector.iterator();
         while (it.hasNext()) {
            MolAtom otherAtom = (MolAtom)it.next();
            otherAtom.valenceCheck();
         }
      }
      int[] currentParities = new int[allAtoms.length - num];
      num = 0;
      for (int i = 0; i < allAtoms.length; ++i) {
         if (removedAtoms[i] != null) continue;
         currentParities[num++] = parities[i];
      }
      // If the saved parities cannot be set, the removed atoms and their first bonds are added
      // back.
      if (mgu.getDim() < 3 && !mgu.setParity( currentParities)) {
         for (int i = 0; i < allAtoms.length; ++i) {
            if (removedAtoms[i] != null) {
               mgu.add( removedAtoms[i]);
            }
            MolBond molBond = bondsOfRemovedAtoms[i];
            if (molBond == null) continue;
            mgu.add( molBond);
         }
      }
   }

   /**
    * For a SelectionMolecule the atom is removed from its parent graph as well.
    */
   private static void removeAtomFromGraph(MolAtom atom, MoleculeGraph mol) {
      if (mol instanceof SelectionMolecule) {
         MoleculeGraph mParOfAtom = atom.getParent();
         mParOfAtom.removeNode( atom);
      }
      mol.removeNode( atom);
   }

   /**
    * Places n atoms at distance bl around the atom, the i-th at angle a1 + i * da, keeping the
    * atom's z; a1 = 0 with da = π/2 and n = 2 gives angles π/2 and π. If the atom has a double
    * bond with no stereo2 value that can be cis/trans, the first new bond is marked WAVY.
    */
   private static void placeBranchAtoms(int atno, MoleculeGraph mg, MolAtom atom, int n, double bl, int[] ctabRow) {
      double[] angles = AtomBranchCoords.getBranchAngles( atom, n);
      double a1 = angles[0];
      double da = angles[1];
      MolBond sdb = null;
      MolBond addBond1 = null;
      int pairStereo = 0;
      for (int i = 1; i <= n; ++i) {
         double ai = a1 + i * da;
         double x = atom.getX() + bl * Math.cos( ai);
         double y = atom.getY() + bl * Math.sin( ai);
         double z = atom.getZ();
         if (i == 1) {
            // The double bond and its stereo value are read before the first atom is attached.
            sdb = Hydrogenize.findDoubleBond( atom);
            pairStereo = sdb == null ? 0 : mg.getStereo2( sdb, sdb.getCTAtom1(), sdb.getCTAtom4());
         }
         MolAtom newAtom = new MolAtom( atno, x, y, z);
         attachAtom( atom, newAtom, mg);
         if (i != 1) continue;
         addBond1 = newAtom.getBond( 0);
      }
      if (sdb != null && pairStereo == 0 && mg.canBeCT( mg.indexOf( sdb.getNode1()), mg.indexOf( sdb.getNode2()))) {
         addBond1.setFlags( WAVY, STEREO1_MASK);
      }
   }

   /**
    * Caps the atom's total edge count at 4 (degree 3 with n = 2 adds 1) and returns when nothing
    * can be added. A single added atom on a one-edge atom asks for three branch positions and uses
    * the first.
    */
   public static void hydr3d(int atno, MoleculeGraph mg, MolAtom atom, int n, double bl) {
      int degree = atom.getEdgeCount();
      if (degree + n > 4) {
         n = 4 - degree;
      }
      if (n < 1) {
         return;
      }
      DPoint3[] hcoords = AtomBranchCoords.getBranchCoords( atom, degree == 1 && n == 1 ? 3 : n, bl);
      for (int i = 0; i < n; ++i) {
         Hydrogenize.attachAtom( atom, new MolAtom( atno, hcoords[i].x, hcoords[i].y, hcoords[i].z), mg);
      }
   }

   /**
    * Always attaches hydrogen, at the first n stored positions.
    */
   private static void addHydrogensAtPoints(MoleculeGraph mol, MolAtom atom, DPoint3[] locations, int n) {
      for (int i = 0; i < n; ++i) {
         DPoint3 pt = locations[i];
         Hydrogenize.attachAtom( atom, new MolAtom( 1, pt.x, pt.y, pt.z), mol);
      }
   }

   /**
    * Returns the atom's first bond of type 2, or null if it has none.
    */
   static MolBond findDoubleBond(MolAtom atom) {
      int n = atom.getBondCount();
      for (int i = 0; i < n; ++i) {
         MolBond b = atom.getBond( i);
         if (b.getType() != 2) continue;
         return b;
      }
      return null;
   }

}
