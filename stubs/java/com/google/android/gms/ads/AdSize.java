// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves: only the members
// that the project calls. A banner's size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    /**
     * Any numbers are accepted here, unlike AdMob, which rejects invalid negative sizes.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
