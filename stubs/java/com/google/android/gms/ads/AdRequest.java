// Stand-in for AdMob's AdRequest: the targeting that an ad is loaded with.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
    private final Set<String> keywords;
    private final Location location;

    private AdRequest(Builder builder) {
        this.keywords = new LinkedHashSet<>(builder.keywords);
        this.location = builder.location;
    }

    /**
     * describe has no counterpart in the public AdRequest; it prints keywords and location, or
     * none without location.
     */
    String describe() {
        return "keywords " + keywords + " location "
                + (location == null ? "none" : location.getLatitude() + "," + location.getLongitude());
    }

    public static final class Builder {
        private final Set<String> keywords = new LinkedHashSet<>();
        private Location location;

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
