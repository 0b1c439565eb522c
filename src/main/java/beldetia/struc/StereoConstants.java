package beldetia.struc;

/**
 * Names of the stereo bits of bond flags and of the parity values.
 */
public interface StereoConstants {
    /** Mask of the wedge bits of a bond's flags, read from the bond's first atom. */
    int STEREO1_MASK = 0x30;
    /** Wedge pointing up, towards the viewer. */
    int UP = 0x10;
    /** Wedge pointing down, away from the viewer. */
    int DOWN = 0x20;
    /** Either up or down: a wavy bond. */
    int WAVY = 0x30;

    /** Mask of the cis/trans bits of a double bond's flags. */
    int STEREO2_MASK = 0xc0;
    int CIS = 0x40;
    int TRANS = 0x80;
    /** Cis or trans, unspecified. */
    int CTUNSPEC = 0xc0;

    /** No parity: the atom is no stereo centre, or its configuration is not known. */
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
}
