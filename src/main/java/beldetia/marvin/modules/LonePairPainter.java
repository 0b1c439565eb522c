package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Font;
import java.awt.Graphics;

public class LonePairPainter extends MarvinModule {
	private static char minusSign;
	static {
		String vers = System.getProperty("java.version");
		String osname = System.getProperty("os.name");
		if (osname.startsWith("Windows") && vers.startsWith("1.3.1")) {
			minusSign = '-';
		} else {
			minusSign = '\u2013';
		}
	}
	
	/**
	 * Draw the lone pair and charge for an atom.
	 * 
	 * @param arg (input) eight element Object array
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[0]    The <code>Graphics</code> to draw to.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[1]    The arbitrary 3D to 2D transformation.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[2]    Any 3D transformation applied to the molecule's atom coordinates
	 *              before the 2D transformation.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[3]    The <code>MolAtom</code> to draw the lone pair for.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[4]    A <code>Double</code> containing the radius of the atom symbol
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[5]    An <code>Integer</code> containing the number of electron pairs
	 *              to draw.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[6]    A <code>Boolean</code>.  If <code>true,</code> the preferred
	 *              direction of the atom label is taken into account when placing the lone pairs.
	 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;arg[7]    The <code>Font</code> to draw the charge sign in.
	 *
	 */
	public Object modfunc(Object arg) {
		Object[] o = (Object[])arg;
		Graphics gc = (Graphics)o[0];
        CTransform3D tr = (CTransform3D)o[1];
        CTransform3D latr = (CTransform3D)o[2];
        MolAtom a = (MolAtom)o[3];
        
		DPoint3 p = a.getLocation();
        latr.transform(p);		// o[2] is a CTransform3D if used to transform point.
        
		paint(gc, tr, a, p, ((Double)o[4]).doubleValue(), ((Integer)o[5]).intValue(), ((Boolean)o[6]).booleanValue(), (Font)o[7]);
		return null;
	}	//modfunc

	
	public void paint(Graphics gc, CTransform3D tr, MolAtom a,
					  DPoint3 p, double sz, int lp, boolean force_dot, Font font) {
		DPoint3[][] lonePairs = getLonePairPoints(tr, a, p, sz, lp, force_dot);
		drawLonePairDots(gc, lonePairs, sz);
		if (a.getCharge() != 0 && isChargeVisible(a)) {
			drawChargeSign(gc, a, p.x, p.y, sz, tr, font, true);
		} else if (a.getAtno() == 0 && (a.getElectronProp() == -1 ||
										a.getElectronProp() == -2)) {
			drawChargeSign(gc, a, p.x, p.y, sz, tr, font, false);
		}
	}
	
	
	/**
	 * Returns an array containing the locations (in the 2D graphics coordinate system) of the lone
	 * pairs for an atom.
	 *
	 *  @param tr   The arbitrary 3D to 2D transformation.
	 *  @param a    The <code>MolAtom</code> to draw the lone pair for.
	 *  @param p    The coordinate of the atom.
	 *  @param sz   The radius of the atom symbol
	 *  @param lp   The number of electron pairs to draw.
	 *  @param force_dot  If <code>true,</code> the preferred direction of the atom label
	 *              is taken into account when placing the lone pairs.
	 *
	 */
	private static DPoint3[][] getLonePairPoints(CTransform3D tr, MolAtom a, DPoint3 p, double sz, int lp, boolean force_dot) {
        
        int bc = a.getBondCount();
        
        // calculate the angles of the bonds etc.
        int[] adjarr = new int[bc];
        for (int ii = 0; ii < bc; ii++) {
            adjarr[ii] = ii;
        }
        double[] angles = getBondAngles(a, adjarr, bc, tr, false);
        MolPainter.sortAngles(angles, adjarr, null);
        int[] ext_adjarr = adjarr;
        double[] ext_angles = angles;
        if (force_dot) {
            ext_adjarr = new int[bc + 1];
            for (int ii = 0; ii <= bc; ii++) {
                ext_adjarr[ii] = ii;
            }
            
            ext_angles = getBondAngles(a, ext_adjarr, bc + 1, tr, true);
            MolPainter.sortAngles(ext_angles, ext_adjarr, null);
        }
        
        // radical electrons take additional positions around the atom
        int rtype = a.getRadical();
        int nrad = a.getRadicalCount();
        if (rtype == 10 || rtype == 2) {
            lp += 2;
        } else if (rtype == 1 || rtype == 6) {
            lp += 1;
        } else if (rtype == 3 || rtype == 7) {
            lp += 2;
        } else if (rtype == 11) {
            lp += 3;
        }
        DPoint3[][] ret = new DPoint3[lp][];
        boolean usetrippart = false;
        for (int ii = 0; ii < lp; ii++) {
            boolean dot = false;
            double dir = getLonePairAngle(a, tr, adjarr, angles, ext_adjarr, ext_angles, force_dot, ii, lp);
            if (!(ii == 0 && (rtype == 1 || nrad == 3))) {
                if (ii < 3 && rtype == 11) {
                    dot = true;
                } else if (rtype == 10 || rtype == 2) {
                    if (ii == 0) {
                        double[] sector = MolPainter.getLargestBondAngle2D(ext_adjarr, ext_angles);
                        if (  sector[1] >= Math.PI && sector[1] < 4*Math.PI/3 || lp == 2) {
                            dot = true;
                            usetrippart = true;
                        }
                    } else if (usetrippart) {
                        if (ii == 1 && lp == 2 || ii == 2)
                            dot = true;
                    } else if (ii == lp - 2 || ii == lp - 1) {
                        dot = true;
                    }
                }
            } else {
                dot = true;
            }
            if (dot) {
                ret[ii] = new DPoint3[1];
                ret[ii][0] = getLonePairPoint(p, sz, dir);
            } else {
                ret[ii] = getLonePairEndpoints(p, sz, dir);
            }
            
            angles = appendAngle(angles, dir);
            adjarr = appendIndex(adjarr, adjarr.length);
            if (angles.length == ext_angles.length + 1) {
                ext_adjarr = adjarr;
                ext_angles = angles;
            } else {
                ext_angles = appendAngle(ext_angles, dir);
                ext_adjarr = appendIndex(ext_adjarr, ext_adjarr.length);
            }
        }
        return ret;
	}
	
