/*
 * Decodes an image, either from the app's assets or from a file path, into a flat RGBA byte array
 * with its width, height and channel count. Both public load methods open a stream and pass it to
 * setTextureFromStream. An IOException, or data BitmapFactory cannot decode, falls back to
 * setBlankTexture. mSuccess tells which path filled the fields, so read it together with mData and
 * the dimensions after a load.
 */
package uk.co.evrirel.vision.ar.texture;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.evrirel.vision.util.LogUtils;

public class Texture
{
    /**
     * Set by TextureManager to record which loader made the texture; nothing in this class reads
     * it.
     */
    public boolean mIsFromAsset = false;
    /**
     * True only after a real image was decoded; the blank fallback sets it back to false.
     */
    public boolean mSuccess = false;
    public int mWidth; 

    public int mHeight;
    /**
     * Set to 4 by both the decoded and the blank path, since both write RGBA; 0 before any load.
     */
    public int mChannels; 

    /**
     * Row-major RGBA bytes, mWidth * mHeight * 4 long; null until a load runs.
     */
    public byte[] mData; 
    /**
     * Position given by TextureManager in its texture list; passed with the texture to that
     * class's native register and remove calls.
     */
    public int mIndex; 

    public String mFileName; // Name of the file on the device

    public Texture(String fileName)
    {
        mFileName = fileName;
    }

    /**
     * Widens the pixel width to float; 0 before any load.
     */
    public float getTextureWidth()  { return mWidth / 1.0f; }

    public float getTextureHeight()  { return mHeight / 1.0f; }

    public byte[] getData()
    {
        return mData;
    }

    public void loadTextureFromAsset(AssetManager assetManager)
    {
        try
        {
            // ACCESS_BUFFER asks the asset manager to load the contents into memory for fast small
            // reads; the stream is closed inside setTextureFromStream.
            InputStream inputStream = assetManager.open(mFileName, AssetManager.ACCESS_BUFFER);
            setTextureFromStream(inputStream);
        } catch (IOException e)
        {

            LogUtils.QCARLogE("Failed to load texture '" + mFileName + "'" + " from APK. Creating a blank texture ", e);
            Crashlytics.logException(e);
            LogUtils.LOGI("ContentImage", "Failed to load texture " + mFileName + " from APK. Creating a blank texture " + e.getMessage());
            setBlankTexture();
        }
    }

    /**
     * mFileName is used as a filesystem path here. A null name makes FileInputStream throw
     * NullPointerException, which is caught on its own and also yields the blank texture.
     */
    public void loadTextureFromDisk()
    {
        try
        {
            InputStream inputStream = new FileInputStream(mFileName);
            setTextureFromStream(inputStream);

        } catch (IOException e)
        {
            LogUtils.QCARLogE("Failed to read texture '" + mFileName + "'" + " from file. Creating a blank texture", e);
            Crashlytics.logException(e);
            LogUtils.LOGI("ContentImage", "Failed to load texture " + mFileName + " from APK. Creating a blank texture " + e.getMessage());
            LogUtils.QCARLogI(e.getMessage());
            setBlankTexture();
        } catch (NullPointerException e)
        {
            LogUtils.QCARLogE("Failed to read texture null file Creating a blank texture", e);
            Crashlytics.logException(e);
            LogUtils.LOGI("ContentImage", "Failed to read texture null file Creating a blank texture " + e.getMessage());
            setBlankTexture();
        }
    }

    /**
     * Same flow as loadTextureFromDisk, but opens a File object instead of the stored name.
     */
    private void setTextureFromFile(File inputFile)
    {

        try
        {
            InputStream inputStream = new FileInputStream(inputFile);
            setTextureFromStream(inputStream);

        } catch (IOException e)
        {
            LogUtils.QCARLogE("Failed to read texture '" + inputFile.getName() + "'" + " from file. Creating a blank texture", e);
            Crashlytics.logException(e);
            LogUtils.LOGI("ContentImage", "Failed to load texture " + inputFile.getName() + " from APK. Creating a blank texture " + e.getMessage());
            LogUtils.QCARLogI(e.getMessage());
            setBlankTexture();
        }
    }

    /**
     * Failure fallback: a single 1x1 pixel, so the 4-byte buffer still matches mWidth * mHeight *
     * mChannels, with mSuccess false to mark the failure.
     */
    private void setBlankTexture()
    {
        mWidth = 1;
        mHeight = 1;
        mChannels = 4;
        byte[] dataBytes = new byte[mWidth * mHeight * mChannels];
        for (int p = 0; p < mWidth * mHeight; p++)
        {
            dataBytes[p * 4] = (byte) 0x00; 
            dataBytes[p * 4 + 1] = (byte) 0x00; 
            dataBytes[p * 4 + 2] = (byte) 0x00; 
            dataBytes[p * 4 + 3] = (byte) 0x01; 
        }

        mData = dataBytes;
        mSuccess = false;
    }

    private void setTextureFromStream(InputStream inputStream) throws IOException
    {

        // Closing the buffered wrapper also closes the stream it wraps.
        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
        // decodeStream returns null for undecodable data, which falls back to the blank texture.
        Bitmap bitMap = BitmapFactory.decodeStream(bufferedStream);
        // Closed before the null check, so the stream is released on both the decoded and the
        // undecodable path.
        bufferedStream.close();
        if (bitMap == null)
        {
            setBlankTexture();
            return;
        }

        // getPixels fills packed ARGB ints row by row, using the bitmap width as the stride.
        int[] data = new int[bitMap.getWidth() * bitMap.getHeight()];
        bitMap.getPixels(data, 0, bitMap.getWidth(), 0, 0, bitMap.getWidth(), bitMap.getHeight());

        byte[] dataBytes = new byte[bitMap.getWidth() * bitMap.getHeight() * 4];// RGBA
        for (int p = 0; p < bitMap.getWidth() * bitMap.getHeight(); p++)
        {
            // Example: colour 0x80FF4020 gives R 0xFF, G 0x40, B 0x20 and A 0x80, because each
            // (byte) cast keeps only the low 8 bits of the shifted value.
            int colour = data[p];

            dataBytes[p * 4] = (byte) (colour >>> 16); // R
            dataBytes[p * 4 + 1] = (byte) (colour >>> 8); // G
            dataBytes[p * 4 + 2] = (byte) colour; // B
            dataBytes[p * 4 + 3] = (byte) (colour >>> 24); // A
        }

        mWidth = bitMap.getWidth();
        mHeight = bitMap.getHeight();
        mChannels = 4;

        mData = dataBytes;
        mSuccess = true;

        // The pixels are already copied into mData, so the bitmap's native memory is freed now
        // rather than at garbage collection.
        bitMap.recycle();
    }

}
