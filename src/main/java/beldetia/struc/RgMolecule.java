package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A root structure with R-groups, each a list of member molecules.
 */
public class RgMolecule extends Molecule {
    private Molecule root = new Molecule();
    private final List<List<Molecule>> rgroups = new ArrayList<List<Molecule>>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).get(j);
    }

    /**
     * Adds a member to R-group i, making the R-groups up to i when they are not there yet.
     */
    public void addRgroupMember(int i, Molecule member) {
        while (rgroups.size() <= i) {
            rgroups.add(new ArrayList<Molecule>());
        }
        rgroups.get(i).add(member);
    }

    @Override
    List<Molecule> components() {
        List<Molecule> parts = new ArrayList<Molecule>();
        parts.add(root);
        for (List<Molecule> rgroup : rgroups) {
            parts.addAll(rgroup);
        }
        return parts;
    }
}
