/*
 * Reads the pending upload's metadata and URI from the launching intent, shows the URI in a
 * preview through the shared image loader, and waits for the post action. On post it writes the
 * trimmed caption into the same metadata object it was given and returns that object with the
 * unchanged URI. The fields filled in onCreate are what onOptionsItemSelected later hands back, so
 * onCreate must have run first.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;

/**
 * Previews an image picked for sharing and takes a caption for it. Post returns RESULT_OK with
 * the "uploadmetadata" (now carrying the caption) and "uploaduri" it was given; back cancels.
 */
public class PhotoCaptionActivity extends PrivateBaseActivity {

    private UploadMetadata mUploadMetadata;
    private String mUploadUri;
    private EditText mCaptionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.photo_caption_layout);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.photo_caption_title));

        mUploadMetadata = (UploadMetadata) getIntent().getSerializableExtra("uploadmetadata");
        mUploadUri = getIntent().getStringExtra("uploaduri");
        mCaptionEditText = (EditText) findViewById(R.id.photo_caption_text);
        ImageView preview = (ImageView) findViewById(R.id.photo_caption_preview);
        if (mUploadUri != null) {
            Uri uri = Uri.parse(mUploadUri);
            TeamchatImageLoader.getImageLoader().displayImage(uri.getScheme() == null ? "file://" + mUploadUri : mUploadUri, preview);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_chatlet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_post) {
            // When the metadata extra was missing, the caption is dropped and the result still
            // carries a null metadata.
            if (mUploadMetadata != null) {
                mUploadMetadata.setCaption(mCaptionEditText.getText().toString().trim());
            }
            Intent result = new Intent();
            result.putExtra("uploadmetadata", mUploadMetadata);
            result.putExtra("uploaduri", mUploadUri);
            setResult(RESULT_OK, result);
            hideSoftKeyboard();
            finish();
            return true;
        }
        // Any other item, such as a base-class action, is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
}
