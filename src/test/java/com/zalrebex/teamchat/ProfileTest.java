/*
 * Tests the user's profile in the app: viewing it, editing the name, setting and removing the
 * picture, verifying a phone number, and the SDK's showProfile and updateProfile. Each test signs
 * Ann up, opens the profile from the drawer and drives the screens while reading the server's User
 * record to see what was saved. reply() passes a result back for the next activity started for a
 * result. Because each call consumes one start, replies have to follow starts in order. The static
 * helpers picture(), fetch(), until() and reply() are also used by MediaTest.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.EditMyProfileActivity;
import com.zalrebex.teamchatsdk.ImageViewerActivity;
import com.zalrebex.teamchatsdk.PhoneVerificationActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RegisterPhoneActivity;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.imagecrop.CropImage;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.PhoneVerficationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import garvevia.TouchImageView;

import stubserver.ChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** The drawer's "Profile" item. */
    private ViewMyProfileActivity openProfile(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.profile_drawer_profile_details_layout).performClick();
        return next(rooms, ViewMyProfileActivity.class);
    }

    /** The profile's edit icon: the editor, as the profile started it. */
    private EditMyProfileActivity edit(ViewMyProfileActivity profile) throws Exception {
        profile.findViewById(R.id.edit_profile_info_image).performClick();
        return next(profile, EditMyProfileActivity.class);
    }

    /** Hands a result for the activity {@code from} last started for one back to it, as the host would. */
    static void reply(Activity from, int resultCode, Intent data) throws Exception {
        // Takes the next started-for-result intent off the list and delivers the result paired
        // with it, then settles.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
        settle();
    }

    /** Hands the result of the finished activity {@code to} back to {@code from}, which started it. */
    private static void returnResult(Activity from, Activity to) throws Exception {
        reply(from, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Settles until done holds (uploads run beside the main thread), at most about 30 s. */
    static void until(Callable<Boolean> done) throws Exception {
        // Stops silently after 40 settles, so callers assert on the condition afterwards.
        for (int i = 0; i < 40 && !done.call(); i++) {
            settle();
        }
    }

    /** A picture as the gallery holds it: a real PNG file. */
    static File picture(String name, int width, int height) throws Exception {
        // Writes an all-black PNG of the given size into the public Pictures folder, creating the
        // folder if it is not there yet.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static byte[] fetch(String url) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // Reads the whole body in chunks of 8192 bytes until read returns -1.
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        }
        return bytes.toByteArray();
    }

    /** Picture dialog → gallery → the picked file → the crop screen's OK: the cropped file. */
    private void pickAndCrop(EditMyProfileActivity edit, File picked) throws Exception {
        edit.findViewById(R.id.profile_background).performClick();
        // Item 1 of the picture dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        reply(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop intent is peeked so the crop screen can be built from it. reply() takes it off
        // the list afterwards.
        Intent crop = shadowOf(edit).peekNextStartedActivityForResult().intent;
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropImage.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick(); // OK
        assertTrue(cropImage.isFinishing());
        reply(edit, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
    }

    @Test
    public void viewsStoredThenServerProfile() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        final ChatServer.User ann = server.userByEmail("ann@example.com");
        ann.name = "Ann Lee";
        ann.phone = "98765";
        ann.countryCode = "91";
        // The server's answer waits until the stored values have been seen.
        final CountDownLatch seen = new CountDownLatch(1);
        server.route("/users/profile/" + ann.id, exchange -> {
            // The profile endpoint blocks for up to 20 s. The screen therefore first shows the
            // stored "Ann" before the server's "Ann Lee" arrives.
            seen.await(20, TimeUnit.SECONDS);
            server.send(exchange, 200, server.profileJson(ann));
        });
        rooms.findViewById(R.id.profile_drawer_profile_details_layout).performClick();
        // Built straight from the started intent while the server's answer is still held back.
        ViewMyProfileActivity profile = Robolectric.buildActivity(ViewMyProfileActivity.class,
                shadowOf(rooms).getNextStartedActivity()).setup().get();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals("ann@example.com", ((TextView) profile.findViewById(R.id.tvEmail)).getText().toString());
        // Releases the held server answer, and settle() then lets the screen show it.
        seen.countDown();
        settle();
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        // Shown as the country code, a dash and the number: "91" and "98765" give "91-98765".
        assertEquals("91-98765", ((TextView) profile.findViewById(R.id.tvPhone)).getText().toString());
    }

    @Test
    public void editsNameAndPictureThenRemovesPicture() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatServer.User ann = server.userByEmail("ann@example.com");
        ViewMyProfileActivity profile = openProfile(rooms);
        EditMyProfileActivity edit = edit(profile);

        ((EditText) edit.findViewById(R.id.screen_your_profile_first_name)).setText("  ");
        // A name of only spaces is refused with a dialog, and the editor stays open.
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertEquals(edit.getString(R.string.empty_name_dialog_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.screen_your_profile_first_name)).setText("Ann Lee");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        settle();
        assertTrue(edit.isFinishing());
        // The server's user record now carries the new name.
        assertEquals("Ann Lee", ann.name);
        returnResult(profile, edit);
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());

        edit = edit(profile);
        File picked = picture("holiday.png", 640, 480);
        pickAndCrop(edit, picked);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // The picture uploads run beside the main thread, so the test polls until the editor
        // finishes.
        until(edit::isFinishing);
        assertTrue(edit.isFinishing());
        // Two files: the cropped thumbnail and the picked original as the large picture.
        assertTrue(ann.imageUrl, ann.imageUrl.endsWith("-" + ann.id + "_thumbnailImage"));
        assertTrue(ann.bigImgUrl, ann.bigImgUrl.endsWith("-" + ann.id + "_largeImage"));
        // The cropped thumbnail is kept at this fixed path under external storage. Removing the
        // picture deletes it.
        File cropped = new File(Environment.getExternalStorageDirectory(), "Teamchat2/Teamchat_Images/profile.jpg");
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(ann.imageUrl));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), fetch(ann.bigImgUrl));
        // Another member sees the new picture.
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        JsonObject seenByBob = bob.call("GET", "users/profile/" + ann.id, null).getAsJsonObject();
        assertEquals(ann.imageUrl, seenByBob.get("imageUrl").getAsString());

        returnResult(profile, edit);
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.imageViewProfileImage)).getDrawable());
        // Tapping the picture shows it full size.
        profile.findViewById(R.id.imageViewProfileImage).performClick();
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is handed the large picture's URL, not the thumbnail's.
        assertEquals(ann.bigImgUrl, viewer.getStringExtra("bigImgUrl"));
        ImageViewerActivity fullSize = (ImageViewerActivity) start(viewer);
        TouchImageView image = fullSize.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, fullSize.findViewById(R.id.progress).getVisibility());
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        MediaTest.doubleTap(image);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        // The double tap doubles the x scale of the image matrix, as in the media viewer.
        assertEquals(2 * before[0], after[0], 0.001);

        // Remove: the dialog now offers it as a third choice.
        edit = edit(profile);
        edit.findViewById(R.id.profile_background).performClick();
        // Item 2 appears only once a picture is set. The positive button confirms the removal.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        settle();
        assertTrue(edit.isFinishing());
        // Removal sets both URLs to empty strings.
        assertEquals("", ann.imageUrl);
        assertEquals("", ann.bigImgUrl);
        assertFalse(cropped.exists());
    }

    @Test
    public void failedUploadOrCancelledCropLeavesPictureUnchanged() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatServer.User ann = server.userByEmail("ann@example.com");
        ViewMyProfileActivity profile = openProfile(rooms);
        EditMyProfileActivity edit = edit(profile);
        // A cancelled crop: saving just closes the editor.
        edit.findViewById(R.id.profile_background).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        reply(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("a.png", 64, 64))));
        // The gallery pick is accepted, then the crop that follows is cancelled. With no picture
        // set, saving only closes the editor.
        reply(edit, Activity.RESULT_CANCELED, null);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        settle();
        assertTrue(edit.isFinishing());

        // The original is gone before the large picture is sent: the error is shown, nothing saved.
        edit = edit(profile);
        File picked = picture("b.png", 64, 64);
        pickAndCrop(edit, picked);
        // Deleting the picked original after the crop makes the large-picture upload fail.
        assertTrue(picked.delete());
        shadowOf(edit).clickMenuItem(R.id.action_done);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(edit.getString(R.string.could_not_load_profile), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Still the empty values Ann signed up with, so neither picture was saved.
        assertEquals("", ann.imageUrl);
        assertEquals("", ann.bigImgUrl);
    }

    @Test
    public void addsAndVerifiesPhoneNumber() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatServer.User ann = server.userByEmail("ann@example.com");
        ViewMyProfileActivity profile = openProfile(rooms);
        assertTrue(profile.findViewById(R.id.buttonAddPhone).isShown());
        profile.findViewById(R.id.buttonAddPhone).performClick();
        RegisterPhoneActivity register = next(profile, RegisterPhoneActivity.class);
        String[] rows = PhoneVerficationUtil.getCountryCodes(register);
        for (int i = 0; i < rows.length; i++) {
            // Selects the country row whose formatted code is "+91". settle() then runs the
            // spinner's selection callbacks.
            if (PhoneVerficationUtil.getFormattercountryCode(rows[i]).equals("+91")) {
                ((Spinner) register.findViewById(R.id.spinnerCountryCode1)).setSelection(i);
            }
        }
        settle();
        ((EditText) register.findViewById(R.id.edPhoneNumber1)).setText("98765");
        register.findViewById(R.id.buttonAddPhone1).performClick();
        // The registration result goes back to the profile, which asks for confirmation in a
        // dialog.
        returnResult(profile, register);

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        PhoneVerificationActivity verify = next(profile, PhoneVerificationActivity.class);
        // The server keys the phone code as "phone:" + user id + ":91-98765".
        String code = server.codeSentTo("phone:" + ann.id + ":91-98765");
        assertNotNull(code);
        ((EditText) verify.findViewById(R.id.phone_verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.phone_verification_button).performClick();
        settle();
        // A wrong code keeps the screen open and shows the failure dialog.
        assertFalse(verify.isFinishing());
        assertEquals(verify.getString(R.string.phone_verification_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) verify.findViewById(R.id.phone_verification_code)).setText(code);
        verify.findViewById(R.id.phone_verification_button).performClick();
        settle();
        assertTrue(verify.isFinishing());
        assertTrue(ann.phoneVerified);
        returnResult(profile, verify);
        assertEquals("91-98765", ((TextView) profile.findViewById(R.id.tvPhone)).getText().toString());
        // The local user record now marks the phone as verified.
        assertTrue(CurrentUserInfo.currentUserIsPhoneVerified(profile));
    }

    @Test
    public void sdkShowsAndUpdatesProfile() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatServer.User ann = server.userByEmail("ann@example.com");
        Teamchat.showProfile(rooms);
        ViewMyProfileActivity profile = next(rooms, ViewMyProfileActivity.class);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());

        final List<String> results = new ArrayList<>();
        // Records each outcome as "success error", for example "false Image upload failed" or
        // "true null".
        Teamchat.TeamchatCompletionHandler handler = (success, error, message) -> results.add(success + " " + error);
        // The picture file does not exist, so the upload fails and the name is left as "Ann".
        Teamchat.updateProfile("Ann B", Uri.fromFile(new File("/nonexistent.png")), rooms, handler);
        until(() -> !results.isEmpty());
        assertEquals(Arrays.asList("false Image upload failed"), results);
        assertEquals("Ann", ann.name);

        results.clear();
        Teamchat.updateProfile("Ann B", Uri.fromFile(picture("sdk.png", 32, 32)), rooms, handler);
        until(() -> !results.isEmpty());
        assertEquals(Arrays.asList("true null"), results);
        assertEquals("Ann B", ann.name);
        // A successful update stores the name and both picture URLs.
        assertTrue(ann.imageUrl.endsWith("_thumbnailImage"));
        assertTrue(ann.bigImgUrl.endsWith("_largeImage"));
    }
}
