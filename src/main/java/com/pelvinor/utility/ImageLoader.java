/*
 * Loads bitmaps into ImageViews off the UI thread, trying an in-memory cache first, then a file on
 * disk, then downloading the url into that file. displayImage records which url each view last
 * asked for. On a cache miss it queues a BitmapLoadTask on a five-thread pool, which fetches and
 * decodes the bitmap, stores it in memory and posts a BitmapDisplayTask to the Handler. Both tasks
 * check isViewReused against the shared imageUrls map, so a view that was given a new url in the
 * meantime never shows the older image. The type string picks the disk location, the decode size,
 * and whether the result is cached or blurred.
 */
package com.pelvinor.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.view.SmartImage;
import com.pelvinor.view.ZoomingImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader{
    MemoryCache memoryCache=new MemoryCache();
    CacheDirectory fileCache;
    /**
     * Maps each view to the url it most recently requested. Weak keys let a discarded view drop
     * out, and the synchronized wrapper is needed because both the pool threads and the UI thread
     * read and write it.
     */
    private Map<ImageView, String> imageUrls=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the loader, so the
     * loader must be created on the UI thread for display tasks to run there.
     */
    Handler handler=new Handler();//handler to display images in UI thread
    private boolean enabled=false;
    private String type;
    BitmapFactory.Options decodeOptions;
    private int targetSize;
    final int placeholderRes=R.drawable.profile;


    public ImageLoader(String type){
        fileCache=new CacheDirectory();
        this.type=type;
        executor=Executors.newFixedThreadPool(5);
        this.decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        // targetSize is the base decode width; decodeFile divides it for the half, oneThird and
        // local types.
        targetSize=UiHelper.screenWidth;
    }

    public void displayImage(String url, ImageView imageView,String imageType){
        // This is recorded before the cache check, so any task already queued for this view with
        // another url sees the view as reused and discards its result.
        imageUrls.put(imageView, url);
        // Memory entries are keyed by url plus type, so the same url decoded at different sizes is
        // cached separately.
        Bitmap bitmap = memoryCache.get(url+imageType);
        if(bitmap != null){
            if(imageView != null){
                if(imageView instanceof SmartImage)
                    ((SmartImage)imageView).setImageBitmap(bitmap);
                else
                    imageView.setImageBitmap(bitmap);

                // A collection view is cast to ZoomingImage, so callers passing that type must
                // pass a ZoomingImage or the cast throws ClassCastException.
                if(imageType.equals("collection"))
                    ((ZoomingImage)imageView).fitInBounds(true,true);

            }
        }
        else{
            queuePhoto(url, imageView, imageType);
            // Views of types other than drag, collection and draglogo are cleared while the load
            // runs; those three keep their current image until the new one is posted.
            if(!(imageType.equals("drag") || imageType.equals("collection") || imageType.equals("draglogo") ) ){
                if(imageView instanceof SmartImage)
                    ((SmartImage)imageView).setImageBitmap(bitmap);
                else
                    imageView.setImageBitmap(null);
            }
        }
    }

    private void queuePhoto(String url, ImageView imageView,String type){
        PhotoToLoad p=new PhotoToLoad(url, imageView,type);
        executor.submit(new BitmapLoadTask(p));
    }

    /**
     * Returns the decoded disk file if it exists; otherwise downloads the url into that same file
     * and decodes it. Returns null on any failure.
     */
    private Bitmap getBitmap(String url,String type) {


        File f;
        // local reads from dragImgDir with the url appended as a path, draglogo uses dragLogoDir
        // with a name from MediaUtils.md5Hex(url), and every other type asks CacheDirectory for
        // its file.
        if(type.equals("local"))
            f= new File(StoragePaths.dragImgDir+url);
        else if(type.equals("draglogo"))
            f= new File(StoragePaths.dragLogoDir, MediaUtils.md5Hex(url));
        else
            f=fileCache.getCacheFile(url);

        //from file cache
        Bitmap b = null;
        try{
            // decodeFile returns null when the file does not exist, and that is what sends control
            // on to the download.
            b = decodeFile(f,type);
            if(b != null)
                return b;
            //from web
            HttpURLConnection httpConn = (HttpURLConnection)(new URL(url)).openConnection();
            httpConn.setConnectTimeout(30000);
            httpConn.setReadTimeout(30000);
            httpConn.setInstanceFollowRedirects(true);
            // The nested finally blocks close the output, then the input, then disconnect, each
            // even if the step before it threw.
            try {
                InputStream is = httpConn.getInputStream();
                try {
                    OutputStream os = new FileOutputStream(f);
                    try {
                        MediaUtils.copyStream(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            } finally {
                httpConn.disconnect();
            }
            // Decoding from the written file rather than the stream lets decodeFile read it twice,
            // once for bounds and once for pixels, and leaves it on disk for later calls.
            b = decodeFile(f,type);
        }catch(Throwable ex){
            ex.printStackTrace();
            // On OutOfMemoryError the whole memory cache is dropped to free bitmaps, and null is
            // returned.
            if(ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }
        return b;
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f,String type){

        // A missing file is the normal cache miss, so FileNotFoundException is swallowed and null
        // is returned without a stack trace.
        try {

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();


            // Find the correct scale value. It should be the power of 2.
            int REQUIRED_SIZE=0;
            // Minimum width per type: half and oneThird/local use fractions of targetSize,
            // oneSixth uses a sixth of the screen width, and all others use the full targetSize.
            if(type.equals("half"))
                REQUIRED_SIZE=targetSize/2;
            else if(type.equals("oneThird") || type.equals("local"))
                REQUIRED_SIZE=targetSize/3;
            else if(type.equals("oneSixth"))
                REQUIRED_SIZE=UiHelper.screenWidth/6;
            else
                REQUIRED_SIZE=targetSize;

            int scale=1;
            int orig_w = o.outWidth;
            int orig_h = o.outHeight;
            // Halves both sides while each half stays at or above the required size. For example,
            // 1600x1200 with REQUIRED_SIZE 360 becomes 800x600 (scale 2), then stops because 300 <
            // 360, so inSampleSize is 2.
            while(true){
                if(orig_w/2 < REQUIRED_SIZE || orig_h/2 < REQUIRED_SIZE)
                    break;
                orig_w/=2;
                orig_h/=2;
                scale*=2;
            }
            // full ignores the computed scale and decodes at the original resolution.
            if(type.equals("full"))
                scale=1;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);

            Bitmap scaledBitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();

            if(type.equals("blur"))
                scaledBitmap=MediaUtils.blurBitmap(scaledBitmap,1);

            return scaledBitmap;
        } catch (FileNotFoundException e) {

        }catch(Throwable ex){
            ex.printStackTrace();
            if(ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }
        return null;
    }


    //Task for the queue
    private class PhotoToLoad{
        public String url;
        public ImageView view;
        public String type;
        public PhotoToLoad(String u, ImageView i,String type){
            url=u;
            view=i;
            this.type=type;
        }
    }

    class BitmapLoadTask implements Runnable {

        PhotoToLoad photo;
        BitmapLoadTask(PhotoToLoad photoToLoad){
            photo=photoToLoad;
        }
        @Override
        public void run() {
            try{
                // The first reuse check skips the disk and network work entirely when the view has
                // already moved on to another url.
                if(isViewReused(photo))
                    return;
                // full images are not put in the memory cache. A null result is stored too, but it
                // reads back as a miss.
                Bitmap b=getBitmap(photo.url,photo.type);

                //do not cache full images
                if(!photo.type.equals("full"))
                 memoryCache.put(photo.url+photo.type, b);

                // A second check is needed because the view may have been rebound while the bitmap
                // was loading.
                if(isViewReused(photo))
                    return;
                BitmapDisplayTask bmpDisplayTask=new BitmapDisplayTask(b, photo);
                handler.post(bmpDisplayTask);
            }catch(Throwable th){
                th.printStackTrace();
                if(th instanceof OutOfMemoryError)
                    memoryCache.clear();
            }
        }
    }

    class BitmapDisplayTask implements Runnable{
        Bitmap bitmap;
        PhotoToLoad photo;
        public BitmapDisplayTask(Bitmap b, PhotoToLoad p){bitmap=b;photo=p;}
        public void run(){
            // The last check runs on the UI thread, right before the view is touched.
            if(isViewReused(photo)) {
                return;
            }
            if(bitmap!=null) {
                if(photo.view!=null) {
                    photo.view.setImageBitmap(bitmap);
                    if(photo.type.equals("collection"))
                        ((ZoomingImage)photo.view).fitInBounds(true,true);
                }
            } else {
                // The placeholder depends on the type the loader was built with, not on the
                // request's type: only an avatar loader shows it when loading failed.
                if(type.equals("avatar")){
                    if(photo.view!=null)
                        photo.view.setImageResource(placeholderRes);
                }
            }
            // Once the mapping is dropped after display, a later task for this view finds no entry
            // and treats the view as reused.
            imageUrls.remove(photo.view);
        }
    }

    boolean isViewReused(PhotoToLoad photoToLoad) {
        String tag=imageUrls.get(photoToLoad.view);
        // A view counts as reused when it has no mapping or is mapped to a different url. For
        // example, a view asked for A and then B makes the A task stop.
        return tag == null || !tag.equals(photoToLoad.url);
        }

    /**
     * Empties only the memory cache; files on disk stay.
     */
    public void clearCache() {
        memoryCache.clear();

    }

}
