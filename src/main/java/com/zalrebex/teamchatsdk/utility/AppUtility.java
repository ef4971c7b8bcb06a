/*
 * Static helpers for a chat client's activities. They cover the soft keyboard, toasts and dialogs,
 * connectivity checks and session expiry, relative date labels, small file stores in app-private
 * storage, dotted key-path lookups into JSON, upload metadata for a content URI, and parsing of
 * phone-based login addresses. Most helpers catch their own exceptions and return a fallback
 * (null, -1, 0, an empty string or list), so callers must check results rather than rely on
 * exceptions. The date-label methods compare a formatted message date against today's and
 * yesterday's formatted dates, so each pair of private helpers must use the same pattern as its
 * caller. The only shared state is a cached screen height.
 */
package com.zalrebex.teamchatsdk.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.ImageViewerActivity;
import com.zalrebex.teamchatsdk.LogoutActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.entity.ImageSize;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.network.aws.Common;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for App
 *
 */
public class AppUtility {
    /**
     * Cache for screenHeight(Context); 0 means not yet measured, so the first call fills it and
     * later calls reuse it.
     */
    private static int screenHeight = 0;

    /**
     * @param context : Context of Activity
     * @param fileName : File name
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        // Stays null when opening or reading the asset throws; the catch returns null explicitly
        // as well.
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8 into one string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;

    }

    /**
     *
     * <p>Hide soft keyboard from the context</p>
     *
     * @param context : Context of Activity
     */
    public static void hideSoftKeyboard(BaseActivity context) {
        // With no focused view there is no window token to pass, so the method does nothing.
        if (context.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * <p> Shows soft keyboard for given edit text field</p>
     *
     * @param context : the context of a {@link Activity}
     * @param editTextView : EditText which needs keyboard
     */
    public static void showSoftKeyboard(BaseActivity context, View editTextView) {
        // Focus is requested before showSoftInput because the input method only attaches to a view
        // that has focus.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        editTextView.requestFocus();
        imm.showSoftInput(editTextView, 0);
    }

    /**
     *
     * <p>Get the version name given on PlayStore</p>
     */
    public static String getVersionName(Context context) {
        // Returns null if the package lookup fails; the exception is only printed.
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    /**
     * <p>Validate E-mail address</p>
     *
     * @param target : The email address to validate
     */
    public static boolean isValidEmail(String target) {
        // Null and empty input return false before the platform email pattern is tried; otherwise
        // the whole string must match.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * <p>Display Toast Message</p>
     *
     * @param context : Context of Activity
     * @param message : Message to display
     */
    public static void showToastMessage(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Posting through runOnUiThread lets background threads call this; the context
                // must be an Activity or the cast throws.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * <p>Display Alert with Title and Message</p>
     *
     * @param context : Context of Activity
     * @param title   : Title of Alert Dialog
     * @param message : Message to display
     */
    public static void showAlert(Context context, String title, String message) {
        try {
            // The dialog is skipped while the activity is finishing; any exception, including a
            // failed cast of a non-Activity context, is caught and logged.
            if (!((Activity) context).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title).setMessage(message).setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button only closes the dialog; it cannot be dismissed by back or
                        // outside touch because of setCancelable(false).
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * <p>Display Alert with Title and Message</p>
     *
     * @param context : Context of Activity
     * @param title   : Title of Alert Dialog
     * @param message : Message to display
     */
    public static void showAlert(Context context, String title, String message, final onDialogClick listener) {
        // Unlike the three-argument overload, nothing here is caught, so a non-Activity context
        // throws ClassCastException.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message).setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only onPositiveClick is invoked from this dialog, since it has a single OK
                    // button; a null listener is allowed.
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Callback for showAlert with a listener, which calls only onPositiveClick, and for
     * showDialog, which calls onPositiveClick for OK and onNegativeClick for cancel.
     */
    public interface onDialogClick {
        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * <p>Check for internet connectivity</p>
     *
     * @param context : context of Activity
     * @return Returns true if got connected otherwise returns false
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        // Connected is reported only when a ConnectivityManager exists, there is an active
        // network, and that network reports it is connected; otherwise false.
        ConnectivityManager ConnectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ConnectMgr != null) {
            NetworkInfo NetInfo = ConnectMgr.getActiveNetworkInfo();
            if (NetInfo != null) {
                isConnected = NetInfo.isConnected();
            }
        }
        return (isConnected);
    }

    /**
     *
     * @param context : the context of a {@link Activity}
     */
    public static void expireSession(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the existing task, so LogoutActivity becomes
        // its only activity and back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     *
     * @param milsec : time in milliseconds
     * @param context : the context of a {@link Activity}
     */
    public static String formatTimeForStream(long milsec, Context context) {
        long currTimestamp = System.currentTimeMillis();
        // Elapsed whole minutes; a timestamp in the future gives zero or a negative count and so
        // keeps the "now" label.
        long minutes = ((currTimestamp - milsec) / 1000 / 60);
        String receivedDate = DateFormat.format("dd MMM yy", new Date(milsec)).toString().trim();
        String now = context.getString(R.string.now);
        String yesterday = context.getString(R.string.yesterday);
        // Example: a message 90 seconds old gives minutes = 1; if it falls on today it shows as
        // "h:mm aa", if yesterday as the yesterday string, else as "dd MMM yy". Anything under a
        // minute old keeps the "now" string.
        if (minutes >= 1) {
            if (receivedDate.equalsIgnoreCase(getTodaysDateForStream())) {
                now = DateFormat.format("h:mm aa", new Date(milsec)).toString().trim();
            } else if (receivedDate.equalsIgnoreCase(getYesterdaysDateForStream())) {
                now = yesterday;
            } else {
                now = receivedDate;
            }
        }
        return now;
    }

    /**
     *
     * @param milsec : time in milliseconds
     * @param context : the context of a {@link Activity}
     */
    public static String formatDateFromMillis(long milsec, Context context) {
        Calendar cal = Calendar.getInstance();
        String today = context.getString(R.string.today);
        String yesterday = context.getString(R.string.yesterday);
        // Only two-digit years are compared; a message from another year gets the full "dd MMM
        // yyyy, EEE" label and skips the today and yesterday checks.
        String recieveYear = DateFormat.format("yy", new Date(milsec)).toString().trim();
        String curYear = DateFormat.format("yy", cal.getTime()).toString().trim();
        if (curYear.equalsIgnoreCase(recieveYear) == false) {
            today = DateFormat.format("dd MMM yyyy, EEE", new Date(milsec)).toString().trim();
        } else {
            String receivedDate = DateFormat.format("dd MMM, EEE", new Date(milsec)).toString().trim();
            // The "dd MMM, EEE" pattern must match getTodaysDate and getYesterdaysDate exactly,
            // because the labels are chosen by string equality.
            if (!receivedDate.equalsIgnoreCase(getTodaysDate())) {
                if (receivedDate.equalsIgnoreCase(getYesterdaysDate())) {
                    today = yesterday;
                } else {
                    today = receivedDate;
                }
            }
        }

        return today;
    }

    /**
     *
     * @param oldDate : the old date to compare
     * @param newDate : the new date to compare
     * @return the difference between the two dates in number of days
     */
    public static long getNumberOfDaysDifferent(long oldDate, long newDate) {
        // Each date is converted to a count of local days in the default time zone, and the counts
        // are subtracted.
        long oldDateInLong = (oldDate + TimeZone.getDefault().getOffset(oldDate)) / (24L * 60 * 60 * 1000);
        // Example with a +5:30 offset: 23:00 local and 01:00 local the next day are two hours
        // apart yet fall on consecutive local day numbers, so the result is 1; the result is
        // negative when newDate is earlier.
        long newDateInLong = (newDate + TimeZone.getDefault().getOffset(newDate)) / (24L * 60 * 60 * 1000);
        DebugUtility.debugLog(">>>getNumberOfDaysDifferent : " + (newDateInLong - oldDateInLong));
        return newDateInLong - oldDateInLong;
    }

    /**
     *
     * @param oldDate : The old date
     * @param newDate : The New date
     * @return : Number of minutes different
     */
    public static long getNumberOfMinutesDifferent(long oldDate, long newDate) {
        // Adding each instant's own zone offset means that across a daylight-saving change the
        // result shifts by the difference in offsets; otherwise it is plain whole minutes with any
        // fractions of a minute dropped.
        long oldDateInLong = (oldDate + TimeZone.getDefault().getOffset(oldDate)) / (60L * 1000);
        long newDateInLong = (newDate + TimeZone.getDefault().getOffset(newDate)) / (60L * 1000);
        DebugUtility.debugLog(">>>getNumberOfMinutesDifferent : " + (newDateInLong - oldDateInLong));
        return newDateInLong - oldDateInLong;
    }

    /**
     * Calendar.add rolls over month and year boundaries, so the first of a month yields the last
     * day of the previous month.
     */
    private static String getYesterdaysDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return DateFormat.format("dd MMM, EEE", calendar.getTime()).toString().trim();
    }

    /**
     *
     * @return the current date in a formatted string
     */
    public static String getCurrentDate() {
        // Month names are upper-cased and the hour is on a 24-hour clock.
        return DateFormat.format("dd MMM HH:mm", Calendar.getInstance().getTime()).toString().toUpperCase().trim();
    }

    /**
     *
     * @return the current date with AM_PM in a formatted string
     */
    public static String getCurrentDateWithAM_PM() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same 24-hour pattern as getCurrentDate, so both methods return the same string
        // format.
        return DateFormat.format("dd MMM HH:mm", calendar.getTime()).toString().toUpperCase().trim();
    }

    private static String getTodaysDate() {
        // Must produce the same pattern as formatDateFromMillis uses for the received date, or
        // today's messages will never be labelled as today.
        return DateFormat.format("dd MMM, EEE", Calendar.getInstance().getTime()).toString().trim();
    }

    private static String getTodaysDateForStream() {
        // Counterpart of getTodaysDate for formatTimeForStream, matching its "dd MMM yy" pattern.
        return DateFormat.format("dd MMM yy", Calendar.getInstance().getTime()).toString().trim();
    }

    private static String getYesterdaysDateForStream() {
        // Subtracts one calendar day in the default time zone before formatting with the stream
        // pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return DateFormat.format("dd MMM yy", calendar.getTime()).toString().trim();
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writable; a read-only mount returns false here
        // but true from isExternalStorageReadable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static String getJsonFromFile(Context context, String fileName) {

        // Returned unchanged as an empty string when the file is missing or unreadable, so callers
        // cannot tell that apart from an empty file.
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    // readLine drops the line breaks, so lines are concatenated with no separator;
                    // this is harmless for JSON text.
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            DebugUtility.debugLog("login activity" + "File not found: " + e.toString());
        } catch (IOException e) {
            DebugUtility.debugLog("login activity" + "Can not read file: " + e.toString());
        }

        return ret;
    }

    public static void saveJsonToFile(final Context context, final String fileName, final String jsonString) {
        // The write runs on a new thread, so the method returns before the file is written and an
        // immediate getJsonFromFile may still read the old content.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // MODE_PRIVATE replaces any existing file of that name rather than appending.
                    FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    outputStream.write(jsonString.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void saveMostUsedChatletAsArraylist(Context mContext, ArrayList<JSONObject> arraylist) {
        try {
            if (arraylist != null) {
                for (int i = 0; i < arraylist.size(); i++) {
                    DebugUtility.debugLog("saveToPreference  arraylist at " + i + " : " + arraylist.get(i).toString());
                }
            }
            // File layout read back by getMostUsedChatletAsArraylist: an int count, then each
            // object as one writeUTF string. writeUTF rejects strings over 65535 encoded bytes
            // with an IOException, which the catch logs.
            FileOutputStream output = mContext.openFileOutput("mostused.txt", Context.MODE_PRIVATE);
            DataOutputStream dout = new DataOutputStream(output);
            dout.writeInt(arraylist.size()); // Save the size
            for (JSONObject line : arraylist) {
                dout.writeUTF(line.toString());
            }
            dout.flush();
            dout.close();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    public static ArrayList<JSONObject> getMostUsedChatletAsArraylist(Context mContext) {
        ArrayList<JSONObject> arraylist = new ArrayList<JSONObject>();
        try {
            // A missing file throws FileNotFoundException, an IOException, so the empty list is
            // returned.
            FileInputStream input = mContext.openFileInput("mostused.txt");
            DataInputStream din = new DataInputStream(input);
            // The count comes first and tells the loop how many UTF strings to read; a truncated
            // file ends the loop with an IOException and returns the objects read so far.
            int sz = din.readInt(); // Read the size
            for (int i = 0; i < sz; i++) {
                String line = din.readUTF();
                try {
                    // A string that does not parse as JSON is skipped, and reading continues with
                    // the next entry.
                    arraylist.add(new JSONObject(line));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            din.close();
        } catch (IOException ioe) {
        }
        return arraylist;
    }

    public static String getFilename() {
        // Creates the images directory on first use and always returns the same profile.jpg path
        // inside it, so each call overwrites the same file.
        File file = new File(Common.getDir("/Teamchat2/Teamchat_Images/").getPath());
        if (file.exists() == false) {
            file.mkdirs();
        }
        String uriSting = (file.getAbsolutePath() + "/" + "profile.jpg");
        return uriSting;
    }

    /**
     *
     * @param imageURL : The image URL with special UTF-8 characters
     * @return the decoded URL
     */
    public static String decodeImageURL(String imageURL) {
        try {
            // Decodes percent escapes and turns '+' into a space; if decoding throws, the input is
            // returned unchanged.
            imageURL = URLDecoder.decode(imageURL, "UTF-8");
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return imageURL;
    }

    /**
     *
     * @param context : the context of a {@link Activity}
     */
    public static void noNetworkAlertDialog(Context context) {
        // Uses the three-argument showAlert, so the same Activity and isFinishing rules apply.
        showAlert(context, context.getString(R.string.network_failed_title), context.getString(R.string.network_connectivity_error_msg));
    }

    /**
     *
     * @param context : the context of a {@link Activity}
     */
    public static void showDialog(Context context, String title, String message, final onDialogClick listener) {
        // Unlike showAlert, there is no isFinishing check here, and the cancel button maps to
        // onNegativeClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
        builder.show();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // Compares era, year and day-of-year in the default time zone, so two instants on the same
        // local calendar day match whatever their times.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDisplayDensity(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        String displayDensity = "xhdpi";
        // Example: density 2.625 falls through to xhdpi, since only 3 and above is xxhdpi; a
        // density below 1.0 matches no branch and keeps the initial "xhdpi".
        if (density >= 4.0) {
            displayDensity = "xxxhdpi";
        } else if (density >= 3 && density < 4.0) {
            displayDensity = "xxhdpi";
        } else if (density >= 2) {
            displayDensity = "xhdpi";
        } else if (density >= 1.5 && density < 2) {
            displayDensity = "hdpi";
        } else if (density >= 1.0 && density < 1.5) {
            displayDensity = "mdpi";
        }
        return displayDensity;
    }

    public static double getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static void displayImage(Context context, String fileName, ImageView imageView) {
        // Looks in the app's private files directory; if the file is absent, the ImageView keeps
        // whatever it already shows.
        File imageFile = new File(context.getFilesDir() + "/" + fileName);
        if (imageFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
        }
    }

    public static Bitmap getImage(Context context, String fileName) {
        Bitmap myBitmap = null;
        File imageFile = new File(context.getFilesDir() + "/" + fileName);
        // Returns null when the file is missing or cannot be decoded as an image.
        if (imageFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }
        return myBitmap;
    }

    public static void setUpCoBrandingSplashScreen(Context context, boolean isAboutUs) {
        final Activity activity = (Activity) context;
        // The calling activity's layout must contain these view ids, or findViewById returns null
        // and the casts or calls fail.
        if (isFileExists(context, "CoBrandingImage.png")) {
            ImageView coBrandingImage = (ImageView) activity.findViewById(R.id.co_branding_image);
            displayImage(context, "CoBrandingImage.png", coBrandingImage);
        }
        if (isFileExists(context, "CoBrandingLogoImage.png")) {
            // With a logo file the ampersand layout and logo are shown; without one, the tagline
            // text is shown instead.
            activity.findViewById(R.id.ampersand_layout).setVisibility(View.VISIBLE);
            ImageView coBrandingLogoImage = (ImageView) activity.findViewById(R.id.co_branding_logo_image);
            displayImage(context, "CoBrandingLogoImage.png", coBrandingLogoImage);
        } else {
            activity.findViewById(R.id.teamwork_made_smarter_text).setVisibility(View.VISIBLE);
        }
        // Outside the About us page the logo layout gets its bottom margin
        if (!isAboutUs) {
            // Writes the margin straight into the existing RelativeLayout parameters, so the logo
            // layout's parent must be a RelativeLayout.
            int bottomMargin = (int) context.getResources().getDimension(R.dimen.co_branding_logo_image_layout_bottom_margin);
            LinearLayout coBrandingLogoImageLayout = (LinearLayout) activity.findViewById(R.id.co_branding_logo_image_layout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coBrandingLogoImageLayout.getLayoutParams();
            params.bottomMargin = bottomMargin;
        }
    }

    public static boolean isFileExists(Context context, String fileName) {
        // Resolves the name against the app's private files directory, the same location used by
        // displayImage and getImage.
        File file = new File(context.getFilesDir() + "/" + fileName);
        return file.exists();
    }

    public static JSONObject JSONObjectWithData(String data) {
        JSONObject object = null;
        try {
            // Returns null for malformed JSON or null input; the exception is only printed.
            object = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public static String stringForKeyPath(JSONObject jsonObject, String path) {
        String value = null;
        try {
            // Example: path "a.b.c" walks into object "a", then "b", and reads the string "c"; a
            // path with no dot reads a top-level key. Any missing or wrongly typed step yields
            // null.
            String keys[] = path.split("\\.");

            if (keys != null && keys.length > 1) {
                for (int i = 0; i < keys.length; i++) {
                    if (i < (keys.length - 1)) {
                        jsonObject = jsonObject.getJSONObject(keys[i]);
                    } else {
                        value = jsonObject.getString(keys[i]);
                    }
                }
            } else {
                value = jsonObject.getString(path);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return value;
    }

    public static JSONArray jsonArrayForKeyPath(JSONObject jsonObject, String path) {
        JSONArray value = null;
        try {
            // Same dotted-path walk as stringForKeyPath, but the last key must hold an array; any
            // failure returns null.
            String keys[] = path.split("\\.");

            if (keys != null && keys.length > 1) {
                for (int i = 0; i < keys.length; i++) {
                    if (i < (keys.length - 1)) {
                        jsonObject = jsonObject.getJSONObject(keys[i]);
                    } else {
                        value = jsonObject.getJSONArray(keys[i]);
                    }
                }
            } else {
                value = jsonObject.getJSONArray(path);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return value;
    }

    public static Object getObjectAtIndex(JSONArray objects, int index) {
        Object object = null;
        try {
            // An out-of-range index makes JSONArray.get throw, so null is returned instead.
            object = objects.get(index);
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        return object;
    }

    public static int intForKeyPath(JSONObject jsonObject, String path) {
        // -1 is returned on any failure, so a stored value of -1 and a missing key look the same
        // to the caller.
        int value = -1;
        try {
            String keys[] = path.split("\\.");

            if (keys != null && keys.length > 1) {
                for (int i = 0; i < keys.length; i++) {
                    if (i < (keys.length - 1)) {
                        jsonObject = jsonObject.getJSONObject(keys[i]);
                    } else {
                        value = jsonObject.getInt(keys[i]);
                    }
                }
            } else {
                value = jsonObject.getInt(path);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return value;
    }

    public static JSONObject jsonObjectForKeyPath(JSONObject jsonObject, String path) {
        JSONObject value = null;
        try {
            String keys[] = path.split("\\.");

            // Same dotted-path walk; the last key must itself be an object, and any failure
            // returns null.
            if (keys != null && keys.length > 1) {
                for (int i = 0; i < keys.length; i++) {
                    if (i < (keys.length - 1)) {
                        jsonObject = jsonObject.getJSONObject(keys[i]);
                    } else {
                        value = jsonObject.getJSONObject(keys[i]);
                    }
                }
            } else {
                value = jsonObject.getJSONObject(path);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return value;
    }

    public static Object getObjectAtIndex(ArrayList<Object> objects, int index) {
        Object object = null;
        try {
            // An out-of-range index throws IndexOutOfBoundsException, which is caught, so null is
            // returned.
            object = objects.get(index);
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        return object;
    }

    public static Object getJsonObjectAtIndexFromJsonArry(JSONArray objects, int index) {
        Object object = null;
        try {
            // Same behaviour as getObjectAtIndex(JSONArray, int): null when the index is out of
            // range.
            object = objects.get(index);
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        return object;
    }

    public static void setBackgroundForSearchView(View searchView) {
        // Looks up the search plate inside the given view; if it is absent, nothing changes.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.color.colorPrimary);
        }
    }

    public static int getVersionCode(Context context) {
        // Returns 0 if the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Combines the API level and release string, for example "Android SDK: 28 (9)".
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    public long getTotalMemory() {

        String str1 = "/proc/meminfo";
        String str2;
        String[] arrayOfString;
        long initial_memory = 0;

        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            // Only the first line of /proc/meminfo is read; it is split on whitespace and token 1
            // is the size in kB, multiplied by 1024 to give bytes. An IOException returns -1.
            str2 = localBufferedReader.readLine();// meminfo
            arrayOfString = str2.split("\\s+");
            for (String num : arrayOfString) {
            }
            long initial_memory1 = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            localBufferedReader.close();
            initial_memory = initial_memory1;

        } catch (IOException e) {
            initial_memory = -1;
        }
        return initial_memory;
    }

    public String getIPAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        // The Wi-Fi IP integer is turned into dotted text; when Wi-Fi has no address this
        // typically comes out as zeros.
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 2.625 gives 42.0, rounded to 42 px.
        return Math.round((float) dp * density);
    }

    public static UploadMetadata getUploadMetadata(Context context, Uri fileUri) {
        UploadMetadata uMeta = new UploadMetadata();
        ContentResolver resolver = context.getContentResolver();
        try {

            // The size comes from the file descriptor's stat size, which can be -1 when the
            // provider does not report it.
            ParcelFileDescriptor fd = resolver.openFileDescriptor(fileUri, "r");
            uMeta.setFileSize(fd.getStatSize());
            fd.close();

            uMeta.setFileName(Common.getFileName(context, fileUri));

            String id = Common.getNewFileId();
            uMeta.setFileId(id);
            String fileMime = resolver.getType(fileUri);

            // When the resolver knows no MIME type, Common derives one from the URI string.
            if (fileMime == null) {
                fileMime = Common.getMimeType(fileUri.toString());
            }
            uMeta.setFileMime(fileMime);

            // Only images get a base64 thumbnail and a gallery refresh; other files get an empty
            // thumbnail string, and every file has an image size requested.
            if (fileMime.startsWith("image/")) {
                uMeta.setThumbBase64(Common.getThumbBase64(fileUri.getPath()));
                Common.refreshGallery(context, fileUri);

            } else {
                uMeta.setThumbBase64("");
            }
            ImageSize imageSize = Common.getImageSize(fileUri);
            uMeta.setImageSize(imageSize);

        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
            // Any failure in the steps above makes the whole result null, not a partly filled
            // UploadMetadata.
            uMeta = null;
        }
        return uMeta;
    }

    public static String getRealPathFromURI(Context context, Uri contentURI) {
        String result = "";
        Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
        try {
            // With no cursor the URI's own path is used; otherwise the media DATA column of the
            // first row is read.
            if (cursor == null) { // No cursor, fall back to the URI path
                result = contentURI.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
                cursor.close();
            }
        } catch (Exception ex) {
            // result keeps its last value
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex2) {
            }
        }
        return result;
    }


    public static void launchImageViewer(Context context, String imageUrl, String bigImageUrl) {

        String url;
        //Try to open big image first, otherwise fallback to small
        if (!TextUtils.isEmpty(bigImageUrl) && UploadProfileImageUtility.isValidTinyURL(bigImageUrl)) {
            url = bigImageUrl;
        } else {
            url = imageUrl;
        }

        // Nothing is launched unless the chosen URL is non-empty and passes isValidTinyURL.
        if (!TextUtils.isEmpty(url) && UploadProfileImageUtility.isValidTinyURL(url)) {
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("imgUrl", imageUrl);
            intent.putExtra("bigImgUrl", bigImageUrl);
            context.startActivity(intent);
        }

    }

    public static String getUserCountryCode(Context context) {
        String isoCountryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // Order of preference: SIM country, then network country unless the phone is CDMA,
            // then the default locale. Only two-letter codes are accepted and they are
            // upper-cased.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                isoCountryCode = simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    isoCountryCode = networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }
        if (TextUtils.isEmpty(isoCountryCode)) {
            // The locale country may itself be empty, so an empty string can still be returned.
            isoCountryCode = Locale.getDefault().getCountry();
        }
        return isoCountryCode;
    }

    public static int screenHeight(Context context) {
        // The size comes from the first context passed in; later calls return that cached value
        // whatever context they get.
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            screenHeight = size.y;
        }
        return screenHeight;
    }

    public static void enableDebugModeForWebViews() {
        // setWebContentsDebuggingEnabled exists only from API 19, and once enabled it applies to
        // every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Enable remote Chrome debugging of WebViews via chrome://inspect
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static boolean isRegisteredThroughPhone(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            // An address counts as phone-registered when it contains the fixed phone domain suffix
            // anywhere.
            return email.contains("@phone.messenger.example");
        }
    }

    public static String getPhoneOrEmail(String emailString) {
        String result = "";
        if (!TextUtils.isEmpty(emailString)) {
            if (!emailString.contains("@phone.messenger.example")) {
                result = emailString;
            } else {
                // Example: "p1234567" with the suffix becomes "+1234567"; every 'p' left after
                // removing the suffix becomes '+', not only the leading one.
                result = emailString.replace("@phone.messenger.example", "").replace("p", "+");
            }
        }
        return result;
    }

    public static boolean isValidMobile(String phone) {
        // The whole string must be 6 to 13 ASCII digits, so a leading '+', spaces or dashes make
        // it invalid.
        Pattern p = Pattern.compile("[0-9]{6,13}");
        Matcher m = p.matcher(phone);
        return m.matches();
    }
}
