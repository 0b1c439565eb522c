package beldetia.struc.sgroup;

/**
 * Marks an Sgroup that can be shown expanded.
 */
public interface Expandable {
}
