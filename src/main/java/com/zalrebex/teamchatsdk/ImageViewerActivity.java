/*
 * Shows an image full screen in a zoomable TouchImageView. The "imgUrl" image is displayed first,
 * straight into the view; if a "bigImgUrl" is given, that version is loaded in the background and
 * swapped in once it is ready. The progress bar is shown only while the large image loads and is
 * hidden on completion, failure or cancellation.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import garvevia.TouchImageView;

public class ImageViewerActivity extends PrivateBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeUI();
    }

    private void initializeUI() {
        setContentView(R.layout.image_viewer);
        final TouchImageView imageView = (TouchImageView) findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        Intent intent = getIntent();
        if (intent != null) {
            String imageUrl = null;
            String bigImageUrl = null;
            if (intent.hasExtra("imgUrl")) {
                imageUrl = intent.getStringExtra("imgUrl");
            }
            if (intent.hasExtra("bigImgUrl")) {
                bigImageUrl = intent.getStringExtra("bigImgUrl");
            }

            ImageLoader imageLoader = ImageLoader.getInstance();

            // A missing or empty URL skips that step, so either image can be shown without the
            // other.
            if (!TextUtils.isEmpty(imageUrl)) {
                imageLoader.displayImage(imageUrl, imageView);
            }
            if (!TextUtils.isEmpty(bigImageUrl)) {
                // loadImage decodes without binding to a view, so the small image stays visible
                // until the large bitmap arrives.
                imageLoader.loadImage(bigImageUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Cancels any pending display of the small image so that it cannot
                        // overwrite the large bitmap set next.
                        ImageLoader.getInstance().cancelDisplayTask(imageView);
                        imageView.setImageBitmap(bitmap);
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
