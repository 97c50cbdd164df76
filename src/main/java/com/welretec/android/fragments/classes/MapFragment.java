/*
 * Shows a map centred on a store position, marks the current position, fetches a route between
 * them from the Directions web service, and marks the store with the route's distance and
 * duration. onViewCreated builds a location client and asks for the map; onMapReady checks
 * location permission and, with it granted, initCamera moves the camera and calls GetDirections.
 * GetDirections starts DownloadTask, whose result goes to ParserTask, which stores the route line
 * in polylineOptions and adds the store marker; the line is drawn only on a marker click. Both
 * positions are static, so set them before the map is ready.
 */
package com.welretec.android.fragments.classes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the map, marker and client callbacks itself; initListeners registers it for the four
 * map events once the map exists.
 */
public class MapFragment extends SupportMapFragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Passed to requestPermissions in onMapReady and matched again in onRequestPermissionsResult;
     * the two uses must stay equal for the granted path to run.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Store position, 0,0 until SetStoreLocation runs. initCamera, GetDirections and ParserTask
     * read it when they run, so a later change does not move markers already placed.
     */
    private static double latitude = 0;
    private static double longitude = 0;
    /**
     * The other end of the route; these preset values stay in use until SetCurrentLocation
     * replaces them.
     */
    private static double newlatitude = 41.891025;
    private static double newlongitude = -87.617653;
    /**
     * After each GetDirections call this holds exactly two points: index 0 the store, index 1 the
     * current position.
     */
    private final ArrayList<LatLng> markerPoints = new ArrayList<>();
    /**
     * initCamera passes the first entry to setMapType.
     */
    private final int[] MAP_TYPES = {1, 3, 0};

    private GoogleApiClient mGoogleApiClient;
    private GoogleMap googleMap;
    private String distance;
    private String duration;
    /**
     * Starts empty and is replaced by ParserTask with the parsed route; onMarkerClick draws
     * whatever it holds at click time.
     */
    private PolylineOptions polylineOptions = new PolylineOptions();

    public static void SetStoreLocation(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    public static void SetCurrentLocation(double lat, double lon) {
        newlatitude = lat;
        newlongitude = lon;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The client is built here but connected only in onStart, so it is not yet connected when
        // these lines run.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // onMapReady fires later; until then googleMap stays null, which the checks in
        // initListeners and initCamera guard against.
        getMapAsync(this);
    }

    private void initListeners() {
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setOnMapClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connection completes asynchronously, which is why onMapReady checks isConnected before
        // asking for the last location.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only a client that is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Toast.makeText(getActivity(), String.valueOf(requestCode), Toast.LENGTH_LONG).show();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // The result arrays can be empty when the request is interrupted, so the length
                // check comes before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Runs the same camera and route setup that onMapReady runs when
                        // permission already exists.
                        initCamera(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                    }
                }
                break;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, which suppresses the map's default of centring on the
        // marker and opening its info window, so the window is opened here. Each click adds a
        // polyline from the current polylineOptions; before ParserTask finishes, those options
        // hold no points.
        marker.showInfoWindow();
        googleMap.addPolyline(polylineOptions);
        return true;
    }

    private void initCamera(Location location) {
        // The camera targets the store coordinates at zoom 16 with no tilt and a north-up bearing.
        CameraPosition position = CameraPosition.builder()
                .target(new LatLng(latitude, longitude))
                .zoom(16f)
                .tilt(0)
                .bearing(0)
                .build();

        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), null);
            googleMap.setMapType(MAP_TYPES[0]);
            googleMap.setTrafficEnabled(true);
            // setMyLocationEnabled needs a location permission and throws SecurityException
            // without one, so it and the route request sit behind this check; without permission
            // the camera still moves but no route is fetched.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                GetDirections();
            }
        }
    }

    /**
     * Reverse-geocodes a point to the first address line of at most one result.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        new FragmentActivity();
        Geocoder geoCoder;
        if (getActivity() != null) {
            geoCoder = new Geocoder(getActivity());
        } else {
            // getActivity returns null once the fragment is detached, which can happen before
            // ParserTask's result arrives.
            return "";
        }

        String address = "";
        try {
            address = geoCoder
                    .getFromLocation(

                            latLng.latitude,
                            latLng.longitude,
                            // Get just a single address.
                            1).get(0).getAddressLine(0);

        } catch (IOException | IndexOutOfBoundsException ignored) {
            // no address for the point: the title stays empty
        }
        return address;
    }


    private void GetDirections() {

        // Already two locations
        if (markerPoints.size() > 1) {
            // Clearing only when two or more points exist keeps the list at two: a second call
            // sees size 2, clears, then adds two again.
            markerPoints.clear();
        }

        // Adding new items to the ArrayList
        markerPoints.add(new LatLng(latitude, longitude));
        markerPoints.add(new LatLng(newlatitude, newlongitude));

        // Creating the marker for the current location
        MarkerOptions options1 = new MarkerOptions();
        options1.position(new LatLng(newlatitude, newlongitude));
        options1.title("You");
        options1.snippet("Start Here");
        googleMap.addMarker(options1);
        // Checks, whether start and end locations are captured
        if (markerPoints.size() >= 2) {
            // The store point is sent as the origin and the current position as the destination.
            LatLng origin1 = markerPoints.get(0);
            LatLng dest = markerPoints.get(1);
            // Getting URL to the Google Directions API
            String url = getDirectionsUrl(origin1, dest);
            DownloadTask downloadTask = new DownloadTask();
            // Start downloading json data from Google Directions API
            downloadTask.execute(url);
        }
    }

    /**
     * Joins the two points into a query using Double's default text form. Example: origin (1.5,
     * 2.25) and dest (3.0, -4.0) give origin=1.5,2.25&destination=3.0,-4.0&sensor=false after the
     * json path.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        return url;
    }

    // Fetches data from url passed
    private String downloadUrl(String strUrl) throws IOException {
        // Stays empty when the request fails, which ParserTask then cannot parse.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();

            String line;
            // Lines are joined with no separator; JSON treats line breaks only as whitespace
            // between tokens, so the parsed result is the same.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();
            br.close();

        } catch (Exception e) {
            // Any failure inside the try is logged without its cause, and data keeps its empty
            // value.
            Log.d("WELRETEC", "Exception while downloading url");
        } finally {
            iStream.close();
            assert urlConnection != null;
            urlConnection.disconnect();
        }
        return data;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else so initListeners and initCamera see a non-null map.
        this.googleMap = googleMap;
        initListeners();
        // Only fine location is requested, but either fine or coarse already being granted is
        // enough to skip the request.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        } else {
            // The client connects asynchronously from onStart and may not be connected yet;
            // getLastLocation throws on an unconnected client, so null is passed instead.
            initCamera(mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null);
        }
    }

    /**
     * A class to download the directions JSON
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            try {
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A new task is needed because an AsyncTask instance runs only once; starting it from
            // onPostExecute keeps the execute call on the main thread.
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);

        }


        /**
         * A class to parse the directions in JSON format
         */
        private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

            // Parsing the data in non-ui thread
            @Override
            protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

                JSONObject jObject;
                // Stays null if parsing throws, for example on the empty string a failed download
                // returns, and onPostExecute then stops early.
                List<List<HashMap<String, String>>> routes = null;

                try {
                    jObject = new JSONObject(jsonData[0]);
                    DirectionsJSONParser parser = new DirectionsJSONParser();

                    // Starts parsing data
                    routes = parser.parse(jObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return routes;
            }


            // Executes in UI thread, after the parsing process
            @Override
            protected void onPostExecute(List<List<HashMap<String, String>>> result) {
                // Parsing failed, nothing to show
                if (result == null) {
                    return;
                }
                ArrayList<LatLng> points = null;
                PolylineOptions lineOptions = null;
                MarkerOptions markerOptions = new MarkerOptions();

                // Traversing through all the routes
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<LatLng>();
                    // points and lineOptions are rebuilt on every pass, so with several routes
                    // only the last route's line survives the loop, and distance and duration also
                    // end up from the last route.
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        if (j == 0) { // Get distance from the list
                            distance = point.get("distance");
                            continue;
                        } else if (j == 1) { // Get duration from the list
                            duration = point.get("duration");
                            continue;
                        }

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(15f);
                    lineOptions.color(Color.GREEN);

                }
                // lineOptions is null only when result is empty; then the previous polylineOptions
                // is kept.
                if (lineOptions != null) {
                    // The line is not added to the map here; onMarkerClick draws it.
                    polylineOptions = lineOptions;
                }

                // Marker for the store location with distance and duration
                MarkerOptions markerOptions2 = new MarkerOptions().position(new LatLng(latitude, longitude));
                // Falls back to an empty title when the fragment is detached or no address is
                // found.
                markerOptions2.title(getAddressFromLatLng(new LatLng(latitude, longitude)));
                markerOptions2.icon(BitmapDescriptorFactory.defaultMarker());
                // String concatenation turns an unset field into the text null; before any route
                // has been read, both fields are null.
                markerOptions2.snippet("Distance : " + distance + ", Duration : " + duration);
                if (googleMap != null) {
                    googleMap.addMarker(markerOptions2);
                }
            }
        }
    }

}
