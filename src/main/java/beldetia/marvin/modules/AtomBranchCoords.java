package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords implements CallbackIface {
  public Object callback(String id, Object data) {
    if (id.equals("branch2d")) {
      Object[] param = (Object[])data;
      MolAtom matom = (MolAtom)param[0];
      double blen = ((Double)param[1]).doubleValue();
      double[] ba = getBranchAngles(matom, 1);
      double aa = ba[0] + ba[1];
      return new DPoint3(matom.getX() + blen*Math.cos(aa), matom.getY() + blen*Math.sin(aa), matom.getZ());
    } else if (id.equals("branch3d")) {
      Object[] param = (Object[])data;
      MolAtom matom = (MolAtom)param[0];
      double blen = ((Double)param[1]).doubleValue();
      if (param.length == 2) {
	return getBranchCoords(matom, 1, blen)[0];
      }
      
      int numLigands = ((Integer)param[2]).intValue();
      return getBranchCoords(matom, numLigands, blen);
    }

    return null;
  }

  /**
   * Calculates possible branch angles of the given atom to place another ligand at.
   * If the atom is a terminal atom (degree of 1), the bond attached to it is
   * also extended in collinear way;
   *
   * @param matom the atom to branch from
   * @param numLigands the number of ligands to place
   */
  static double[] getBranchAngles(MolAtom matom, int numLigands) {
    double startAngle = 0.0;
    double span;
    int degree = matom.getEdgeCount();
    if (degree == 0) {
      span = Math.PI*2.0/numLigands;
    } else {
      double angle;
      MolBond mb0 = matom.getBond(0);
      MolAtom ma = mb0.getOtherAtom(matom);
      /* zero-length bond: no defined direction */
      if (mb0.getLength() < 5e-05)
        angle = 0.0;
      else
        angle = Math.atan2(ma.getY()-matom.getY(), ma.getX()-matom.getX());
      if (degree == 1) {
	startAngle = angle;
	span = Math.PI*2.0/(numLigands+1.0);
      } else {
	double[] ba = MolPainter.getLargestBondAngle2D(matom);
	startAngle = ba[0];
	span = ba[1]/(numLigands+1.0);
      }
    }

    return new double[]{startAngle, span};
  }

  static DPoint3[] getBranchCoords(MolAtom matom, int numLigands, double blen) {
    int degree = matom.getEdgeCount();
    DPoint3[] pnew = new DPoint3[numLigands];
    for (int i=0; i<numLigands; i++) {
      pnew[i] = matom.getLocation();
    }
    
    if (degree == 0) {
      placeIsolated(matom, pnew, numLigands, blen);
    } else if (degree == 1) {
      placeTerminal(matom, pnew, numLigands, blen);
    } else if (degree == 2 & numLigands == 2) {
      placeLinearPair(matom, pnew, blen);
    } else if ((degree == 2 | degree == 3) & numLigands == 1) {
      placeBisector(matom, pnew, blen);
    }
    return pnew;    
  }

  private static void placeIsolated(MolAtom matom, DPoint3[] pnew, int numLigands, double blen) {
        pnew[0].y += blen;
        if (numLigands==2) {
          pnew[1].y -= blen;
        } else if (numLigands==3) {
          double dx = blen*Math.sqrt(3.0/4.0);
          pnew[1].x -= dx;
          pnew[2].x += dx;
          pnew[2].y = pnew[1].y = matom.getY()-blen/2.0;
        } else if (numLigands==4) {
          double dx = blen*Math.sqrt(2.0/3.0);
          pnew[2].x -= dx;
          pnew[3].x += dx;
          pnew[3].y = pnew[2].y = pnew[1].y = matom.getY()-blen/3.0;
          pnew[1].z += blen*Math.sqrt(8.0/9.0);
          pnew[3].z = pnew[2].z = matom.getZ()-blen*Math.sqrt(2.0/9.0);
        }
  }

  private static void placeTerminal(MolAtom matom, DPoint3[] pnew, int numLigands, double blen) {
        MolAtom matomLigand = matom.getLigand(0);
        DPoint3 ratom = matom.getLocation();
        ratom.x -= matomLigand.getX();
        ratom.y -= matomLigand.getY();
        ratom.z -= matomLigand.getZ();

        /* find perpendicular */
        DPoint3 rx = new DPoint3();
        DPoint3 rp = new DPoint3();
        buildPerpendicular(ratom, rx, rp);
        if (numLigands==1) {
          pnew[0].x += ratom.x*blen;
          pnew[0].y += ratom.y*blen;
          pnew[0].z += ratom.z*blen;
        } else if (numLigands==2) {
          double dr = 0.5*blen; /* half a bond length */
          double da = Math.sqrt(3.0/4.0)*blen; /* angular displacement */
          double x = matom.getX()+ratom.x*dr;
          double y = matom.getY()+ratom.y*dr;
          double z = matom.getZ()+ratom.z*dr;
          pnew[0].x = x-rx.x*da;
          pnew[0].y = y-rx.y*da;
          pnew[0].z = z-rx.z*da;
          pnew[1].x = x+rx.x*da;
          pnew[1].y = y+rx.y*da;
          pnew[1].z = z+rx.z*da;
        } else if (numLigands==3) {
          double dr = blen/3.0; /* third of a bond length */
          double da = blen*Math.sqrt(8.0/9.0);
          double x = matom.getX()+ratom.x*dr;
          double y = matom.getY()+ratom.y*dr;
          double z = matom.getZ()+ratom.z*dr;
          pnew[0].x = x+rp.x*da;
          pnew[0].y = y+rp.y*da;
          pnew[0].z = z+rp.z*da;
          x = x-rp.x*da/2.0;
          y = y-rp.y*da/2.0;
          z = z-rp.z*da/2.0;
          da = blen*Math.sqrt(2.0/3.0);
          pnew[1].x = x-rx.x*da;
          pnew[1].y = y-rx.y*da;
          pnew[1].z = z-rx.z*da;
          pnew[2].x = x+rx.x*da;
          pnew[2].y = y+rx.y*da;
          pnew[2].z = z+rx.z*da;
        }
  }

  private static void placeLinearPair(MolAtom matom, DPoint3[] pnew, double blen) {
        DPoint3 ratom = new DPoint3();
        /* multiply the focus atom's coordinates by the degree of the atom,
           then subtract the coordinates of the connected atoms,
           leaving a vector pointing away from the ligands */
        DPoint3 rx = new DPoint3();
        DPoint3 rp = new DPoint3();
        DPoint3 ry = new DPoint3();
        MolAtom matomLigand = matom.getLigand(0);
        MolAtom matomLigand2 = matom.getLigand(1);
        ratom.x = 2.0*matom.getX()-matomLigand.getX()-matomLigand2.getX();
        ratom.y = 2.0*matom.getY()-matomLigand.getY()-matomLigand2.getY();
        ratom.z = 2.0*matom.getZ()-matomLigand.getZ()-matomLigand2.getZ();
        double length = Math.sqrt(ratom.x*ratom.x+ratom.y*ratom.y+ratom.z*ratom.z);
        if (length<5e-05) {
          /* if the sum vector has a length of 0, the ligands are linear with the focus atom,
             so find a vector perpendicular to the ligands instead */
          ratom.x = matom.getX()-matomLigand.getX();
          ratom.y = matom.getY()-matomLigand.getY();
          ratom.z = matom.getZ()-matomLigand.getZ();
          buildPerpendicular(ratom, rx, rp);
          pnew[0].x -= rx.x*blen;
          pnew[0].y -= rx.y*blen;
          pnew[0].z -= rx.z*blen;
          pnew[1].x += rx.x*blen;
          pnew[1].y += rx.y*blen;
          pnew[1].z += rx.z*blen;
        } else {
          ratom.x /= length;
          ratom.y /= length;
          ratom.z /= length;
          rx.x = (matomLigand.getY()-matom.getY())*(matomLigand2.getZ()-matom.getZ())-(matomLigand.getZ()-matom.getZ())*(matomLigand2.getY()-matom.getY());
          rx.y = (matomLigand.getZ()-matom.getZ())*(matomLigand2.getX()-matom.getX())-(matomLigand.getX()-matom.getX())*(matomLigand2.getZ()-matom.getZ());
          rx.z = (matomLigand.getX()-matom.getX())*(matomLigand2.getY()-matom.getY())-(matomLigand.getY()-matom.getY())*(matomLigand2.getX()-matom.getX());
          buildPerpendicular(rx, rp, ry);
          double dr = blen*Math.sqrt(3.0/4.0);
          double x = matom.getX()+ratom.x*blen/2.0;
          double y = matom.getY()+ratom.y*blen/2.0;
          double z = matom.getZ()+ratom.z*blen/2.0;
          pnew[0].x = x-rx.x*dr;
          pnew[0].y = y-rx.y*dr;
          pnew[0].z = z-rx.z*dr;
          pnew[1].x = x+rx.x*dr;
          pnew[1].y = y+rx.y*dr;
          pnew[1].z = z+rx.z*dr;
        }
  }

  /**
   * Places a single new ligand of an atom with two or three ligands
   * opposite to the sum of its bond vectors.
   */
  private static void placeBisector(MolAtom matom, DPoint3[] pnew, double blen) {
        int degree = matom.getEdgeCount();
        DPoint3 ratom = new DPoint3();
        DPoint3 rx = new DPoint3();
        DPoint3 rp = new DPoint3();
        ratom.x = 0.0;
        ratom.y = 0.0;
        ratom.z = 0.0;
        for (int i=0; i<degree; i++) {
          MolAtom matomLigand = matom.getLigand(i);
          ratom.x += matom.getX()-matomLigand.getX();
          ratom.y += matom.getY()-matomLigand.getY();
          ratom.z += matom.getZ()-matomLigand.getZ();
        }
        MolAtom matomLigand = matom.getLigand(0);
        MolAtom matomLigand2 = matom.getLigand(1);
        double length = Math.sqrt(ratom.x*ratom.x+ratom.y*ratom.y+ratom.z*ratom.z);
        if (length>5e-05) {
          ratom.x /= length;
          ratom.y /= length;
          ratom.z /= length;
        } else if (degree==3) {
          /* if the sum vector has a length of 0, the three ligands cancel out,
             so use the normal of the plane of the first two ligands instead */
          rx.x = (matomLigand.getY()-matom.getY())*(matomLigand2.getZ()-matom.getZ())-(matomLigand.getZ()-matom.getZ())*(matomLigand2.getY()-matom.getY());
          rx.y = (matomLigand.getZ()-matom.getZ())*(matomLigand2.getX()-matom.getX())-(matomLigand.getX()-matom.getX())*(matomLigand2.getZ()-matom.getZ());
          rx.z = (matomLigand.getX()-matom.getX())*(matomLigand2.getY()-matom.getY())-(matomLigand.getY()-matom.getY())*(matomLigand2.getX()-matom.getX());
          length = Math.sqrt(rx.x*rx.x+rx.y*rx.y+rx.z*rx.z);
          if (length>=5e-05) {
            ratom.x = rx.x/length;
            ratom.y = rx.y/length;
            ratom.z = rx.z/length;
          }
        }
        if (length<5e-05) {
          /* if the sum vector still has a length of 0, the ligands are linear with the focus atom,
             so find a vector perpendicular to the ligands instead */
          ratom.x = matom.getX()-matomLigand.getX();
          ratom.y = matom.getY()-matomLigand.getY();
          ratom.z = matom.getZ()-matomLigand.getZ();
          buildPerpendicular(ratom, rx, rp);
          ratom.x = rx.x;
          ratom.y = rx.y;
          ratom.z = rx.z;
        }
        buildPerpendicular(ratom, rx, rp);
        pnew[0].x = matom.getX()+ratom.x*blen;
        pnew[0].y = matom.getY()+ratom.y*blen;
        pnew[0].z = matom.getZ()+ratom.z*blen;
  }

  /**
   * Builds a vector perpendicular to r.
   * @param r the vector for which the perpendicular is to be built, 
   * then normalized and returned for convenience
   * @param rx the returned vector perpendicular to r
   * @param rp the returned vector perpendicular to r and rx
   */
  private static void buildPerpendicular(DPoint3 r, DPoint3 rx, DPoint3 rp) {
    double length = Math.sqrt(r.x*r.x+r.y*r.y+r.z*r.z);
    if (length<5e-05) {
      r.x = 1.0;
      r.y = 0.0;
      r.z = 0.0;
    } else {
      r.x /= length;
      r.y /= length;
      r.z /= length;
    }

    if (r.x*r.x+r.y*r.y>0.5) {
      length = Math.sqrt(r.x*r.x+r.y*r.y);
      rx.x = -r.y/length;
      rx.y = r.x/length;
      rx.z = 0.0;
    } else {
      length = Math.sqrt(r.x*r.x+r.z*r.z);
      rx.x = -r.z/length;
      rx.y = 0.0;
      rx.z = r.x/length;
    }
    rp.x = r.y*rx.z-r.z*rx.y;
    rp.y = r.z*rx.x-r.x*rx.z;
    rp.z = r.x*rx.y-r.y*rx.x;
  }
}
