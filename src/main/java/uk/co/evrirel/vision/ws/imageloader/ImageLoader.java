package uk.co.evrirel.vision.ws.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.AudiVisionAppApplication;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.util.MD5;
import uk.co.evrirel.vision.ws.WebURLConstants;

/**
 * A helper class which helps with loading an image and caching it.
 */
@SuppressWarnings("WeakerAccess")
public class ImageLoader {

    private static final String DIRECTORY = "cached";
    public static final String IMAGE_PATH = "photos/";
    public static final String XML_PATH = "xml/";
    public static final String DAT_PATH= "dat/";
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final int CACHE_SIZE = 20000000; // 20 MB
    private static final boolean USE_MEMORY_CACHE = true;
    /**
     * A 1x1 placeholder that loadStatic returns after an OutOfMemoryError. saveBitmapAsync
     * compares by identity so this placeholder is never written to disk.
     */
    private static final Bitmap DEFAULT_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private static Context sContext;
    /**
     * Bitmaps in memory, keyed by the full URL after space encoding, base-URL resolution and any
     * thumb rewrite. A lookup only hits if it builds its key the same way.
     */
    private static LargestLimitedCache images = new LargestLimitedCache(CACHE_SIZE);
    /**
     * At most one pending load per view. Because the map is weak, an entry goes away once its view
     * is collected, so a pending task never keeps a view alive through this map.
     */
    private static final WeakHashMap<View, ImageLoadingTask> assignments = new WeakHashMap<>();

    /**
     * Clear the image cache
     */
    public static void clearImageCache() {
        images.clear();
    }

    /** Generates the path to where the image cache is saved on disk
     * @param context which is to be used, for the full path
     * @return  the path to where the cache is located
     */
    public static String getCachePath(Context context) {
        // Only the application context is kept in the static field, so no Activity is held by this
        // class.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        return context.getExternalCacheDir().getAbsolutePath() + File.separator;
    }