	/**
	 * Draws the lone pair (dot) at the specified coordinates.
	 * @param gc    The <code>Graphics</code> to draw to.
	 * @param points The coordinates (for each of the lone pairs).  The array ordering
	 *              is [#Lone Pair][#dot].
	 * @param sz    The radius of the atom symbol.
	 */
	private static void drawLonePairDots(Graphics gc, DPoint3[][] points, double sz) {
		double dotsz = sz * 0.10;
		double diam = 2.*dotsz;
		int idotsz = (int)Math.round(Math.max(diam, 1));
		for (int ii = 0; ii < points.length; ii++) {
			DPoint3[] pts = points[ii];
			for (int jj = 0; jj < pts.length; jj++) {
				DPoint3 c = pts[jj];
				gc.fillOval((int)Math.round(c.x - dotsz), (int)Math.round(c.y - dotsz), idotsz, idotsz);
			}
		}
	}
	
	/**
     * 
     * @param a     The atom the lone pairs belong to.
     * @param tr    The arbitrary 3D to 2D transformation.
     * @param adjarr    Indices of the ligands sorted by angle (c.f. <code>angles</code>)
     * @param angles    The angles of the bonds adjacent to the atom, sorted in ascending
     *              order of angle measure (each floating point value represents an
     *              angle in radians).
	 * @param ext_adjarr  Indices of the ligands sorted by angle (c.f. <code>ext_angles</code>).
	 *              The array contains the same elements as <code>adjarr</code>, but may have
	 *              one additional index indicating the preferred label direction.
	 * @param ext_angles  The angles of the bonds adjacent to the atom plus
     *              an additional value for the preferred label direction.
	 * @param force_dot If <code>true</code> and the lone pair count is odd, the first
     *              lone pair is placed opposite the preferred label direction if that side is free.
     * @param ii    Index representing which lone pair the calculation is performed for.
     * @param count The total number of lone pairs for the atom.
     * @return  The angle direction (in the range [-Pi,Pi]) for the respective lone pair.
     */
	private static double getLonePairAngle(MolAtom a, CTransform3D tr, int[] adjarr, double[] angles,
                                           int[] ext_adjarr, double[] ext_angles, boolean force_dot, int ii, int count) {
		if (!force_dot || ii != 0 || (count & 1) == 0) {
			double[] sector = MolPainter.getLargestBondAngle2D(ext_adjarr, ext_angles);
			double angle;
			if (count == 2 && ii == 0 && sector[1] >= 1.2*Math.PI) {
                angle = sector[0] + sector[1] / 3.0;
            } else if ( count > 2 && ii == 0 && sector[1] >= Math.PI && sector[1] < 4*Math.PI/3 ) {
                angle = sector[0] + sector[1] / 3.0;
            } else {
                angle = sector[0] + sector[1] / 2.0;
            }
			if (angle > Math.PI)
				angle -= Math.PI*2.0;
			// beware!  this routine will return the angle in the range [-PI,PI]
			return angle;
		} else {
			double angle = getPreferredLabelAngle(a, tr);
            angle += Math.PI;
			if (angle > Math.PI)
				angle -= 2 * Math.PI;
            // if the preferred label direction is largely free, it is used
            // for the initial lone pair
			if ( Math.abs(getMinAngleOffset(angles, angle)) > Math.PI * 0.20 )
            	return angle;
		}
        
        double[] sector = MolPainter.getLargestBondAngle2D(ext_adjarr, ext_angles);
        double angle = sector[0] + sector[1] / 2.0;
        if ( count == 2 && ii == 0 && sector[1] >= 1.2*Math.PI ) {
            angle = sector[0] + sector[1] / 3.0;
        } else if ( count > 2 && ii == 0 && sector[1] >= Math.PI && sector[1] < 4*Math.PI/3 ) {
            angle = sector[0] + sector[1] / 3.0;
        }
        if (angle > Math.PI)
            angle -= 2 * Math.PI;
        // beware!  this routine will return the angle in the range [-PI,PI]
        return angle;
	}
	
	
	/**
	 * Get the screen endpoints of a stylised lone pair.
	 * @param p   Location of the atom to draw the lone pair for.
	 * @param sz  The radius of the atom symbol.
	 * @param dir The direction (measured counterclockwise from the positive x axis,
	 *           in the range [-Pi,Pi]) of the lone pair.
	 * @return  The coordinates of the endpoints of the lone pair.
	 */
	private static DPoint3[] getLonePairEndpoints(DPoint3 p, double sz, double dir) {
		DPoint3[] ret = new DPoint3[2];
		double lp_arc = Math.PI / 12.0;
		ret[0] = new DPoint3(p.x + sz * Math.cos(dir - lp_arc), p.y - sz * Math.sin(dir - lp_arc), p.z);
		ret[1] = new DPoint3(p.x + sz * Math.cos(dir + lp_arc), p.y - sz * Math.sin(dir + lp_arc), p.z);
		return ret;
	}
	
