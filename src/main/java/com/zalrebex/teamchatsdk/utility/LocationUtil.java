package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.zalrebex.teamchatsdk.entity.ResponseCallback;

import java.util.List;

/**
 * Address lookup for a location and the check-in chatlet it is posted with.
 */
public class LocationUtil {

    /**
     * The check-in chatlet: the shared-media template with one location entry, which
     * LocationActivity fills in.
     */
    private static final String CHECKIN_FORM = "{\"type\":\"primary\",\"content\":{\"media\":[{\"mtype\":\"location\","
            + "\"location\":\"\",\"lat\":\"\",\"lng\":\"\",\"long\":\"\",\"locName\":\"\",\"locname\":\"\",\"provider\":\"\","
            + "\"accuracy\":\"\",\"date\":\"\",\"username\":\"\"}]},\"xslt\":\"rmform-2.7.3\",\"summdesc\":{\"fields\":[]},"
            + "\"detailsLinkVisibility\":\"none\",\"detdesc\":{\"showcount\":\"false\",\"fields\":[]},\"actions\":{\"actitem\":[]},"
            + "\"comments\":{\"addcomment\":\"true\"},\"minCrv\":\"4\",\"displayname\":\"Check-in\"}";

    private static Context sAppContext;

    /**
     * Keeps the application context the geocoder needs; FontUtils.init hands it over at start.
     */
    static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    /**
     * Looks up the address of the location off the main thread and answers onResponse(String)
     * on the main thread. When the geocoder finds nothing (none on the device, no network, no
     * match) the answer is the coordinates as "lat,lng", so the location can still be posted.
     */
    public static void getLocationAddress(final Location location, final ResponseCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String address = null;
                try {
                    if (sAppContext != null && Geocoder.isPresent()) {
                        List<Address> addresses = new Geocoder(sAppContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            address = joinAddressLines(addresses.get(0));
                        }
                    }
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
                return address != null ? address : location.getLatitude() + "," + location.getLongitude();
            }

            @Override
            protected void onPostExecute(String address) {
                callback.onResponse(address);
            }
        }.execute();
    }

    private static String joinAddressLines(Address address) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null && line.length() > 0) {
                lines.append(lines.length() > 0 ? ", " : "").append(line);
            }
        }
        if (lines.length() == 0 && address.getLocality() != null) {
            lines.append(address.getLocality());
        }
        return lines.length() > 0 ? lines.toString() : null;
    }

    /**
     * @return the check-in chatlet template (JSON text)
     */
    public static String getCheckinForm() {
        return CHECKIN_FORM;
    }
}
