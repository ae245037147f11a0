// Part of the map engine stand-in (com.ralvalor.lib.maps): the places its search finds, read once
// from places.tsv on the classpath (stubs/data/places.tsv): one place per line, tab-separated:
// name, category (one of res array search_category_name_ids), lat, lon, address, stars (0 = none).
// Lines starting with '#' are comments.
package com.ralvalor.lib.maps.search;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    public static class Place {
        public final String name;
        public final String category;
        public final double lat;
        public final double lon;
        public final String address;
        public final int stars;

        Place(String[] f) {
            name = f[0];
            category = f[1];
            lat = Double.parseDouble(f[2]);
            lon = Double.parseDouble(f[3]);
            address = f[4];
            stars = Integer.parseInt(f[5]);
        }

        public double distanceTo(double lat, double lon) {
            float[] meters = new float[1];
            Location.distanceBetween(lat, lon, this.lat, this.lon, meters);
            return meters[0];
        }
    }

    private static List<Place> sPlaces;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (sPlaces == null) {
            List<Place> places = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Places.class.getResourceAsStream("/places.tsv"), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        places.add(new Place(line.split("\t")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("places.tsv unreadable", e);
            }
            sPlaces = Collections.unmodifiableList(places);
        }
        return sPlaces;
    }

    /** The place nearest to the point within maxMeters, or null. */
    public static Place nearest(double lat, double lon, double maxMeters) {
        Place best = null;
        double bestMeters = maxMeters;
        for (Place place : all()) {
            double meters = place.distanceTo(lat, lon);
            if (meters <= bestMeters) {
                best = place;
                bestMeters = meters;
            }
        }
        return best;
    }
}
