/*
 * Shows a compass heading in a floating window. getView inflates the layout and computes a
 * one-time declination from the passive provider's last location. It then registers this object
 * for accelerometer and magnetic field events. onSensorChanged keeps the latest reading of each
 * sensor, and once both exist it turns them into an azimuth, the heading text and a needle
 * rotation. destroy unregisters the listener, which the sensor manager otherwise keeps holding.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

/**
 * Floating compass: the heading from the accelerometer and the magnetic field sensor, corrected
 * to true north when a last known location gives the declination. Low sensor accuracy is shown.
 */
public class CompassApp extends AppWindowBase implements SensorEventListener {

    private static final String[] DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    private SensorManager sensorManager = null;
    private float[] gravity = null;
    private float[] geomagnetic = null;
    /**
     * Degrees added to the magnetic azimuth. It stays 0, giving magnetic north, when there is no
     * location or the lookup throws. It is computed once per getView, with the current time.
     */
    private float declination = 0;
    /**
     * Last formatted heading, returned as the description; null until the first complete reading.
     */
    private String heading = null;

    private TextView needleView = null;
    private TextView headingView = null;
    private TextView accuracyView = null;

    @Override
    public void destroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        return heading;
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_41_compass, null);
        needleView = (TextView) view.findViewById(R.id.app41_needle);
        headingView = (TextView) view.findViewById(R.id.app41_heading);
        accuracyView = (TextView) view.findViewById(R.id.app41_accuracy);

        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                // GeomagneticField gives a declination east of magnetic north as positive, so
                // adding it to the magnetic azimuth yields a true heading.
                declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
            }
        } catch (Exception e) {
            // No location (or no permission): magnetic north is shown.
        }

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without either sensor no listener is registered, so the heading never appears and the
        // accuracy text shows the missing-sensor message instead.
        if (accelerometer == null || magnetic == null) {
            accuracyView.setText(R.string.app_compass_no_sensor);
            accuracyView.setVisibility(View.VISIBLE);
        } else {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
        }
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 200, false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the event's array may be reused for later events.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
            // Each magnetic reading also refreshes the accuracy notice, not only calls from the
            // sensor manager.
            onAccuracyChanged(event.sensor, event.accuracy);
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when it cannot build a matrix, for example in free fall;
        // the previous heading then stays.
        if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians, -pi..pi; after conversion and the declination
        // it is rounded and shifted into 0..359. Example: -90 degrees with a declination of 3
        // gives -87, then (-87 + 360) % 360 = 273, "W".
        int degrees = ((int) Math.round(Math.toDegrees(orientation[0]) + declination) + 360) % 360;
        heading = degrees + "\u00b0 " + direction(degrees);
        headingView.setText(heading);
        // The needle turns against the heading so that it keeps pointing north on screen.
        needleView.setRotation(-degrees);
        ActiveWindowsApp.refresh(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Readings below medium accuracy (unreliable or low) show the notice, and medium or
            // high hide it; accelerometer accuracy is ignored.
            accuracyView.setVisibility(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? View.VISIBLE : View.GONE);
        }
    }

    /** The nearest of eight directions, e.g. 100 gives "E" and 340 gives "N". */
    static String direction(int degrees) {
        // Adding 22 puts each sector boundary between two directions: 22 gives 44/45 = 0, "N",
        // while 23 gives 45/45 = 1, "NE". 338 gives 360/45 = 8, which % 8 wraps back to "N".
        // Expects 0..359.
        return DIRECTIONS[((degrees + 22) / 45) % 8];
    }
}
