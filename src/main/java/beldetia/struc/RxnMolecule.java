/*
 * Holds a reaction as three ordered lists of Molecule objects: reactants, products and agents. The
 * add methods append to these lists and the get methods read them by index. components() joins the
 * three lists into one, with reactants first, then products, then agents. A molecule added twice
 * is listed twice.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: reactants, products and agents, each a Molecule that holds its own atoms.
 */
public class RxnMolecule extends Molecule {
    private final List<Molecule> reactants = new ArrayList<Molecule>();
    private final List<Molecule> products = new ArrayList<Molecule>();
    private final List<Molecule> agents = new ArrayList<Molecule>();

    public int getReactantCount() {
        return reactants.size();
    }

    public Molecule getReactant(int i) {
        return reactants.get(i);
    }

    public void addReactant(Molecule m) {
        reactants.add(m);
    }

    public int getProductCount() {
        return products.size();
    }

    public Molecule getProduct(int i) {
        return products.get(i);
    }

    public void addProduct(Molecule m) {
        products.add(m);
    }

    public int getAgentCount() {
        return agents.size();
    }

    public Molecule getAgent(int i) {
        return agents.get(i);
    }

    public void addAgent(Molecule m) {
        agents.add(m);
    }

    @Override
    List<Molecule> components() {
        // Each call builds a new list, so adding to or removing from the result leaves the
        // reaction's own lists unchanged.
        List<Molecule> parts = new ArrayList<Molecule>(reactants);
        parts.addAll(products);
        parts.addAll(agents);
        return parts;
    }
}
