package com.zalrebex.teamchatsdk;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.File;

import garvevia.TouchImageView;

/**
 * Shows a downloaded message media file: an image with zoom, or an audio file with a play/pause
 * button. Extras: "fileUrl" (the local path), "fileMime", "fileName" and "caption".
 */
public class MediaViewerActivity extends PrivateBaseActivity {

    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.media_viewer_layout);
        setHomeButtonEnable(false);
        String fileName = getIntent().getStringExtra("fileName");
        setTitle(fileName != null ? fileName : "");

        String path = getIntent().getStringExtra("fileUrl");
        String mime = getIntent().getStringExtra("fileMime");
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            AppUtility.showToastMessage(this, getString(R.string.cant_open_file));
            finish();
            return;
        }

        String caption = getIntent().getStringExtra("caption");
        TextView captionView = (TextView) findViewById(R.id.media_viewer_caption);
        captionView.setText(caption);
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);

        if (mime != null && mime.startsWith("audio")) {
            showAudio(path);
        } else {
            TouchImageView imageView = (TouchImageView) findViewById(R.id.media_viewer_image);
            imageView.setVisibility(View.VISIBLE);
            TeamchatImageLoader.getImageLoader().displayImage(Uri.fromFile(new File(path)).toString(), imageView);
        }
    }

    private void showAudio(String path) {
        final Button playButton = (Button) findViewById(R.id.media_viewer_play);
        playButton.setVisibility(View.VISIBLE);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            AppUtility.showToastMessage(this, getString(R.string.cant_open_file));
            finish();
            return;
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                playButton.setText(R.string.media_play);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    playButton.setText(R.string.media_play);
                } else {
                    mMediaPlayer.start();
                    playButton.setText(R.string.media_pause);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            ((Button) findViewById(R.id.media_viewer_play)).setText(R.string.media_play);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }
}
