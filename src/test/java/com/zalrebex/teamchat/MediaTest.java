package com.zalrebex.teamchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.MediaViewerActivity;
import com.zalrebex.teamchatsdk.PhotoCaptionActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RichMediaUploadActivity;
import com.zalrebex.teamchatsdk.filepicker.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garvevia.TouchImageView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends ChatletsFixture {

    /** The device's free space, which downloads check. */
    @Before
    public void freeSpace() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** The chat's attach menu item: the share screen it opens. */
    private RichMediaUploadActivity attach(ChatWindowActivity chat, int item) throws Exception {
        chat.findViewById(R.id.chat_message_attach).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return next(chat, RichMediaUploadActivity.class);
    }

    /** Hands the result of the activity {@code from} last started for a result back to it. */
    private static void reply(Activity from, int resultCode, Intent data) throws Exception {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
        settle();
    }

    /** Taps the download link of the smart message row that shows text. */
    private static void tapDownload(ChatWindowActivity chat, String text) throws Exception {
        WebView web = row(chat, text);
        Matcher link = Pattern.compile("href=\"(teamchat://download[^\"]*)\"").matcher(shadowOf(web).getLastLoadData().data);
        assertTrue(link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        settle();
    }

    /** The content.media[0] of the room's last smart message, as Bob gets it. */
    private JsonObject lastMedia() throws Exception {
        return lastChatlet().getAsJsonObject("content").getAsJsonArray("media").get(0).getAsJsonObject();
    }

    private static void tap(android.view.View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void sharesPhotoWithCaptionAndOpensItZoomed() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        RichMediaUploadActivity share = attach(chat, R.id.action_image);
        File picked = ProfileTest.picture("beach.png", 800, 600);
        reply(share, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        PhotoCaptionActivity caption = next(share, PhotoCaptionActivity.class);
        ((EditText) caption.findViewById(R.id.photo_caption_text)).setText("At the beach");
        shadowOf(caption).clickMenuItem(R.id.action_post);
        reply(share, caption.isFinishing() ? shadowOf(caption).getResultCode() : 0, shadowOf(caption).getResultIntent());
        assertTrue(share.isFinishing());
        settle();

        // Uploaded, posted and seen by Bob, the image's size with it.
        JsonObject media = lastMedia();
        assertEquals("At the beach", media.get("caption").getAsString());
        assertEquals("800", media.get("width").getAsString());
        File sent = new File(Uri.parse(shadowOf(caption).getResultIntent().getStringExtra("uploaduri")).getPath());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), ProfileTest.fetch(media.get("fileUrl").getAsString()));
        waitFor(chat, "At the beach");

        // Downloaded and shown full size; a double tap zooms in.
        tapDownload(chat, "At the beach");
        MediaViewerActivity viewer = next(chat, MediaViewerActivity.class);
        assertEquals("At the beach", ((TextView) viewer.findViewById(R.id.media_viewer_caption)).getText().toString());
        TouchImageView image = viewer.findViewById(R.id.media_viewer_image);
        settle();
        assertNotNull(image.getDrawable());
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        long now = SystemClock.uptimeMillis();
        tap(image, now);
        tap(image, now + 100);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertEquals(2 * before[0], after[0], 0.001);
    }
        reply(share, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals(String.format(share.getString(R.string.file_upload_size_limit_warning), 10), ShadowToast.getTextOfLatestToast());
        assertEquals("At the beach", lastMedia().get("caption").getAsString());
    }

    /** Attach → file → the file picked in the file dialog. */
    private void shareFile(ChatWindowActivity chat, String name) throws Exception {
        RichMediaUploadActivity share = attach(chat, R.id.action_file);
        FileDialog picker = next(share, FileDialog.class);
        ListView files = picker.findViewById(R.id.file_dialog_list);
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText(name));
        reply(share, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    @Test
    public void sharesFilePickedWithFileDialogAndPlaysIt() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        Files.write(song.toPath(), new byte[20000]);
        shareFile(chat, "song.mp3");

        JsonObject media = lastMedia();
        assertEquals("song.mp3", media.get("fileName").getAsString());
        assertEquals("audio/mpeg", media.get("fileMime").getAsString());
        assertArrayEquals(Files.readAllBytes(song.toPath()), ProfileTest.fetch(media.get("fileUrl").getAsString()));
        waitFor(chat, "song.mp3");

        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapDownload(chat, "song.mp3");
        MediaViewerActivity player = next(chat, MediaViewerActivity.class);
        TextView play = player.findViewById(R.id.media_viewer_play);
        assertTrue(play.isShown());
        play.performClick();
        assertEquals(player.getString(R.string.media_pause), play.getText().toString());
    
        // Too large a file is refused with the toast.
        try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.pdf"), "rw")) {
            big.setLength(11 * 1024 * 1024);
        }
        shareFile(chat, "big.pdf");
        assertEquals(String.format(chat.getString(R.string.file_upload_size_limit_warning), 10), ShadowToast.getTextOfLatestToast());
        assertEquals("song.mp3", lastMedia().get("fileName").getAsString());
    }
}