	/**
	 * Get the location (in 3-space) for the center of a stylised lone pair.
	 * @param p   Location of the atom to draw the lone pair for.
	 * @param sz  The radius of the atom symbol.
	 * @param dir The direction (measured counterclockwise from the positive x axis,
	 *           in the range [-Pi,Pi]) of the lone pair.
	 * @return  The coordinates of the dot.
	 */
	private static DPoint3 getLonePairPoint(DPoint3 p, double sz, double dir) {
		return new DPoint3(p.x + sz * Math.cos(dir), p.y - sz * Math.sin(dir), p.z);
	}
	
	/**
	 * Draws the charge sign next to the specified atom coordinate.
	 * @param gc    The graphics context to draw in.
	 * @param a     The atom the charge is for.
	 * @param x     The x-ordinate of the atom.
	 * @param y     The y-ordinate of the atom.
	 * @param sz    The radius of the atom label.
	 * @param tr    The arbitrary 3D to 2D transformation.
	 * @param font  The font to use to draw the charge sign.
	 * @param isCharge  If <code>true</code>, the argument indicates the charge is drawn.  If
	 *              it is false, an unspecified +ve charge sign is drawn.
	 */
	private static void drawChargeSign(Graphics gc, MolAtom a, double x, double y,
									   double sz, CTransform3D tr, Font font, boolean isCharge) {
		double brad = Math.PI / 4.0;
		double toRad = Math.PI / 180.0;
		double min = -25.0 * toRad;
		double max = 25.0 * toRad;
        double srad = getAngleToNearestBond(a, tr, brad);
        if (srad > min && srad < max) {
        	double tmp;
            if (srad <= 0.0) {
            	tmp = brad + min;
            } else {
            	tmp = brad + max;
            }
            brad = tmp - srad;
        }
        
        double f_offset = 1.1*sz;
        double f_x = x + f_offset*Math.cos(brad);
        double f_y = y - f_offset*Math.sin(brad);
        int i_x = (int)Math.round(f_x);
        int i_y = (int)Math.round(f_y);
        
        Font f = gc.getFont();
        gc.setFont(font);
        if (isCharge) {
			String charge = getChargeString(a.getCharge());
        	gc.drawString(charge, i_x, i_y);
        } else {
        	gc.drawString("+", i_x, i_y);
        }
        gc.setFont(f);
	}
	
