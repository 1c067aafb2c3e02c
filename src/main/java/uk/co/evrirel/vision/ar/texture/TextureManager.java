/*
 * Caches Texture objects by file name, in one weak-reference map for asset textures and one for
 * disk textures, and registers loaded textures with native code under an index. createOrGetTexture
 * returns the live Texture for a name or makes a new one, which takes the next position in
 * mTextureList. The load methods decode the texture, then pass it to storeNatively, which calls
 * onEntryCreated and drops the Java copy of the pixels. onDestroy and onCreate toggle a flag that
 * makes storeNatively skip registration.
 */
package uk.co.evrirel.vision.ar.texture;

import android.content.res.AssetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextureManager
{
    /**
     * Keyed by file name. Values are weak, so a texture nobody else holds can be collected; a
     * later lookup then creates a fresh one.
     */
    private final ConcurrentHashMap<String, WeakReference<Texture>> mDiscTextures = new ConcurrentHashMap<String, WeakReference<Texture>>();
    private final ConcurrentHashMap<String, WeakReference<Texture>> mAssetTextures = new ConcurrentHashMap<String, WeakReference<Texture>>();
    /**
     * Every texture created here, in creation order; an entry's position is that texture's mIndex.
     * This class only appends to it, so indices stay unique even after clear().
     */
    private ArrayList<WeakReference<Texture>> mTextureList; 
    /**
     * While true, loaded textures are not registered natively and the load methods return null.
     */
    private boolean mDestroyed;

    public TextureManager()
    {
        mDestroyed = Boolean.FALSE;
        mTextureList = new ArrayList<WeakReference<Texture>>();
    }

    public Texture createFromAsset(String fileName)
    {
        // Creates or fetches the Texture without decoding it; it can be loaded afterwards through
        // loadFromAsset(Texture, AssetManager).
        clean();
        Texture texture = createOrGetTexture(mAssetTextures, fileName);
        texture.mIsFromAsset = true;
        return texture;
    }

    public Texture createFromDisk(String fileName)
    {
        clean();
        Texture texture = createOrGetTexture(mDiscTextures, fileName);
        texture.mIsFromAsset = false;
        return texture;
    }

    /**
     * Looks only in the asset map, so the same name used with loadFromDisk gets a separate Texture
     * with its own index.
     */
    public Texture loadFromAsset(String fileName, AssetManager assetManager)
    {
        Texture texture = createOrGetTexture(mAssetTextures, fileName);
        return loadFromAsset(texture, assetManager);
    }

    public Texture loadFromAsset(Texture texture, AssetManager assetManager)
    {
        Texture textureToSendThroughJNI = texture;
        textureToSendThroughJNI.loadTextureFromAsset(assetManager);
        // Returns null while the manager is destroyed, even though the texture was still decoded.
        textureToSendThroughJNI = storeNatively(textureToSendThroughJNI);
        return textureToSendThroughJNI;
    }

    public Texture loadFromDisk(String fileName)
    {
        Texture texture = createOrGetTexture(mDiscTextures, fileName);
        return loadFromDisk(texture);
    }

    public Texture loadFromDisk(Texture texture)
    {
        Texture textureToSendThroughJNI = texture;
        textureToSendThroughJNI.loadTextureFromDisk();
        textureToSendThroughJNI = storeNatively(textureToSendThroughJNI);
        return textureToSendThroughJNI;
    }

    /**
     * Passes the decoded texture to native code under its index, then nulls mData so the Java
     * array can be collected; after that getData() returns null. While destroyed, the data is
     * kept, nothing is registered and null is returned.
     */
    private Texture storeNatively(Texture textureToSendThroughJNI)
    {
        Texture returnValue = textureToSendThroughJNI;
        if (true == mDestroyed)
        {
            returnValue = null;
        } else
        {
            onEntryCreated(textureToSendThroughJNI.mIndex, textureToSendThroughJNI);
            textureToSendThroughJNI.mData = null;
        }
        return returnValue;
    }

    private Texture createOrGetTexture(ConcurrentHashMap<String, WeakReference<Texture>> textureMap, String fileName)
    {
        Texture texture = null;

        // The key can exist while its reference has been cleared by the collector, so both a
        // missing key and a null get() lead to a new Texture.
        if (textureMap.containsKey(fileName))
        {
            WeakReference<Texture> w = textureMap.get(fileName);
            texture = w.get();
        }

        if (texture == null)
        {
            texture = new Texture(fileName);
            // put overwrites any cleared reference left under this name.
            textureMap.put(fileName, new WeakReference<Texture>(texture));
            // A replacement texture gets a new index; the collected one keeps its old slot in
            // mTextureList.
            addTextureToTextureList(texture);
        }
        return texture;
    }

    private void addTextureToTextureList(Texture newTexture)
    {
        // The index is read before the add, so with 3 entries in the list the new texture gets
        // index 3.
        newTexture.mIndex = mTextureList.size();
        mTextureList.add(new WeakReference(newTexture));
    }

    public void clean()
    {
        clean(mDiscTextures);
        clean(mAssetTextures);
    }

    /**
     * Removes map entries whose stored reference is null, using iterator.remove so the entry can
     * be deleted during the iteration.
     */
    private void clean(ConcurrentHashMap<String, WeakReference<Texture>> purgandum)
    {
        Iterator<Map.Entry<String, WeakReference<Texture>>> iterator = purgandum.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, WeakReference<Texture>> item = iterator.next();
            if (item.getValue() == null)
            {
                iterator.remove();
            }
        }
    }

    /**
     * Empties both name maps only; mTextureList and the native entries are left as they are, so
     * later textures still get fresh indices.
     */
    public void clear()
    {
        mDiscTextures.clear();
        mAssetTextures.clear();
    }

    /**
     * Counts map entries, which can include names whose texture has already been collected.
     */
    public int size()
    {
        return (mDiscTextures.size() + mAssetTextures.size());
    }

    /**
     * Returns the live list itself, not a snapshot.
     */
    public ArrayList<WeakReference<Texture>> getTextures()
    {
        return mTextureList;
    }

    public Texture[] getTextureArray()
    {
        // Collects only textures still reachable and skips cleared references, so positions in the
        // returned array need not match mIndex.
        ArrayList<Texture> output = new ArrayList<Texture>(mTextureList.size());
        for (WeakReference<Texture> wt : mTextureList)
        {
            if (wt == null)
            {
                continue;
            }
            Texture t = wt.get();
            if (t == null)
            {
                continue;
            }
            output.add(t);
        }
        return output.toArray(new Texture[output.size()]);
    }

    public native void onPostTextureLoad();

    private native void onEntryCreated(int index, Texture texture);

    private native void onEntryRemoved(int index);

    /*
     * threading/cleanup code
     */

    public void releaseTexturesMemory()
    {
        // Only reachable textures are removed natively, each by its own mIndex; collected ones are
        // skipped.
        Texture[] textures = getTextureArray();
        if (textures != null && textures.length != 0)
        {
            for (Texture item : textures)
            {
                onEntryRemoved(item.mIndex);
            }
        }
    }

    /**
     * Only sets the flag; textures already registered are not released here.
     */
    public void onDestroy()
    {
        mDestroyed = Boolean.TRUE;
    }

    public void onCreate()
    {
        mDestroyed = Boolean.FALSE;
    }

    public boolean isDestroyed()
    {
        return mDestroyed;
    }

}
