/*
 * Configures the shared Universal Image Loader singleton and hands it out, along with default and
 * rounded display options. init must run before getImageLoader, which otherwise throws
 * IllegalStateException; TeamchatApplication calls init during onCreate.
 */
package com.zalrebex.teamchatsdk.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.zalrebex.teamchatsdk.R;

/***
 * Custom class for Universal Image Loader
 */
public class TeamchatImageLoader {
    /**
     * Default options built by init and applied to any load that passes none of its own.
     */
    private static DisplayImageOptions mDisplayOptions;
    private static ImageLoader mImageLoader;

    private TeamchatImageLoader() {

    }

    public static void init(Context context) {
        // RGB_565 stores two bytes per pixel instead of ARGB_8888's four, and failed loads show
        // the default profile drawable.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer())
                .showImageOnFail(R.drawable.profile_default)
                .build();

        // Loads run on 4 threads at priority 2 (NORM_PRIORITY 5 minus 3) in FIFO order. The disk
        // cache is 50 MB (52,428,800 bytes) with MD5 file names, and the weak-reference memory
        // cache keeps one size per image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 3).memoryCache(new WeakMemoryCache())
                .discCacheSize(50 * 1024 * 1024).defaultDisplayImageOptions(mDisplayOptions)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).threadPoolSize(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();

        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);
        mImageLoader.handleSlowNetwork(true);
        L.disableLogging();
    }

    public static ImageLoader getImageLoader(){
        // Guards against use before init, because mImageLoader stays null until then.
        if(mImageLoader == null){
            throw new IllegalStateException("ImageLoader not initialized");
        }
        return mImageLoader;
    }

    /**
     * Builds new options on every call. The second displayer call replaces SimpleBitmapDisplayer.
     * The radius is half the list image size, so a 48 px square image gets a 24 px radius and
     * looks round.
     */
    public static DisplayImageOptions getDisplayRoundedImageOptions(Context context) {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer())
                .showImageOnFail(R.drawable.profile_default)
                .displayer(new RoundedBitmapDisplayer((int) context.getResources().getDimension(R.dimen.chat_room_list_image_size)/2))
                .build();
    }
}