	/**
	 * Get an Array containing the angles of the bonds adjacent to
	 * an atom.
	 * The angle of an adjacent bond is determined by the angle of the
	 * neighboring atom with respect to the atom.
	 * If <code>pref_last</code> is set, the last value is the preferred label angle.
	 */
	private static double[] getBondAngles(MolAtom a, int[] adjarr, int len, CTransform3D tr, boolean pref_last) {
		double[] angles = new double[len];
        
		DPoint3 a_loc = a.getLocation();
        tr.transform(a_loc);
        
		for (int ii = 0; ii < len; ii++) {
			double angle;
			if (pref_last && ii == len - 1) {
				angle = getPreferredLabelAngle(a, tr);
			} else {
				MolAtom ao = a.getLigand(adjarr[ii]);
				DPoint3 ao_pos = ao.getLocation();
				tr.transform(ao_pos);
				angle = a_loc.angle2D(ao_pos.x, ao_pos.y);
			}
            angles[ii] = angle;
		}
		return angles;
	}
    
    private static double getPreferredLabelAngle(MolAtom a, CTransform3D tr){
        int prefdir = a.getPreferredLabelDir(tr, a.getImplicitHcount());
        double angle;
        if (prefdir == 0) {
            angle = 0.0;
        } else if (prefdir == 2) {
            angle = Math.PI / 2.0;
        } else if (prefdir == 1) {
            angle = Math.PI;
        } else {
            angle = 3.0 * Math.PI / 2.0;
        }
        return angle;
    }
    
	
	
	
	public static String getChargeString(int charge) {
		boolean pos  = (charge > 0);
		char   sign = pos ?  '+' : charge == -1 ? minusSign : '-';  
		charge = pos ? charge : -charge;
		StringBuffer buf = new StringBuffer();
		if (charge <= 1) {
			buf.append(sign);
		} else {
			buf.append(charge);
			buf.append(sign);
		}
		return buf.toString();
	}
    
    
    /**
	 * Get the offset between angle trad and the bond closest to it.
	 */
	private static double getAngleToNearestBond(MolAtom a, CTransform3D tr, double trad) {
        int bc = a.getBondCount();
        int[] arr = new int[bc];
        for (int ii = 0; ii < bc; ii++) {
            arr[ii] = ii;
        }
        double[] angles = getBondAngles(a, arr, bc, tr, false);
        
        return getMinAngleOffset(angles, trad);
	}
    
    
    /**
     * Returns the min offset angle.
     */
    private static double getMinAngleOffset(double[] arr, double angle) {
        double offs = 2 * Math.PI;
        for (int ii = 0; ii < arr.length; ii++) {
            double off = angle - arr[ii];
            if (off <= -Math.PI) {
                off += 2 * Math.PI;
            } else if (off > Math.PI) {
                off -= 2 * Math.PI;
            }
            if (Math.abs(off) < Math.abs(offs)) {
                offs = off;
            }
        }
        return offs;
    }
    
	private static double[] appendAngle(double[] a1, double ang) {
		double[] o_a1 = a1;
		a1 = new double[o_a1.length + 1];
		System.arraycopy(o_a1, 0, a1, 0, o_a1.length);
		a1[o_a1.length] = ang;
		return a1;
	}
	
	private static int[] appendIndex(int[] a1, int idx) {
		int[] o_a1 = a1;
		a1 = new int[o_a1.length + 1];
		System.arraycopy(o_a1, 0, a1, 0, o_a1.length);
		a1[o_a1.length] = idx;
		return a1;
	}
	
	
	public static boolean isChargeVisible(MolAtom a) {
		if (!(a.getParent() instanceof Molecule)) {
			return true;
		}
		Molecule m = (Molecule) a.getParent();
		Sgroup sg = m.findSmallestSgroupContaining(a);
		if (sg != null) {
			if (sg.getChargeLocation() == 2) {
				return false;
			}
		}
		return true;
	}
}
