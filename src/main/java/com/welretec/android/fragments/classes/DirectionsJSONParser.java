/*
 * Walks routes, then legs, then steps of a JSON object and flattens each route into one list of
 * single-entry string maps. Any missing key or wrong type makes an org.json getter throw
 * JSONException, which aborts the whole parse with no partial result. decodePoly turns each step's
 * points string into absolute coordinates, and the points of all legs and steps are appended in
 * order to the same route list.
 */
package com.welretec.android.fragments.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a directions answer into one list per route: first {"distance"}, then {"duration"} of the
 * first leg, then a {"lat","lng"} entry for every point of the decoded step polylines.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        // An empty "routes" array gives an empty result list.
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONObject leg = jLegs.getJSONObject(j);
                // Only the first leg adds summary entries, so a multi-leg route still has exactly
                // two, describing that leg alone.
                if (j == 0) {
                    HashMap<String, String> distance = new HashMap<>();
                    distance.put("distance", leg.getJSONObject("distance").getString("text"));
                    path.add(distance);
                    HashMap<String, String> duration = new HashMap<>();
                    duration.put("duration", leg.getJSONObject("duration").getString("text"));
                    path.add(duration);
                }
                JSONArray jSteps = leg.getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] p : decodePoly(polyline)) {
                        HashMap<String, String> point = new HashMap<>();
                        point.put("lat", Double.toString(p[0]));
                        point.put("lng", Double.toString(p[1]));
                        path.add(point);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /** The encoded polyline format: zig-zag varints of 5-bit chunks, 1e-5 degrees. */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        // lat and lng are running totals: each decoded pair is a delta from the previous point of
        // the same string.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] d = new int[2];
            for (int c = 0; c < 2; c++) {
                int b, shift = 0, result = 0;
                do {
                    // Each char minus 63 gives a 6-bit chunk: the low 5 bits are data and 0x20
                    // means more chunks follow. E.g. 'A' gives 2 and stops; a string that ends
                    // mid-value makes charAt throw.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit carries the sign: result 2 gives 1, result 1 gives ~0 = -1, result 3
                // gives ~1 = -2.
                d[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += d[0];
            lng += d[1];
            // Totals are in 1e-5 degree units, so 3850000 becomes 38.5.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
