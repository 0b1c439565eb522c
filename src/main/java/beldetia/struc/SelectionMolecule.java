package beldetia.struc;

/**
 * A view of atoms and bonds that belong to other molecules. Adding and removing change the
 * view only: the atoms keep their parent molecule and their bond lists.
 * The union of a reaction's or an R-group molecule's components is one.
 */
public class SelectionMolecule extends MoleculeGraph {
}
