/*
 * Ad orientations parsed from a label. fromLabel is called on the constants, so a null label
 * matches neither and falls through to UNSPECIFIED.
 */
package unnamed;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    UNSPECIFIED;

    /**
     * The ad's "orientation" label: "portrait", "landscape", anything else is unspecified.
     */
    public static Orientation fromLabel(String label) {
        if ("portrait".equalsIgnoreCase(label)) {
            return PORTRAIT;
        }
        if ("landscape".equalsIgnoreCase(label)) {
            return LANDSCAPE;
        }
        return UNSPECIFIED;
    }
}
