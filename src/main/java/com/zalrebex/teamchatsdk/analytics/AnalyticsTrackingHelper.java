/*
 * Gathers device and app details (version, OS, model, RAM, free storage, maker, plus city and
 * country or the Wi-Fi IP) into one shared JSON object and hands it to the SDK's event listener as
 * a "Client Information" event. sendUserData reads the package version into versionCode first,
 * because shouldSendUserData compares that field with the version stored after the last send. The
 * location step finishes asynchronously: a LocationListener callback, or the fallback used when no
 * provider is on, adds location fields and then calls sendUserDataEvent. That method fires the
 * event and records the version, so the same build does not report again. TrackEvent is also the
 * general forwarding point for other events.
 */
package com.zalrebex.teamchatsdk.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics Helper Methods
 *
 */
public class AnalyticsTrackingHelper {
    /**
     * Version code of the running package. sendUserData sets it before the send check, and
     * sendUserDataEvent saves it; it stays 0 if the package lookup failed.
     */
    private static int versionCode;
    /**
     * A single static object shared by every call. Keys put here persist, so a later send still
     * carries keys such as City or IPAddress written earlier.
     */
    private static JSONObject mUserDataProperties = new JSONObject();

    public static void TrackEvent(Context context, String eventName, JSONObject eventProperties,
                                  boolean isSuperProperty) {
        // With no listener registered, the event is dropped without notice.
        if (Teamchat.mTeamchatEventListener != null)
            Teamchat.mTeamchatEventListener
                    .onNewEvent(eventName, eventProperties, isSuperProperty);
    }

