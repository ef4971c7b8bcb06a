/*
 * Covers media sharing and viewing end to end: photos (from the gallery and from the camera),
 * files from the file dialog, Bob's media posts, failed uploads and downloads, web archives and
 * the LMS download screen. attach() opens a share screen from the chat's attach menu.
 * ProfileTest.reply() feeds a picker's result back to the activity that started it. media() polls
 * the server as Bob until the nth smart message is posted. tapDownload() follows a row's download
 * link until a MediaViewerActivity is started. A @Before hook registers free-space stats for
 * external storage before each test.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.MediaViewerActivity;
import com.zalrebex.teamchatsdk.PhotoCaptionActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RichMediaUploadActivity;
import com.zalrebex.teamchatsdk.WebAcrchiveDeatilsActivity;
import com.zalrebex.teamchatsdk.dao.Asset;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo;
import com.zalrebex.teamchatsdk.dao.RichMediaInfo;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.filepicker.FileDialog;
import com.zalrebex.teamchatsdk.media.utils.LMSDownloadActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import garvevia.TouchImageView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends ChatletsFixture {

    /** The device's free space, which downloads check. */
    @Before
    public void freeSpace() {
        // Registers stats for external storage with 100000 as the total, free and available block
        // counts. A download's space check then has these values to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** The chat's attach menu item: the share screen it opens. */
    private RichMediaUploadActivity attach(ChatWindowActivity chat, int item) throws Exception {
        chat.findViewById(R.id.chat_message_attach).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the chosen item, as a tap on that row would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        RichMediaUploadActivity share = next(chat, RichMediaUploadActivity.class);
        // It loads its room in the background; a picked file is shared into that room.
        ChatListTest.until(() -> ReflectionHelpers.getField(share, "mChatRoom") != null);
        return share;
    }

    /** Taps the download link of the smart message row that shows text: the viewer it opens. */
    private MediaViewerActivity tapDownload(ChatWindowActivity chat, String text) throws Exception {
        WebView web = row(chat, text);
        Matcher link = Pattern.compile("href=\"(teamchat://download[^\"]*)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // The href comes from HTML source, so "&amp;" is turned back into "&" before the URL goes
        // to the client's override, as a tapped link would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        // The pickers' intents are on the same list; the download ends in the viewer.
        Intent[] viewer = new Intent[1];
        ProfileTest.until(() -> {
            // Drains the started-activity list. Intents for any other activity are consumed and
            // dropped, and the loop stops at the first viewer intent or when the list is empty.
            for (Intent started; viewer[0] == null && (started = shadowOf(chat).getNextStartedActivity()) != null; ) {
                viewer[0] = started.getComponent() != null
                        && started.getComponent().getClassName().equals(MediaViewerActivity.class.getName()) ? started : null;
            }
            return viewer[0] != null;
        });
        assertNotNull("no viewer", viewer[0]);
        // Builds and starts the viewer from the captured intent.
        return (MediaViewerActivity) start(viewer[0]);
    }

    /** content.media[0] of the room's smart message number count (from 1), once posted, as Bob gets it. */
    private JsonObject media(int count) throws Exception {
        List<JsonObject> smart = new ArrayList<>();
        // Up to 40 rounds. Each one settles, then fetches all of the room's messages again as Bob,
        // and the loop stops once count smart messages have been seen.
        for (int i = 0; i < 40 && smart.size() < count; i++) {
            settle();
            // Cleared on every round, so messages already seen are not counted twice.
            smart.clear();
            for (JsonElement message : bob.call("GET", "rooms/" + roomId + "/messages", null).getAsJsonArray()) {
                if ("smartmessage".equals(message.getAsJsonObject().get("type").getAsString())) {
                    // A smart message's "text" is itself a JSON string and is parsed a second time
                    // here.
                    smart.add(JsonParser.parseString(message.getAsJsonObject().get("text").getAsString()).getAsJsonObject());
                }
            }
        }
        assertTrue("not posted", smart.size() >= count);
        // count starts at 1: media(2) returns content.media[0] of the second smart message in the
        // room.
        return smart.get(count - 1).getAsJsonObject("content").getAsJsonArray("media").get(0).getAsJsonObject();
    }

    /** Two quick taps, as a finger gives them. */
    static void doubleTap(android.view.View view) {
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs start 100 ms apart, and each up comes 10 ms after its down, at the
        // same point. That is well inside Android's double-tap timeout.
        for (long down : new long[]{time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        }
    }

    @Test
    public void sharesPhotoWithCaptionAndOpensItZoomed() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        RichMediaUploadActivity share = attach(chat, R.id.action_image);
        File picked = ProfileTest.picture("beach.png", 800, 600);
        ProfileTest.reply(share, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        PhotoCaptionActivity caption = next(share, PhotoCaptionActivity.class);
        ((EditText) caption.findViewById(R.id.photo_caption_text)).setText("At the beach");
        shadowOf(caption).clickMenuItem(R.id.action_post);
        // The caption screen's result goes back to the share screen. After that the share screen
        // finishes and uploads the photo.
        ProfileTest.reply(share, shadowOf(caption).getResultCode(), shadowOf(caption).getResultIntent());
        assertTrue(share.isFinishing());
        settle();

        // Uploaded, posted and seen by Bob, the image's size with it.
        JsonObject media = media(1);
        assertEquals("At the beach", media.get("caption").getAsString());
        // The picture was made 800 px wide, and the width arrives as the string "800".
        assertEquals("800", media.get("width").getAsString());
        // The file that was uploaded is named in the "uploaduri" extra. Its bytes must match what
        // the server serves at fileUrl.
        File sent = new File(Uri.parse(shadowOf(caption).getResultIntent().getStringExtra("uploaduri")).getPath());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), ProfileTest.fetch(media.get("fileUrl").getAsString()));
        waitFor(chat, "At the beach");

        // Downloaded and shown full size; a double tap zooms in.
        MediaViewerActivity viewer = tapDownload(chat, "At the beach");
        assertEquals("At the beach", ((TextView) viewer.findViewById(R.id.media_viewer_caption)).getText().toString());
        TouchImageView image = viewer.findViewById(R.id.media_viewer_image);
        settle();
        assertNotNull(image.getDrawable());
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        doubleTap(image);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        // Index 0 of the image matrix is the x scale, so a double tap must exactly double it.
        assertEquals(2 * before[0], after[0], 0.001);

        // A photo: the camera writes where it was asked to.
        share = attach(chat, R.id.action_camera);
        // The camera request names its output file in EXTRA_OUTPUT. The test writes a 320×240 PNG
        // there itself, then answers OK with no data intent.
        Uri output = shadowOf(share).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(ProfileTest.picture("shot.png", 320, 240).toPath(), new File(output.getPath()).toPath());
        ProfileTest.reply(share, Activity.RESULT_OK, null);
        caption = next(share, PhotoCaptionActivity.class);
        ((EditText) caption.findViewById(R.id.photo_caption_text)).setText("Sunset");
        shadowOf(caption).clickMenuItem(R.id.action_post);
        ProfileTest.reply(share, shadowOf(caption).getResultCode(), shadowOf(caption).getResultIntent());
        // The photo is the room's second smart message.
        assertEquals("Sunset", media(2).get("caption").getAsString());
        assertEquals("320", media(2).get("width").getAsString());
    }

    /** Attach → file → the file picked in the file dialog. */
    private void shareFile(ChatWindowActivity chat, String name) throws Exception {
        RichMediaUploadActivity share = attach(chat, R.id.action_file);
        FileDialog picker = next(share, FileDialog.class);
        ListView files = picker.findViewById(R.id.file_dialog_list);
        // Clicks the list row whose text contains the file's name.
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText(name));
        ProfileTest.reply(share, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    @Test
    public void sharesFilePickedWithFileDialogAndPlaysIt() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        // 20000 zero bytes, enough to upload and compare byte for byte.
        Files.write(song.toPath(), new byte[20000]);
        shareFile(chat, "song.mp3");

        JsonObject media = media(1);
        assertEquals("song.mp3", media.get("fileName").getAsString());
        assertEquals("audio/mpeg", media.get("fileMime").getAsString());
        assertArrayEquals(Files.readAllBytes(song.toPath()), ProfileTest.fetch(media.get("fileUrl").getAsString()));
        waitFor(chat, "song.mp3");

        // Every data source gets a 3000 ms duration and a preparation delay of 0, so the player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaViewerActivity player = tapDownload(chat, "song.mp3");
        TextView play = player.findViewById(R.id.media_viewer_play);
        assertTrue(play.isShown());
        play.performClick();
        // Once play starts, the button's label turns into the pause string.
        assertEquals(player.getString(R.string.media_pause), play.getText().toString());
    
        // Too large a file is refused with the toast.
        try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.pdf"), "rw")) {
            // 11 × 1024 × 1024 = 11534336 bytes, one MiB over the 10 in the refusal message.
            big.setLength(11 * 1024 * 1024);
        }
        shareFile(chat, "big.pdf");
        assertEquals(String.format(chat.getString(R.string.file_upload_size_limit_warning), 10), ShadowToast.getTextOfLatestToast());
        // Only the song's record exists, so the refused file added no rich-media row.
        assertEquals(1, DatabaseManager.getInstance(chat).findAllRichMedias().size());
    }

    /** Bob's media post: the share template filled with url, name and MIME type. */
    private void bobShares(String url, String name, String mime) throws Exception {
        JSONObject media = new JSONObject().put("fileUrl", url).put("fileName", name).put("fileMime", mime)
                .put("fileId", name).put("caption", name);
        if (mime.startsWith("image")) {
            // Only images get a width and height, here 8 × 8.
            media.put("width", 8).put("height", 8);
        }
        bobPostsSmart(JsonParser.parseString(SmartMsgFormManager.constructShareMediaWithMediaDict(media)).getAsJsonObject());
    }

    @Test
    public void failedOrShortDownloadIsReported() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        // A file the server no longer has.
        String missing = "http://127.0.0.1:" + server.getPort() + "/files/0-gone.png";
        bobShares(missing, "gone.png", "image/png");
        waitFor(chat, "gone.png");
        tapDownload(chat, "gone.png");
        assertEquals(chat.getString(R.string.cant_open_file), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no asset record for its URL.
        assertNull(Asset.assetWithRemoteURL(chat, missing));

        // An answer that does not say its length is kept once it has been read to its end.
        final ServerSocket host = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = host.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nConnection: close\r\n\r\n"
                        + "not all of it").getBytes("UTF-8"));
            } catch (Exception ignored) {
                // the test fails on the missing file instead
            }
        }).start();
        String unsized = "http://127.0.0.1:" + host.getLocalPort() + "/short.png";
        bobShares(unsized, "short.png", "image/png");
        waitFor(chat, "short.png");
        // Clears the earlier cant_open_file toast before the second download.
        ShadowToast.reset();
        tapDownload(chat, "short.png");
        // The body was read to the end of the stream, so an asset is recorded for the URL.
        assertNotNull(Asset.assetWithRemoteURL(chat, unsized));
        host.close();
    }

    @Test
    public void failedUploadMarksPostFailedWithRetry() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "notes".getBytes("UTF-8"));
        // With the server marked down, the upload attempt fails.
        server.down = true;
        shareFile(chat, "notes.txt");
        RichMediaInfo media = DatabaseManager.getInstance(chat).findAllRichMedias().get(0);
        PendingMessageInfo pending = media.getPendingMessage();
        // The upload fails off the main thread, so the test polls until the pending message
        // reaches Failed.
        ProfileTest.until(() -> pending.getState() == PendingMessageInfo.PendingMessageState.Failed.ordinal());
        assertEquals(RichMediaInfo.RichMediaUploadState.UploadFailed.ordinal(), (int) media.getState());
        // One attempt has been counted.
        assertEquals(1, (int) media.getTryCount());
        assertEquals(PendingMessageInfo.PendingMessageState.Failed.ordinal(), (int) pending.getState());
        ListView list = chat.findViewById(R.id.chat_message_list);
        // The last row is built fresh from the adapter, which reflects the stored failed state.
        android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.richmedia_retry).getVisibility());
    }

    @Test
    public void webArchiveDownloadsExtractsOpensAndDeletes() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        String url = "http://127.0.0.1:" + server.getPort() + "/files/9-course.zip";
        JsonObject course = new JsonObject();
        course.addProperty("displayname", "Course 101");
        course.addProperty("xslt", "rmform-2.7.3");
        course.addProperty("payload", url);
        // The page that opens is joined from packagename, a "web" folder and rootfile: "course" +
        // "/web/" + "index.html".
        course.add("manifest", JsonParser.parseString("{\"packagename\":\"course\",\"rootfile\":\"index.html\"}"));
        bobPostsSmart(course);
        waitFor(chat, "Course 101");
        ListView list = chat.findViewById(R.id.chat_message_list);
        android.view.View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        Button download = row.findViewById(R.id.web_archive_cancel);
        Button extract = row.findViewById(R.id.web_archive_extract);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        // While the request is pending, the download button reads "Cancel".
        assertEquals("Cancel", download.getText().toString());

        // The host's download manager fetches the archive.
        Asset asset = Asset.assetWithRemoteURL(chat, url);
        // The asset's messageId holds the download manager's request id, parsed as a long.
        DownloadManager.Request request = shadowOf((DownloadManager) chat.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(Long.parseLong(asset.getMessageId()));
        // The test writes the archive to the request's destination itself, then marks the request
        // successful.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(shadowOf(request).getDestination().getPath()))) {
            for (String folder : new String[]{"course/", "course/web/"}) {
                zip.putNextEntry(new ZipEntry(folder));
            }
            zip.putNextEntry(new ZipEntry("course/web/index.html"));
            zip.write("<html>Lesson 1</html>".getBytes("UTF-8"));
            // a file whose folder has no entry of its own
            zip.putNextEntry(new ZipEntry("course/web/css/site.css"));
            zip.write("p {}".getBytes("UTF-8"));
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The first click extracts the archive and relabels the button "Open". The second click
        // opens the details screen.
        extract.performClick();
        assertEquals("Open", extract.getText().toString());
        // After extraction, the asset's local URL names the folder the archive was unpacked into.
        File folder = new File(Asset.assetWithRemoteURL(chat, url).getLocalURL());
        assertTrue(new File(folder, "course/web/index.html").exists());
        // The stylesheet is extracted even though its css folder had no entry of its own in the
        // zip.
        assertTrue(new File(folder, "course/web/css/site.css").exists());
        extract.performClick();
        WebAcrchiveDeatilsActivity details = next(chat, WebAcrchiveDeatilsActivity.class);
        WebView web = details.findViewById(R.id.web_archive);
        assertEquals("file:///" + folder.getPath() + "/course/web/index.html", shadowOf(web).getLastLoadedUrl());
        // The page gets a "JsHandler" JavaScript interface.
        assertNotNull(shadowOf(web).getJavascriptInterface("JsHandler"));

        // Deleting removes the extracted folder and returns both buttons to their first labels.
        row.findViewById(R.id.web_archive_delete).performClick();
        assertFalse(folder.exists());
        assertEquals("Download", download.getText().toString());
        assertEquals("Extract", extract.getText().toString());
    }

    @Test
    public void lmsDownloadScreenStartsAndCancels() throws Exception {
        // setup() takes the screen through create, start and resume.
        ActivityController<LMSDownloadActivity> controller = Robolectric.buildActivity(LMSDownloadActivity.class).setup();
        LMSDownloadActivity lms = controller.get();
        // Cancel before start has nothing to remove.
        lms.findViewById(R.id.pause).performClick();
        lms.findViewById(R.id.start).performClick();
        settle();
        DownloadManager manager = (DownloadManager) lms.getSystemService(Context.DOWNLOAD_SERVICE);
        // Start puts exactly one request with the download manager, and pause removes it.
        assertEquals(1, shadowOf(manager).getRequestCount());
        lms.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(0, shadowOf(manager).getRequestCount());
        // The texts currently shown on the screen, gathered into one string for the checks below.
        String shown = textsOf(lms.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("download canceled"));
        assertTrue(shown, shown.contains("file extension: .zip; file name: WebArchive_6"));
        controller.pause().stop().destroy();
        // After destroy, no receiver for ACTION_DOWNLOAD_COMPLETE is left registered.
        assertTrue(shadowOf(lms.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }
}
