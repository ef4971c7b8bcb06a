/*
 * Shows a map centred on the device's position, listens to the GPS and network providers, and then
 * either posts that position to a chat room or returns a chosen point to the calling activity. The
 * CALLER extra picks the mode. Value 2 makes the map tappable and returns the point through
 * setResult. Value 0 resolves an address and posts a chatlet: a reply to a form message when the
 * passed dictionary has a formid, otherwise a filled check-in form. Both listeners write the
 * shared mLocation, mLatLong and mIsLoaded fields, which gate sending, while a 15-second timer in
 * non-editable mode keeps calling checkLocationStatus until a fix arrives.
 */
package com.zalrebex.teamchatsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.entity.ResponseCallback;
import com.zalrebex.teamchatsdk.entity.TeamchatLocation;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.LocationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends PrivateBaseActivity {

    private LocationManager mLocationManager;
    /**
     * One listener per provider, so each can be registered with and removed from LocationManager
     * on its own.
     */
    private LocationListener mGpsLocationListener, mNetworkLocationListener;
    /**
     * Parsed from the "LocationInfoDict" extra. It stays null if the extra is absent or not valid
     * JSON, and then onPostClick fills the check-in form instead of sending a form reply.
     */
    private JSONObject mLocationDict;
    private AlertDialog.Builder mAlertBuilder;
    private TextView mLocationDetailsTextView;
    private GoogleMap mMap;
    private DialogInterface.OnClickListener waitDialogClickListener, mEnabeProviderDialogClickListener;
    /**
     * Latest fix from either provider. In editable mode its coordinates are overwritten with the
     * tapped point.
     */
    private Location mLocation;
    private Gson mGsonObject;
    /**
     * Launch mode from the CALLER extra, defaulting to 0. onPostClick acts only on 0 and 2, so any
     * other value makes sending do nothing.
     */
    private int caller;
    private ChatRoom mChatRoom;

    /**
     * Updates come at most every 3000 ms and only after a move of at least 1 metre.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 3;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private Button mSendLocationBtn;
    private CountDownTimer mTimer;
    /**
     * Counts checkLocationStatus passes made without a fix. The wait dialog appears from the third
     * such pass onward.
     */
    private int counter = 0;
    /**
     * Set while a provider or wait dialog is open, so checkLocationStatus does not open a second
     * one. Either button of either dialog clears it.
     */
    private boolean isDailogShown = false;
    private boolean mIsEditable = false;
    /**
     * Becomes true after a map tap. From then on, new fixes no longer move the marker or overwrite
     * mLatLong.
     */
    private boolean mIsSetMarker = false;
    /**
     * Coordinates returned in editable mode: the latest fix, or the tapped point once there is
     * one.
     */
    private LatLng mLatLong = null;
    /**
     * Becomes true on the first fix and gates the send button and the post menu item. submitJson
     * clears it again.
     */
    private boolean mIsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.echat_screen_location_layout);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.location));
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(Constants.LocationConstants.CALLER)) {
                caller = intent.getIntExtra(Constants.LocationConstants.CALLER, 0);
                // Caller 2 turns on editable mode, which enables map taps and skips the retry
                // timer.
                if (caller == 2) {
                    mIsEditable = true;
                }
            }
            if (intent.hasExtra("intent_room_id")) {
                String roomId = intent.getStringExtra("intent_room_id");
                // mChatRoom is only set when this extra is present, and submitJson posts through
                // it.
                mChatRoom = ChatRoom.chatRoomWithID(this, roomId);
            }
            if (intent.hasExtra("LocationInfoDict")) {
                String locationInfo = intent.getStringExtra("LocationInfoDict");
                try {
                    mLocationDict = new JSONObject(locationInfo);
                } catch (JSONException e) {
                    DebugUtility.printStackTrace(e);
                }
            }
        }
        mGsonObject = new Gson();
        // The listeners must exist before initializeVariables registers them through
        // requestLocationUpdate.
        createAllListeners();
        initializeVariables();
        if (!mIsEditable) {
            // The 15000 ms countdown does nothing on its ticks. On finish it runs
            // checkLocationStatus, which restarts the timer while there is still no fix, so checks
            // repeat every 15 s. Any exception cancels the timer and ends the cycle.
            mTimer = new CountDownTimer(15000L, 1000L) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    try {
                        checkLocationStatus();
                    } catch (Exception e) {
                        mTimer.cancel();
                    }
                }
            };
            mTimer.start();
        }
    }


    /**
     * In editable mode, installs a tap handler. Each tap replaces all markers with one green
     * draggable marker, stores the point in mLatLong, copies it into mLocation if a fix exists,
     * and sets mIsSetMarker so later fixes leave the marker in place.
     */
    private void selectLocation() {
        if (caller == 2) {
            if (mMap != null) {
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        mMap.clear();
                        mMap.addMarker(new MarkerOptions().position(point).snippet("").title(getString(R.string.new_location)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).draggable(true));
                        mLatLong = point;

                        if (mLocation != null) {
                            mLocation.setLatitude(mLatLong.latitude);
                            mLocation.setLongitude(mLatLong.longitude);
                        }
                        mIsSetMarker = true;
                    }
                });
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Stops the timer and removes the provider listeners before the activity is torn down.
        releaseResources();
        super.onDestroy();
    }

    /**
     * The map, location registration, first camera move and dialog builder are set up only when
     * getMap returns a map. Without a map, location updates are first requested in onResume.
     */
    private void initializeVariables() {
        mSendLocationBtn = (Button) findViewById(R.id.btnSendLocation1);
        mSendLocationBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Clicks made before the first fix are ignored.
                if (mIsLoaded) onPostClick();
            }
        });
        mLocationDetailsTextView = (TextView) findViewById(R.id.tvLocationDetails);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            // Shows the my-location dot but hides the built-in button that recentres on it.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            selectLocation();
            requestLocationUpdate();
            initCurrentLocation();
            setUpDialogBox();
        }
    }


    /**
     * Registers both providers with the fixed listeners. Re-registering the same listener replaces
     * its earlier request, so the repeat call from onResume adds no duplicates. Both calls share
     * one try, so an exception from the GPS request is logged and the network request is skipped.
     */
    private void requestLocationUpdate() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mGpsLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mNetworkLocationListener);
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    @Override
    protected void onResume() {
        // Re-registers the listeners that onStop removed and restarts the timer. In editable mode
        // the timer is null.
        requestLocationUpdate();
        if (mTimer != null) {
            mTimer.start();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Location updates stop whenever the activity is no longer visible.
        unRegisterAllListeners();
        super.onStop();
    }

    /**
     * Both listeners behave the same way. Each stores the fix, marks the screen loaded, rebuilds
     * the options menu, updates mLatLong unless a point was tapped, redraws, and rechecks the
     * providers.
     */
    private void createAllListeners() {
        mGpsLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

            @Override
            public void onLocationChanged(Location loc) {
                mLocation = loc;
                mIsLoaded = true;
                // Rebuilding the menu calls onCreateOptionsMenu, which inflates the post item only
                // now that mIsLoaded is true.
                invalidateOptionsMenu();
                // This resets mLatLong to the fix unless a point has been tapped, in which case
                // the tapped point is kept.
                if (!mIsSetMarker) {
                    mLatLong = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                }
                // mLocation must be assigned before these two calls, because both read it.
                triangulateLocation();
                checkLocationStatus();
            }
        };

        mNetworkLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

            @Override
            public void onLocationChanged(Location loc) {
                mLocation = loc;
                mIsLoaded = true;
                invalidateOptionsMenu();
                if (!mIsSetMarker) {
                    mLatLong = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                }
                triangulateLocation();
                checkLocationStatus();
            }
        };
    }


    private void unRegisterAllListeners() {
        mLocationManager.removeUpdates(mGpsLocationListener);
        mLocationManager.removeUpdates(mNetworkLocationListener);
    }

    /**
     * Puts a "You" marker at the fix unless a point was tapped, then animates the camera to zoom
     * 12 over 2000 ms. The camera follows the fix even when a tapped marker exists. It then shows
     * the accuracy and enables the send button. Any exception is logged, and the remaining UI
     * updates are skipped.
     */
    private void triangulateLocation() {
        try {
            LatLng latLang = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            if (!mIsSetMarker) {
                setMarker("You", latLang);
            }
            CameraPosition cameraPosition = CameraPosition.builder().target(latLang).zoom(12).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
            // getAccuracy is a float in metres: 12.5 gives " Accurate up to 12.5 meters ".
            String locDetails = String.format(" Accurate up to %s meters ", mLocation.getAccuracy());
            mLocationDetailsTextView.setText(locDetails);
            mSendLocationBtn.setEnabled(true);
            mSendLocationBtn.setText(getString(R.string.send_location));
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Moves the camera to the newer last-known position. It adds no marker and leaves mLocation
     * unset, so sending stays disabled until a live fix arrives.
     */
    private void initCurrentLocation() {
        Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location initLocation = locationTimeComparator(gpsLocation, networkLocation);
        if (initLocation != null) {
            LatLng latLang = new LatLng(initLocation.getLatitude(), initLocation.getLongitude());
            CameraPosition cameraPosition = CameraPosition.builder().target(latLang).zoom(12).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        }
    }

    private void setMarker(String title, LatLng position) {
        if (mMap != null) {
            // Clears every existing marker, so only one marker is ever shown.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(position).title(title));
        }
    }

    private void onPostClick() {
        switch (caller) {
            // Caller 0 resolves a place name asynchronously and builds the payload when the
            // response arrives.
            case 0:
                showProgress();
                LocationUtil.getLocationAddress(mLocation, new ResponseCallback() {
                    @Override
                    public void onResponse(Object address) {
                        hideProgress();
                        String locname = (String) address;
                        // Joins the full-precision coordinates, for example "12.971598,77.594566",
                        // unlike the truncated lat and lng below.
                        String location = mLocation.getLatitude() + "," + mLocation.getLongitude();
                        String lat = mLocation.getLatitude() + "";
                        // Keeps the first six characters of the decimal text, not counting a minus
                        // sign, or all of a shorter text. For example, 12.971598 becomes "12.971",
                        // -122.4194 becomes "-122.41" and 10.5 stays "10.5".
                        lat = lat.substring(0, Math.min(lat.length(), lat.startsWith("-") ? 7 : 6));
                        String lng = mLocation.getLongitude() + "";
                        lng = lng.substring(0, Math.min(lng.length(), lng.startsWith("-") ? 7 : 6));
                        String provider = mLocation.getProvider() + "";
                        // Rounds the accuracy and prints it as float text: 12.6 becomes "13.0".
                        String accuracy = (float) Math.round(mLocation.getAccuracy()) + "";

                        String username = CurrentUserInfo.currentUserProfileName(LocationActivity.this);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        Date today = new Date();
                        String date = simpleDateFormat.format(today);
                        new TeamchatLocation(lng, lat, location, provider, accuracy, date, username, locname);
                        String checkinForm = LocationUtil.getCheckinForm();
                        // With a dictionary, sends a location response. The place name goes under
                        // both "locname" and "locName".
                        if (mLocationDict != null) {
                            JSONObject messageToPostJson = new JSONObject();
                            try {
                                messageToPostJson.put("location", location);
                                messageToPostJson.put("provider", provider);
                                messageToPostJson.put("locname", locname);
                                messageToPostJson.put("locName", locname);
                                messageToPostJson.put("lat", lat);
                                messageToPostJson.put("accuracy", accuracy);
                                messageToPostJson.put("lng", lng);
                                Message message = null;
                                // Only a dictionary with formid turns this into a "locresp" reply
                                // linked to that form's message. Otherwise message stays null and
                                // submitJson posts a new chatlet.
                                if (mLocationDict.has("formid")) {
                                    String formId = mLocationDict.getString("formid");
                                    messageToPostJson.put("formid", formId);
                                    messageToPostJson.put("type", "locresp");
                                    messageToPostJson.put("action", "Reply");
                                    messageToPostJson.put("maction", "");
                                    message = Message.messageWithFormID(LocationActivity.this, formId);
                                }
                                submitJson(messageToPostJson, message);
                            } catch (JSONException e) {
                                DebugUtility.printStackTrace(e);
                            }
                        } else {
                            // Without a dictionary, parses the check-in form template and builds
                            // one media entry holding the location fields.
                            try {
                                JSONObject checkinFormJO = new JSONObject(checkinForm);
                                JSONArray mediaJsonArray = new JSONArray();
                                JSONObject locJson = new JSONObject();
                                try {
                                    locJson.put("provider", provider);
                                    locJson.put("locName", locname);
                                    locJson.put("lat", lat);
                                    locJson.put("accuracy", accuracy);
                                    locJson.put("mtype", "location");
                                    locJson.put("locname", locname);
                                    locJson.put("date", AppUtility.getCurrentDateWithAM_PM());
                                    locJson.put("lng", lng);
                                    // The longitude appears under both "lng" and "long".
                                    locJson.put("long", lng);
                                    locJson.put("username", CurrentUserInfo.currentUserInfo(LocationActivity.this).getUser().getProfileName());
                                    locJson.put("location", location);
                                    mediaJsonArray.put(locJson);
                                } catch (JSONException e) {
                                    DebugUtility.printStackTrace(e);
                                }
                                JSONObject chekinFormDataJO = new JSONObject();
                                JSONObject contentJson = new JSONObject();
                                contentJson.put("media", mediaJsonArray);
                                chekinFormDataJO.put("content", contentJson);

                                JSONObject contJson = null;
                                if (checkinFormJO.has("content")) {
                                    contJson = checkinFormJO.getJSONObject("content");
                                    // The media array replaces the template's media only when the
                                    // template already has a media key.
                                    if (contJson.has("media")) {
                                        contJson.put("media", mediaJsonArray);
                                    }
                                }
                                checkinFormJO.put("content", contJson);
                                submitJson(checkinFormJO, null);
                            } catch (Exception ex) {
                                // Any failure here, including an invalid template, shows the
                                // exception message in a toast and keeps the activity open.
                                Toast.makeText(context, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();

                            }

                        }
                    }

                    @Override
                    public void onSuccessResponse(Object obj) {
                        // The progress indicator is hidden whichever callback arrives.
                        hideProgress();
                    }

                    @Override
                    public void onFailureResponse(Object obj) {
                        hideProgress();
                    }
                });
                break;
            // Caller 2 hands the coordinates back instead of posting. mLatLong, the tapped point
            // or last fix, is written into mLocation so the extras agree with the "lat,lng"
            // string. That string stays "" when there is no fix.
            case 2:
                String latlng = "";
                if (mLocation != null) {
                    String s = mLocation.getLatitude() + "," + mLocation.getLongitude();
                    latlng = mLatLong.latitude + "," + mLatLong.longitude;
                    mLocation.setLatitude(mLatLong.latitude);
                    mLocation.setLongitude(mLatLong.longitude);
                }
                Intent intent = new Intent();
                intent.putExtra(Constants.INTENT_VALUE_LOCATION_ADDRESS, latlng);
                intent.putExtra(Constants.INTENT_VALUE_LOCATION_COORDINATES, mLocation);
                intent.putExtra(Constants.INTENT_VALUE_LOCATION_PROVIDER, mLocation.getProvider() + "");
                // Returns the custom result code together with the address, the Location and its
                // provider.
                setResult(Constants.RESULT_CODE_EDITABLE_LOCATION, intent);
                finish();
                break;
        }
    }


    /**
     * Picks which provider to request. With no fix and only GPS on, it asks for network; with only
     * network on, it asks for GPS; with both on or both off, it shows no prompt. When a fix exists
     * with GPS off and network on, a toast appears instead.
     */
    private void checkLocationStatus() {
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        String provider = null;
        if (mLocation == null && isGPSEnabled && !isNetworkEnabled) {
            provider = getString(R.string.network);
        }
        if (mLocation == null && !isGPSEnabled && isNetworkEnabled) {
            provider = getString(R.string.gps);
        }
        if (mLocation != null && !isGPSEnabled && isNetworkEnabled) {
            Toast.makeText(context, getString(R.string.enable_location_dialog), Toast.LENGTH_SHORT).show();
        }
        if (provider != null && !isDailogShown) {
            enableProviderDialogBox(provider);
        }
        // Without a fix, retries the last-known position and restarts the timer. For example, with
        // both providers on and no fix, the first pass sets counter to 1 and the third pass sets
        // it to 3, which opens the wait dialog.
        if (mLocation == null) {
            initCurrentLocation();
            if (mTimer != null) {
                mTimer.start();
            }
            counter++;
            if (counter > 2 && mLocation == null && !isDailogShown) {
                waitDialogBox();
            }
        }
    }


    /**
     * Builds both click listeners and the shared builder. It runs only when a map exists, and both
     * dialogs depend on it.
     */
    private void setUpDialogBox() {
        waitDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        isDailogShown = false;
                        dialog.cancel();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        isDailogShown = false;
                        dialog.cancel();
                        // "No" stops the timer and location updates and closes the screen.
                        releaseResources();
                        finish();
                        break;
                }
            }
        };

        mEnabeProviderDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        isDailogShown = false;
                        dialog.cancel();
                        // "Enable" opens the system location settings screen.
                        enableProvider();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        isDailogShown = false;
                        dialog.cancel();
                        break;
                }
            }
        };

        // One builder serves both dialogs. Each show call first resets the title, message and
        // buttons.
        mAlertBuilder = new AlertDialog.Builder(this);

    }

    /**
     * Shows nothing once the activity is finishing. The flag is set before showing, so a pending
     * check cannot open a second dialog.
     */
    private void waitDialogBox() {
        if (!isFinishing()) {
            isDailogShown = true;
            mAlertBuilder.setTitle(getString(R.string.location_not_found)).setMessage(getString(R.string.searching_location_dialog)).
                    setPositiveButton(getString(R.string.wait), waitDialogClickListener).
                    setNegativeButton(getString(R.string.no), waitDialogClickListener).show();
        }
    }

    private void enableProviderDialogBox(String provider) {
        if (!isFinishing()) {
            isDailogShown = true;
            mAlertBuilder.setTitle(getString(R.string.improve_location)).setMessage(getString(R.string.please_enable) + provider + getString(R.string.location_sevice)).
                    setPositiveButton(getString(R.string.enable), mEnabeProviderDialogClickListener).
                    setNegativeButton(getString(R.string.cancel), mEnabeProviderDialogClickListener).show();
        }
    }

    /**
     * Returns the newer fix by timestamp, with network winning ties. If one is null it returns the
     * other, and if both are null it returns null.
     */
    private Location locationTimeComparator(Location gpsLoc, Location netLoc) {
        if (gpsLoc == null && netLoc == null) {
            return null;
        } else if (gpsLoc != null && netLoc != null) {
            if (gpsLoc.getTime() > netLoc.getTime()) {
                return gpsLoc;
            } else {
                return netLoc;
            }
        } else {
            return gpsLoc != null ? gpsLoc : netLoc;
        }
    }

    private void enableProvider() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK opens the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The post item is added only after the first fix, and invalidateOptionsMenu re-runs this
        // method when that happens.
        if (mIsLoaded) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.post_chatlet, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and post report the item as handled. Other items defer to the superclass.
        boolean flag = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            releaseResources();
            finish();
        } else if (id == R.id.action_post) {
            if (mIsLoaded) {
                onPostClick();
            }
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Cancels the timer, removes both listeners and resets counter, so a later wait-dialog count
     * starts from zero.
     */
    private void releaseResources() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        unRegisterAllListeners();
        counter = 0;
    }

    /**
     * Replies to linkedMessage when one is given, otherwise posts a new chatlet, then clears
     * mIsLoaded and closes the activity. A null json shows an alert and keeps it open. Both paths
     * post through mChatRoom, which is set only from the room id extra.
     */
    private void submitJson(JSONObject json, Message linkedMessage) {
        DebugUtility.debugLog("submitJson : " + json);
        if (json != null) {
            if (linkedMessage != null) {
                mChatRoom.replyToChatlet(context, json.toString(), linkedMessage);
            } else {
                mChatRoom.postChatlet(context, json.toString());
            }
            mIsLoaded = false;
            finish();
        } else {
            AppUtility.showAlert(context, mResources.getString(R.string.app_name), getString(R.string.unable_to_load_location));
        }
    }
}