    /**
     * Generates and returns path to where the specific cache is located
     * @param context to generate the file path for
     * @param directory specifies the name of the directory where the cache is to be stored
     */
    public static String getCachePath(Context context, String directory) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        File cachePath = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + directory);

        // Create directory if it doesn't exist
        if(!cachePath.exists()){
            // mkdir creates only the last directory level; its parent is the external cache
            // directory.
            Boolean created = cachePath.mkdir();
            LogUtils.LOGD("AudiFiles", "mk dir " + cachePath.getAbsolutePath() + " sucess " + created);
        }
        return cachePath.getAbsolutePath() + File.separator ;
    }

    /**Gets the file paths and loads the names of all XMLs in the app's cache. File names must have the file extension xml.
     * @return List containing the paths
     */
    public static List<String> getXMLCachePaths(Context context){
        String cachePath = getCachePath(context, XML_PATH);
        File[] allFiles= new File(cachePath).listFiles();
        int len = allFiles.length;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            String fullFilename = allFiles[i].getName();
            String[] filenameArray = fullFilename.split("\\.");
            if (filenameArray[filenameArray.length - 1].equals("xml")) {
                files.add(cachePath + fullFilename);
            }
            LogUtils.LOGD("AudiFiles", "ImageLoader getXmlCachePaths " + cachePath+"cover"+i+".xml");
        }
        return files;
    }

    /**
     * Static method to handle caching of AR XML files used in triggers downloaded from the network.
     * @param context to provide the base path for the cache
     * @param triggers the TriggerSet containing the data which will be stored
     */
    public static void cacheTriggerData(Context context, List<TriggerSet> triggers)
    {
        List<String> expectedXmlPaths = new ArrayList<>(triggers.size());
        List<String> expectedDatPaths = new ArrayList<>(triggers.size());
        try
        {
            for(TriggerSet trigger : triggers)
            {
                String expectedXmlPath;
                String expectedDatPath;

                File xmlTrigger = getFileFromUrl(trigger.getARxml());
                LogUtils.LOGD("AudiFiles", "ImageLoader cache XML " + xmlTrigger.getAbsolutePath() + (xmlTrigger.exists()? " present" : " absent"));
                // The destination is named after the MD5 of the XML URL, so the same trigger
                // always maps to the same file and a rerun overwrites it. The .dat below reuses
                // this hash so each pair shares one name.
                expectedXmlPath = String.format("%scover%s.xml", getCachePath(context,XML_PATH),MD5.encode(trigger.getARxml()));

                File destFileXML = new File(expectedXmlPath);

                copyFile(xmlTrigger, destFileXML);

                LogUtils.LOGD("TRIG", "ImageLoader local XML " + destFileXML.getAbsolutePath() + (destFileXML.exists()? " present" : " absent"));
                // Records where the local copy lives so the trigger can be loaded from it later.
                trigger.setDstXmlPath(destFileXML.getAbsolutePath());

                //get the locally cached dat file
                File datTrigger = getFileFromUrl(trigger.getARdat());
                //copy the dat file to the cache path, named after the XML's hash
                expectedDatPath = String.format("%scover%s.dat", getCachePath(context,XML_PATH), MD5.encode(trigger.getARxml()));

                File destFileDat = new File(expectedDatPath);

                copyFile(datTrigger, destFileDat);

                LogUtils.LOGD("TRIG", "ImageLoader local DAT " + destFileDat.getAbsolutePath() + (destFileDat.exists()? " present" : " absent"));
            }
        }
        catch (IOException e){
            LogUtils.LOGE(TAG, "IOException", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.LOGE(TAG, "NoSuchAlgorithmException", e);
        }
    }

    public static List<String> cacheDATPaths(Context context, List<String> urlstoDat) {
        List<String> datPaths = new ArrayList<>();
        try {
            for (int i = 0; i < urlstoDat.size(); i++) {

                File datTrigger = getFileFromUrl(urlstoDat.get(i));
                //copy all files to sd card path and add path to the list
                String expectedDatPath = String.format("%scover%s.dat", getCachePath(context, XML_PATH), i);

                File destFileDat = new File(expectedDatPath);

                copyFile(datTrigger, destFileDat);

                datPaths.add(destFileDat.getAbsolutePath());
            }
        }catch (IOException e)
        {

            // null tells the caller the batch failed. Files copied before the failure remain.
            datPaths = null;
        }
        return datPaths;
    }

    /**
     * Copies file from a source location to destination locations.
     * @param srcfile
     * @param dstfile
     */
    public static void copyFile(File srcfile, File dstfile) throws IOException
    {
        try {
            InputStream in = new FileInputStream(srcfile);
            OutputStream out = new FileOutputStream(dstfile);

            // Transfer bytes from in to out
            LogUtils.LOGD("SRC File Location", "==>" + srcfile.getAbsolutePath());
            LogUtils.LOGD("DST File Location", "==>" + dstfile.getAbsolutePath());
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        }
        catch (Exception e) {
            LogUtils.LOGE(TAG , "Exception Copying file: ", e);
            throw e;
        }
    }

    /**
     * Similar to
     * {@link ImageView#setImageBitmap(android.graphics.Bitmap)} but works in
     * the background, allows for an animation and a smooth transition.
     *
     * @param imageView
     * @param imageUrl
     */
    private static void setImageAsync(View imageView, String imageUrl, boolean useAnimation, boolean isBackground) {
        // A second request for the URL already loading into this view is dropped. A request for
        // another URL cancels the old task, which may already have finished; in that case cancel
        // returns false.
        ImageLoadingTask task = assignments.get(imageView);
        if (task != null) {
            if (imageUrl.equals(task.imageUrl)) {
                // We already have an assignment working.
                return;
            }
            boolean cancelled = task.cancel(true);
            if (!cancelled) {
                LogUtils.LOGD(TAG, "Failed to cancel task for location:" + imageUrl);
            }
        }
        task = new ImageLoadingTask(imageView, imageUrl, useAnimation, isBackground);
        // The task is registered before execute, so a repeat call made immediately afterwards
        // finds it and returns early.
        assignments.put(imageView, task);
        task.execute();
    }

    /**
     * Handles a smooth animated transition to the new image. The important
     * thing here is that the alpha and fade have to go together. With no alpha,
     * the old image "pops" and then fades away to the new image. With no fade,
     * the old image "fades" to the new image and then "pops" in. No good.
     *
     * @param bitmap
     * @param imageView
     */
    private static void setImageWithAnimation(final Bitmap bitmap,
                                       final ImageView imageView) {
        if (bitmap != null) {
            final Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);

            fadeIn.setRepeatCount(0);
            fadeIn.setFillAfter(true);
            final Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setRepeatCount(0);
            fadeOut.setDuration(200);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Ignore
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Ignore
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.clearAnimation();
                    imageView.startAnimation(fadeIn);

                }
            });
            fadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Ignore
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ignore
                }
            });
            // The view is made visible in case it was hidden, otherwise the fade would not show.
            imageView.setVisibility(View.VISIBLE);
            imageView.clearAnimation();
            imageView.invalidate();
            imageView.startAnimation(fadeOut);
        }

    }

    /**
     * Idem as setImageBitmap, but loads it first from filesystem and provides it input
     *
     * @param imageView the view which is to assigned the image
     * @param filename  file containing the data
     * @param imageUrl  identifier for the cache
     */
    private static void setImageFromFileAsync(View imageView, File filename, String imageUrl, boolean useAnimation, boolean isBackground) {
        ImageLoadingTask task = assignments.get(imageView);
        if (task != null) {
            if (imageUrl.equals(task.imageUrl)) {
                // We already have an assignment working.
                return;
            }
            boolean cancelled = task.cancel(true);
            if (!cancelled) {
                LogUtils.LOGD(TAG, "Failed to cancel file task for url:" + imageUrl);
            }
        }
        task = new ImageLoadingFromFileTask(filename, imageView, imageUrl, useAnimation, isBackground);
        assignments.put(imageView, task);
        task.execute();
    }

    /**
     * Cancel any ongoing asynctask related to the imageview.
     */
    public static void removeImageAssignment(ImageView imageView) {
        AsyncTask<String, Integer, Bitmap> task = assignments.remove(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    public static void setImage(ImageView imageView, String imageUrl) {
        setImage(imageView, imageUrl, false, false, false);
    }

    /**
     * Load up an image from a remote location for the given imageView.
     *
     * @param imageView      Your imageView.
     * @param imageUrl       The url to load the image from. This should ideally be 1 image
     *                       per url as it's cached by this url.
     * @param useAnimation   If true uses a 200ms animation to change between an
     *                       old image and a new image.
     * @param isBackground   If true sets the image as the background for this
     *                       imageView.
     * @param useThumb       loads up the thumb version of the image specified
     *                       by this imageUrl. That is append _thumb to the
     *                       imageUrl file name.
     */
    public static void setImage(View imageView, String imageUrl,
                                final boolean useAnimation, final boolean isBackground, final boolean useThumb) {
        // A null URL clears the image, so in that case the view must be an ImageView or the cast
        // throws.
        if (imageView == null) {
            return;
        } else if (imageUrl == null) {
            // User asked to display null, just clear the imageView
            ((ImageView)imageView).setImageBitmap(null);
            return;
        }

        // Spaces are encoded before the pattern check. Anything that is not a full web URL is
        // treated as relative to the image base.
        String completeUrl = imageUrl.replaceAll(" ", "%20");
        if (!Patterns.WEB_URL.matcher(completeUrl).matches()) { // relative paths get the image base url
            completeUrl = WebURLConstants.Audi.applyBaseForImage(completeUrl);
        }

        if(useThumb){
            completeUrl = getThumb(completeUrl);
        }

        if(sContext==null) {
            sContext = imageView.getContext().getApplicationContext();
        }

        // May be null, just letting you know so you can make sure this works as
        // you intend.

        Bitmap image;
        if (USE_MEMORY_CACHE) {
            image = images.get(completeUrl);
        } else {
            image = null;
        }

        // Backgrounds always reload, because background bitmaps are never put in the memory cache
        // (see loadImageFromDisk and doInBackground).
        if (image == null || isBackground) {
            File imageFile = null;
            try {
                // The disk file is derived from the URL's last path segment only. URLs that share
                // a file name therefore share one cache file. Without mounted external storage
                // this throws, and the image is fetched from the web instead.
                imageFile = getFileFromUrl(imageUrl);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "No memory card present, giving up");
            }
            if (imageFile != null && imageFile.exists()) {
                LogUtils.LOGE(TAG, "Image loaded from disk: " + imageUrl);

                setImageFromFileAsync(imageView, imageFile, completeUrl, useAnimation, isBackground);
            } else {
                LogUtils.LOGE(TAG, "Image loaded from web as it wasn't found on disk" + imageUrl);

                setImageAsync(imageView, completeUrl, useAnimation, isBackground);
            }
        } else {
            // A cache hit is applied at once, so any pending task for a different URL is cancelled
            // first. Otherwise it could finish later and overwrite this image.
            ImageLoadingTask task = assignments.get(imageView);
            if (task != null) {
                if (completeUrl.equals(task.imageUrl)) {
                    // We already have an assignment working.
                    return;
                }
                boolean cancelled = task.cancel(true);
                if (!cancelled) {
                    LogUtils.LOGD(TAG, "Failed to cancel file task for url:" + completeUrl);
                }
                assignments.remove(imageView);
            }
            if (useAnimation) {
                setImageWithAnimation(image, (ImageView) imageView);
            } else {
                ((ImageView)imageView).setImageBitmap(image);
                imageView.invalidate();

            }
        }
    }

    /**
     * Replaces everything after the last '.' in the whole string, so "img/car.png" becomes
     * "img/car_thumb.jpg". The path must contain a '.', or substring throws.
     */
    private static String getThumb(String path) {
        return path.substring(0, path.lastIndexOf('.')) + "_thumb" + ".jpg";
    }

    /**
     * Load up a bitmap from a remote location using the supplied url.
     *
     * @param url
     *            The url to load the image from. This should ideally be 1 image
     *            per url as it's cached by this url.
     * @return Bitmap A bitmap, possibly from the cache, Note: this can be null
     *         in case of an error.
     * @throws IOException
     */
    @SuppressLint("NewApi")
    public static Bitmap getBitmapFromUrl(String url) throws IOException {
        String completeUrl = url.replace(" ", "%20");
        completeUrl = WebURLConstants.Audi.applyBaseForImage(completeUrl);
        Bitmap image = null;

        if(sContext==null) {
            sContext = AudiVisionAppApplication.getContext();
        }

        // May be null, just letting you know so you can make sure this works as
        // you intend.

        if (USE_MEMORY_CACHE) {
            image = images.get(completeUrl);
        }

        if (image == null) {
            File imageFile = null;
            imageFile = getFileFromUrl(url);
            if (imageFile != null && imageFile.exists()) {
                LogUtils.LOGD(TAG, "Image loaded from disk: " + url);
                // Passing 0 for both sizes makes calculateInSampleSize fit the image to the
                // screen.
                image = loadImageFromDisk(imageFile, completeUrl, false, 0, 0);
            } else {
                LogUtils.LOGD(TAG, "Image loaded from web as it wasn't found on disk" + url);
                image = getBitmap(completeUrl);
            }
        }
        return image;
    }

    /** Maps the url to its local cache file location
     * @param  url identifier or location of the resource
     * @return File where the local copy is or would be located
     */
    public static File getFileFromUrl(String url) throws IOException {
        if (sContext == null) {
            sContext = AudiVisionAppApplication.getContext();
        }
        String imageFilename = "";
        File imageFile;
        if (url.lastIndexOf("/") != -1) {
            imageFilename = url.substring(url.lastIndexOf('/') + 1, url.length());
        }
        // matches() must match the whole file name, for example "cover.arDataFile.12". These names
        // get a .dat or .xml suffix instead of the plain cache name.
        if (imageFilename.matches("\\A[a-z]*.arDataFile.\\d+")) {
            imageFile = getDatFileFromUrl(imageFilename);
        } else if (imageFilename.matches("\\A[a-z]*.arfile.\\d+")) {
            imageFile = getXMLFileFromUrl(imageFilename);
        } else {
            if (!android.os.Environment.MEDIA_MOUNTED
                    .equals(android.os.Environment.getExternalStorageState())) {
                throw new IOException(
                        "There is not enough storage to perform this operation");
            }
            imageFile = new File(getCachePath(sContext) + DIRECTORY + "_" + imageFilename);
        }
        return imageFile;
    }

    /**
     * Takes a file name, not a URL. sContext must already be set, because it is used as it stands.
     */
    public static File getDatFileFromUrl(String url) throws IOException {

        String imageFilename = url + ".dat";
        File imageFile;
        if (!android.os.Environment.MEDIA_MOUNTED
                .equals(android.os.Environment.getExternalStorageState())) {
            throw new IOException(
                    "There is not enough storage to perform this operation");
        }
        imageFile = new File(getCachePath(sContext) + DIRECTORY + "_" + imageFilename);

        return imageFile;
    }

    public static File getXMLFileFromUrl(String url) throws IOException {

        String imageFilename = url + ".xml";
        File imageFile;
        if (!android.os.Environment.MEDIA_MOUNTED
                .equals(android.os.Environment.getExternalStorageState())) {
            throw new IOException(
                    "There is not enough storage to perform this operation");
        }
        imageFile = new File(getCachePath(sContext) + DIRECTORY + "_" + imageFilename);

        return imageFile;
    }

    /** Loads up a static bitmap from the disk.
     * @param imageFile location of the image on disk
     * @param imageUrl
     * @param isBackground   If true the bitmap is not put in the memory cache.
     * @return Bitmap decoded from the file
     */
    private static Bitmap loadImageFromDisk(File imageFile, String imageUrl,
                                     boolean isBackground, int requiredWidth, int requiredHeight) {
        Bitmap image = null;
        try {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        } catch (OutOfMemoryError oom) {
        }

        // Background bitmaps are kept out of the memory cache.
        if (image != null && USE_MEMORY_CACHE && !isBackground) {
            images.put(imageUrl, image);
        }
        return image;
    }

    /**
     * Load up a bitmap from a remote location using the supplied url.
     *
     * @param url
     *            The url to load the image from. This should ideally be 1 image
     *            per url as it's cached by this url.
     * @return Bitmap A bitmap, possibly from the cache, Note: this can be null
     *         in case of an error.
     */
    private static Bitmap getBitmap(String url) {
        return getBitmap(url, USE_MEMORY_CACHE);
    }

    private static Bitmap getBitmap(String url, boolean useMemoryCache) {
        return getBitmap(url, useMemoryCache, 0, 0);
    }

    private static Bitmap getBitmap(String url, boolean useMemoryCache, int requiredWidth, int requiredHeight) {
        Bitmap bitmap = null;
        if (url != null && !url.equals("")) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try {
                is = getConnection(url);
                if (is == null) {
                    return bitmap;
                }

                LogUtils.LOGD(TAG, "Loading image from url: " + url);

                IOUtils.copy(is, baos);
            } catch (MalformedURLException e) {
                LogUtils.LOGE(TAG, "invalid url:" + url);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Could not load image:");
            } finally {
                IOUtils.closeQuietly(is);
            }

            byte[] bytes = baos.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // The whole response is buffered in memory so the same bytes can be decoded twice:
            // first for bounds only, then for pixels. reset() rewinds to the mark at the start.
            bais.mark(Integer.MAX_VALUE);
            options.inJustDecodeBounds = true;

            loadStatic(bais, options);

            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;

            bais.reset();

            bitmap = loadStatic(bais, options);
            if (bitmap != null) {
                // The bitmap is written back as a PNG under the file derived from this URL, so
                // later requests find it on disk. PNG is lossless, so the quality value has no
                // effect.
                saveBitmapAsync(url, bitmap);
                if (USE_MEMORY_CACHE && useMemoryCache && bitmap != DEFAULT_BITMAP) {
                    images.put(url, bitmap);
                }
            } else {
                LogUtils.LOGD(TAG, "Bitmap from is was null");
            }

        } else {
            LogUtils.LOGE("Audi", "invalid url");
        }
        return bitmap;
    }


    /**
     * Send a http/https get request and returns an input stream of the result
     *
     * @param url the web address to download the file from
     * @return an input stream of the file
     */
    private static InputStream getConnection(String url) {

        InputStream content = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            final HttpParams httpParams = httpclient.getParams();
            // Connect and read timeouts are both 50,000 ms (50 s).
            HttpConnectionParams.setConnectionTimeout(httpParams, WebURLConstants.TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, WebURLConstants.TIMEOUT);

            HttpGet httpGet = new HttpGet(url);
            // Any failure here, including the cast, leads to null being returned rather than an
            // exception.
            BasicHttpResponse httpResponse =
                    (BasicHttpResponse) httpclient.execute(httpGet);

            HttpEntity entity = httpResponse.getEntity();
            content = entity.getContent();
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                content.close();
                return null;
            }
        } catch (Exception e) {
            LogUtils.LOGE("ImageLoader", "could not connect to: " + url, e);
            return null;
        }
        return content;
    }

    public static boolean saveFileToDisk(String url, Context context) {
        sContext = context;
        InputStream is = null;
        File imageFile = null;
        try {
            imageFile = getFileFromUrl(url);

            // A non-empty file counts as already saved. An empty one, such as the result of an
            // interrupted write, is downloaded again.
            if (imageFile.exists() && imageFile.length() > 0) {
                LogUtils.LOGD(TAG, "Image " + url + " existed, returning");
                return true;
            }
            String completeUrl = url.replace(" ", "%20");
            if (!completeUrl.startsWith("http://")) {
                completeUrl = WebURLConstants.Audi.applyBaseForImage(completeUrl);
            }
            is = getConnection(completeUrl);
            if (is == null) {
                LogUtils.LOGE("ImageLoader", "Could not download file: " + completeUrl);
                return false;
            }

            byte[] buffer = new byte[1024];
            int bufferLength;

            File dir = new File(imageFile.getParent());
            // Creates the cache directory if it is missing, so opening the output file does not
            // fail.
            dir.mkdirs();
            FileOutputStream fileOut = new FileOutputStream(imageFile);
            while ((bufferLength = is.read(buffer)) > 0) {
                fileOut.write(buffer, 0, bufferLength);
            }
            fileOut.close();

        } catch (MalformedURLException e) {
            LogUtils.LOGD(TAG, "Image not fetched: " + e.getMessage());
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LogUtils.LOGE(TAG, "IS not closed: " + ex);
                }
            }
            return false;
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "Image not fetched, IO error: " + e.getMessage());
            if (imageFile != null) {
                // a part-written file would count as saved next time
                imageFile.delete();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LogUtils.LOGE(TAG, "IS not closed: " + ex);
                }
            }
            return false;
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                LogUtils.LOGE(TAG, "IS not closed: " + ex);
            }
        }

        return true;
    }

    /**
     * Put the bitmap in the cache for future runs
     *
     * @param url    location of the bitmap
     * @param bitmap image to save
     */
    private static void saveBitmapAsync(final String url, final Bitmap bitmap) {
        if (bitmap != DEFAULT_BITMAP) {
            // Encoding and writing happen on a separate thread so the calling loader thread is not
            // held up by disk I/O.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    File imageFile = null;
                    try {
                        imageFile = getFileFromUrl(url);

                        if (imageFile != null) {
                            imageFile.getParentFile().mkdirs();
                            imageFile.createNewFile();
                            FileOutputStream out = new FileOutputStream(imageFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.close();
                        }

                    } catch (FileNotFoundException e) {
                        LogUtils.LOGE(TAG, "Error writing to bitmap cache: " + imageFile.toString());
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, "Error writing to bitmap cache: " + imageFile);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Load a single Bitmap from a stream.
     *
     * @param is
     * @return Bitmap
     */
    public static Bitmap loadStatic(InputStream is) {
        return loadStatic(is, new BitmapFactory.Options());
    }

    /**
     * Load a single Bitmap from a stream.
     *
     * @param is
     * @return Bitmap
     */
    public static Bitmap loadStatic(InputStream is, BitmapFactory.Options opt) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            if (bitmap == null) {
                LogUtils.LOGD(TAG, "BitmapFactory.decodeStream returned null");
            }
        } catch (OutOfMemoryError e) {
            LogUtils.LOGD(TAG, "out of memory, not loaded");

            try {
                bitmap = DEFAULT_BITMAP;

            } catch (OutOfMemoryError e1) {
                LogUtils.LOGE(TAG, "Even more out of memory, not loaded");
            }
        }

        return bitmap;
    }

    /**
     * Loads the file asset into the imageview, in case it can't be loaded a default image is set
     *
     * @param filename  name of the asset to be loaded
     * @param imageView image to be set
     */
    public static void loadImageFromAsset(String filename, ImageView imageView) {
        Bitmap bitmap;
        try {
            // Assets are read from the photos/ folder. Only an IOException falls back to the app
            // icon; a file that fails to decode leaves the view with a null bitmap.
            bitmap = BitmapFactory.decodeStream(imageView.getContext().getAssets().open(IMAGE_PATH + filename));
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeResource(imageView.getResources(),
                    R.drawable.icon);
            LogUtils.LOGE(TAG, "could not load image: " + filename);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Loads the image and sets it as the background of the given view
     *
     * @param backgroundImageView the view to set the background drawable to
     * @param backgroundUrl       The url to load the image from. This should ideally be 1 image
     *                            per url as it's cached by this url.
     */
    public static void setBackground(View backgroundImageView,
                                     String backgroundUrl) {
        setImage(backgroundImageView, backgroundUrl, false, true, false);
    }

    /**
     * Gets the bitmap and turns it into a bitmapdrawable
     *
     * @param btnBackgroundUrl file to be loaded into
     * @return background drawable
     */
    public static BitmapDrawable getDrawable(String btnBackgroundUrl) {
        Bitmap imageBitmap;
        // Looks up the string exactly as given. A miss goes to the network and skips the disk
        // cache.
        imageBitmap = images.get(btnBackgroundUrl);
        if (imageBitmap == null) {
            imageBitmap = getBitmap(btnBackgroundUrl);
        }
        return new BitmapDrawable(imageBitmap);
    }

    /**
     * Calculates the inSampleSize needed for a bitmapfactory operation in order to prevent out of memory failures.
     *
     * @param options   the image options containing the original width
     * @param reqWidth  the desired final image width
     * @param reqHeight the desired final image height
     * @return the reduction in samples necessary
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // 0 for either required dimension means "fit the screen", using the application context's
        // display metrics.
        if (reqHeight == 0 || reqWidth == 0 || sContext != null) {
            if (sContext == null) {
                sContext = AudiVisionAppApplication.getContext();
            }
            WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point pointSize = new Point();
            display.getSize(pointSize);
            reqWidth = sContext.getResources().getDisplayMetrics().widthPixels;
            reqHeight = sContext.getResources().getDisplayMetrics().heightPixels;
        }

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Loads up a static bitmap from the disk in a background thread
     */
    static class ImageLoadingFromFileTask extends ImageLoadingTask {

        protected final File filename;

        private ImageLoadingFromFileTask(File filename, View imageView, String imageUrl,
                                         boolean useAnimation, boolean isBackground) {
            super(imageView, imageUrl, useAnimation, isBackground);
            this.filename = filename;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A view that is gone or not yet laid out has width and height 0. The bitmap is then
            // still decoded, at screen size, and cached for later use.
            View imageView = imageViewReference.get();
            if (imageView == null || imageUrl == null) {
                return ImageLoader.loadImageFromDisk(filename, imageUrl, isBackground, 0, 0);
            }
            return ImageLoader.loadImageFromDisk(filename, imageUrl, isBackground, imageView.getWidth(), imageView.getHeight());
        }
    }

    /**
     * Dumps the image information in a {@link ImageView} in a background thread.
     */
    static class ImageLoadingTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * A weak reference, so a long download does not keep a destroyed view in memory.
         */
        protected final WeakReference<View> imageViewReference;
        protected final String imageUrl;
        protected final boolean useAnimation;
        protected final boolean isBackground;

        private ImageLoadingTask(View imageView, String imageUrl,
                                 boolean useAnimation, boolean isBackground) {

            super();
            imageViewReference = new WeakReference<>(imageView);
            this.imageUrl = imageUrl;
            this.useAnimation = useAnimation;
            this.isBackground = isBackground;
        }

        @Override
        protected void onPreExecute() {
            View imageView = imageViewReference.get();
            if (imageView == null) {
                return;
            }

            imageView.invalidate();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            View imageView = imageViewReference.get();

            Bitmap bitmap = null;
            if (imageView == null || imageUrl == null) {
                LogUtils.LOGD(TAG, "imageView  from weakreference was null");
            } else {
                // Background bitmaps are downloaded without the memory cache and at screen size.
                if (isBackground) {
                    bitmap = ImageLoader.getBitmap(imageUrl, false);
                } else {
                    bitmap = ImageLoader.getBitmap(imageUrl, USE_MEMORY_CACHE, imageView.getWidth(), imageView.getHeight());
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            View imageView = imageViewReference.get();
            // A cancelled task must not touch the view, since a newer task may already own it.
            if (isCancelled()) {
                LogUtils.LOGD(TAG, "Cancelled, nothing done! ");
                return;
            } else if (imageView == null) {
                LogUtils.LOGD(TAG, "imageView  on post was null, nothing done");

            } else {
                if (useAnimation && !isBackground) {
                    ImageLoader.setImageWithAnimation(bitmap, (ImageView) imageView);
                } else { // No animation when background was more important
                    if (!isBackground) {
                        ((ImageView)imageView).setImageBitmap(bitmap);
                    } else {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        imageView.setBackgroundDrawable(bitmapDrawable);
                    }
                    imageView.clearAnimation();
                    imageView.invalidate();
                }
                // The entry is removed only after the image is applied, so a repeat request made
                // while loading is still treated as in progress.
                assignments.remove(imageView);
            }

        }

    }


}
