import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.calculations.LonePairCounter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

/**
 * Builds ethoxide (ethanol with a charged oxygen) in 2D by hand, prints what the library
 * computes from it and draws the lone pairs of the oxygen into a PNG file.
 * Run: java -cp target/classes example/Example.java [file.png]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.334, 0.77, 0);
        MolAtom o = new MolAtom(8, 2.667, 0, 0);
        // The charge is set before the bonds are added because the valenceCheck each bond triggers
        // reads it.
        o.setCharge(-1);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2));
        mol.add(new MolBond(c2, o));
        mol.setDim(2);

        System.out.println("implicit H of C, C, O: " + c1.getImplicitHcount() + ", "
                + c2.getImplicitHcount() + ", " + o.getImplicitHcount());
        int[] lonePairs = new LonePairCounter().getLonePairCount(mol);
        System.out.println("lone pairs per atom: " + Arrays.toString(lonePairs));
        System.out.println("ionic type of O-: " + LonePairCounter.getIonicType(mol, o)
                + " (IDE = " + LonePairCounter.IDE + ")");

        Hydrogenize.convertImplicitHToExplicit(mol);
        System.out.println("after adding hydrogens: " + mol.getAtomCount() + " atoms, "
                + mol.getBondCount() + " bonds");
        // Reads every atom past the first three heavy atoms as an added hydrogen; getLigand(0) is
        // its only bond partner.
        for (int i = 3; i < mol.getAtomCount(); i++) {
            MolAtom h = mol.getAtom(i);
            System.out.printf("  H%d at (%.3f, %.3f) on atom %d%n", i, h.getX(), h.getY(),
                    mol.indexOf(h.getLigand(0)));
        }
        Hydrogenize.convertExplicitHToImplicit(mol);
        System.out.println("after removing them: " + mol.getAtomCount() + " atoms, implicit H "
                + c1.getImplicitHcount() + ", " + c2.getImplicitHcount() + ", " + o.getImplicitHcount());

        // load returns null when no class of that name exists in beldetia.marvin.modules.
        CallbackIface module = (CallbackIface) MarvinModule.load("Hydrogenize", null);
        module.callback("add", new Object[]{mol});
        System.out.println("\"Hydrogenize\" module, add: " + mol.getAtomCount() + " atoms");
        module.callback("rm", new Object[]{mol, 1});
        System.out.println("\"Hydrogenize\" module, rm: " + mol.getAtomCount() + " atoms");

        String file = args.length > 0 ? args[0] : "lonepairs.png";
        draw(mol, o, lonePairs[mol.indexOf(o)], new File(file));
        System.out.println("lone pairs of O drawn into " + file);
    }

    /** Draws the bonds, the oxygen's label and its lone pairs and charge. */
    private static void draw(Molecule mol, MolAtom o, int lonePairs, File file) throws Exception {
        BufferedImage image = new BufferedImage(400, 260, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 260);
        g.setColor(Color.BLACK);
        CTransform3D tr = new CTransform3D();
        // Scales by 90, flips y and shifts by (50, 160): c2 at (1.334, 0.77) lands at about
        // (170.1, 90.7) and o at (2.667, 0) at about (290.0, 160), inside the 400x260 image.
        tr.setScaleAndShift(90, -90, 90, 50, 160, 0);
        for (int i = 0; i < mol.getBondCount(); i++) {
            // getLocation returns new points, so transforming them in place leaves the atoms where
            // they are.
            DPoint3 p = mol.getBond(i).getAtom1().getLocation();
            DPoint3 q = mol.getBond(i).getAtom2().getLocation();
            tr.transform(p);
            tr.transform(q);
            // Pulls the end at the oxygen back by a fifth of the line so it stops short of the
            // label: (290.0, 160) becomes about (266.0, 146.1).
            if (mol.getBond(i).getAtom2() == o) {
                q.x -= (q.x - p.x) * 0.2;
                q.y -= (q.y - p.y) * 0.2;
            }
            g.drawLine((int) p.x, (int) p.y, (int) q.x, (int) q.y);
        }
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 22);
        DPoint3 op = o.getLocation();
        tr.transform(op);
        g.setFont(font);
        // Shifts the text by 8 pixels so the glyph sits roughly centred on the atom's point.
        g.drawString("O", (int) op.x - 8, (int) op.y + 8);
        MarvinModule painter = (MarvinModule) MarvinModule.load("LonePairPainter", null);
        // The painter gets the same Graphics, transform and font as the label, and the lone-pair
        // count read before the hydrogens were added.
        painter.modfunc(new Object[]{g, tr, tr, o, 22.0, lonePairs, false, font});
        ImageIO.write(image, "png", file);
    }
}