    /**
     * Returns the strings "Yes" or "No" rather than a boolean, decided by whether the stored
     * profile image URL passes isValidTinyURL.
     */
    public static String isProfilePicPresent(Context context) {
        String profileURL = CurrentUserInfo.currentUserProfileImageUrl(context);
        if (UploadProfileImageUtility.isValidTinyURL(profileURL)) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public static void sendUserData(final Context context) {

        // collect the data
        String version = "";
        // Reset here so a failed package lookup leaves 0 rather than a value from an earlier call.
        versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
            Log.d("Tracking", "version : " + version);
            Log.d("Tracking", "versioponCode : " + versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nothing below runs, including the location request, when shouldSendUserData says this
        // build was already reported.
        if (shouldSendUserData(context)) {
            Log.d("Tracking", "sending..");
            try {
                mUserDataProperties.put("App Vesrion", version);
                mUserDataProperties.put("App build number", versionCode);
                mUserDataProperties.put("OS", Build.VERSION.RELEASE);
                mUserDataProperties.put("device model", Build.MODEL);
                mUserDataProperties.put("Memory-RAM", getTotalRAM());
                mUserDataProperties.put("Disk space available", getFreeSpace());
                mUserDataProperties.put("Manufacturer", Build.MANUFACTURER);

                // The location lookup is asynchronous, so the event is sent from addLocation's
                // callbacks or fallback, not here. Its listener may wait long for a fix, so it
                // holds the application rather than the calling screen.
                addLocation(context.getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads only the first line of /proc/meminfo and keeps the last run of digits on it, taken as
     * kilobytes. For example, "MemTotal: 3882376 kB" gives 3882376 KB; gb is then 3.70..., which
     * is shown as "3.7 GB".
     */
    private static String getTotalRAM() {
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        String lastValue = "";
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Each match overwrites value, so the last number on the line wins.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            double totRam = Double.parseDouble(value);
            double mb = totRam / 1024.0;
            double gb = totRam / 1048576.0;
            double tb = totRam / 1073741824.0;
            // Units are tried largest first, and the first quotient above 1 picks the unit. The
            // "#.##" pattern keeps at most two decimals and drops trailing zeros.
            if (tb > 1) {
                lastValue = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                lastValue = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                lastValue = twoDecimalForm.format(mb).concat(" MB");
            } else {
                lastValue = twoDecimalForm.format(totRam).concat(" KB");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("Tracking", " ram:lastValue : ");
        return lastValue;
    }

    private static String getFreeSpace() {
        String s = "";
        try {
            DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            long bytesAvailable;
            // Before API 18 only the int getters exist. Casting to long before the multiply keeps
            // large volumes from overflowing int.
            if (Build.VERSION.SDK_INT < 18) {
                bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            } else {
                bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
            // Integer division turns the count into whole kilobytes, so the thresholds below match
            // getTotalRAM's. For example, 3,221,225,472 bytes becomes 3,145,728 KB, so gb is 3 and
            // the result is "3 GB".
            bytesAvailable /= 1024;
            double mb = bytesAvailable / 1024.0;
            double gb = bytesAvailable / 1048576.0;
            double tb = bytesAvailable / 1073741824.0;

            if (tb > 1) {
                s = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                s = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                s = twoDecimalForm.format(mb).concat(" MB");
            } else {
                s = twoDecimalForm.format(bytesAvailable).concat(" KB");
            }
        } catch (Exception e) {
        }
        // Any failure above leaves the empty string.
        return s;
    }

    /**
     * Registers one listener on each enabled provider (GPS and network) with zero interval and
     * zero distance. Each callback that finishes removes the listener from all providers and sends
     * the event. When neither provider is on, the IP address is added and the event is sent at
     * once.
     */
    private static void addLocation(final Context context) {
        Log.d("Tracking", " ram:adding location");

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listner = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Removing updates first stops later fixes from the other provider from reaching
                // this callback again.
                locationManager.removeUpdates(this);
                if (location != null) {

                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    try {
                        // Asks for at most one address. An empty result throws at get(0) and lands
                        // in the catch, so the event still goes out, just without City and
                        // Country.
                        Address address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1)
                                .get(0);
                        mUserDataProperties.put("City", address.getSubAdminArea());
                        mUserDataProperties.put("Country", address.getCountryName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendUserDataEvent(context);
                        return;
                    }
                } else {
                    // A null fix falls back to the Wi-Fi IP address instead of a place name.
                    try {
                        mUserDataProperties.put("IPAddress", getIPaddress(context));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendUserDataEvent(context);
                        return;
                    }
                }
                sendUserDataEvent(context);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("Tracking", "onStatusChanged : " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("Tracking", "onProviderEnabled : ");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d("Tracking", "onProviderDisabled : ");
                // A disabled provider ends the wait: updates stop, and the finally block sends the
                // event even if adding the IP address fails.
                locationManager.removeUpdates(this);
                try {
                    mUserDataProperties.put("IPAddress", getIPaddress(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    sendUserDataEvent(context);
                }
            }
        };
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps_enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listner);
        }
        if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listner);
        }
        // With no provider enabled, no callback will ever come, so the event has to be sent here.
        if (!gps_enabled && !network_enabled) {
            try {
                mUserDataProperties.put("IPAddress", getIPaddress(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUserDataEvent(context);
            Log.d("Tracking", " no location");
        }
    }

    /**
     * Formats the Wi-Fi connection's int address as dotted text. Any error, such as a missing
     * Wi-Fi service, yields the empty string.
     */
    private static String getIPaddress(Context context) {
        Log.d("Tracking", " getting ip adres");
        String s = "";
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            s = Formatter.formatIpAddress(ip);

        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Fires the event with the shared properties as a regular (not super) property. It then stores
     * versionCode, so shouldSendUserData returns false until the version code changes.
     */
    private static void sendUserDataEvent(Context context) {
        Log.d("Tracking", mUserDataProperties.toString());
        TrackEvent(context, "Client Information", mUserDataProperties, false);
        AppConstants.saveAppConstant(context, "version_code_for_analytics", versionCode);
    }

    /**
     * Returns true only when the stored version differs from versionCode and the long stored under
     * "Client Information" is 0. Either condition alone suppresses the send.
     */
    private static boolean shouldSendUserData(Context context) {
        boolean shouldSend = true;

        int lastversion = AppConstants.getAppConstantInt(context, "version_code_for_analytics");
        long lastPostedDateMils = AppConstants.getAppConstantLong(context, "Client Information");

        if (lastversion == versionCode) {
            // same version
            shouldSend = false;

        } else if (lastPostedDateMils != 0) {
            shouldSend = false;
        }
        return shouldSend;

    }
}
