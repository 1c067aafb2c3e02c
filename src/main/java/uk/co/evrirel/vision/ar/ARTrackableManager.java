package uk.co.evrirel.vision.ar;

import android.content.res.AssetManager;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.ar.texture.TextureManager;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * Registry of the trackables, one per image target named in the dataset XML of the current
 * trigger sets, in the order the tracker loads them, so an index into getTrackables() is the
 * tracker's target index. Holds the app's one TextureManager and, for the switch from cover to
 * brochure mode and back, a stack of saved trigger-set lists. The trackables array is replaced
 * whole, because the GL thread reads it every frame.
 */
public class ARTrackableManager
{
    private static final String TAG = ARTrackableManager.class.getSimpleName();

    private static ARTrackableManager sInstance;
    private static final ArrayDeque<List<TriggerSet>> sSavedTriggerSets = new ArrayDeque<List<TriggerSet>>();

    private final TextureManager mTextures = new TextureManager();
    private List<TriggerSet> mTriggerSets = new ArrayList<TriggerSet>();
    private final LinkedHashMap<String, ARTrackable> mByName = new LinkedHashMap<String, ARTrackable>();
    private volatile ARTrackable[] mTrackables = new ARTrackable[0];

    public static synchronized ARTrackableManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ARTrackableManager();
        }
        return sInstance;
    }

    public void onCreate()
    {
        mTextures.onCreate();
    }

    /**
     * The instance is kept, so a texture load still running meets the destroyed TextureManager.
     */
    public static synchronized void onDestroy()
    {
        if (sInstance != null)
        {
            sInstance.mTextures.onDestroy();
            sInstance.setTriggerSets(new ArrayList<TriggerSet>());
        }
        sSavedTriggerSets.clear();
    }

    /**
     * Saves the current trigger sets for pop; the current trackables stay as they are.
     */
    public static synchronized void push()
    {
        sSavedTriggerSets.push(new ArrayList<TriggerSet>(getInstance().getTriggerSets()));
    }

    /**
     * Goes back to the saved trigger sets, or rebuilds the current ones when none are saved, so
     * the setup that follows starts from trackables without augmentations.
     */
    public static synchronized void pop()
    {
        ARTrackableManager manager = getInstance();
        manager.setTriggerSets(sSavedTriggerSets.isEmpty() ? manager.getTriggerSets() : sSavedTriggerSets.pop());
    }

    /**
     * Unloads the videos of the current trackables and builds new trackables, without
     * augmentations, from the targets of each set's local dataset XML. A set whose XML is missing
     * or unreadable adds none.
     */
    public synchronized void setTriggerSets(List<TriggerSet> triggerSets)
    {
        mTriggerSets = new ArrayList<TriggerSet>(triggerSets);
        for (ARTrackable trackable : mTrackables)
        {
            if (trackable.getVideoPlayerHelper() != null)
            {
                trackable.getVideoPlayerHelper().unload();
            }
        }
        mByName.clear();
        for (TriggerSet triggerSet : mTriggerSets)
        {
            // Sets without a local path are skipped, as LoadTrackerTask skips them.
            if (!TextUtils.isEmpty(triggerSet.getDstXmlPath()))
            {
                for (String name : readTargetNames(triggerSet.getDstXmlPath()))
                {
                    if (!mByName.containsKey(name))
                    {
                        mByName.put(name, new ARTrackable(name));
                    }
                }
            }
        }
        mTrackables = mByName.values().toArray(new ARTrackable[mByName.size()]);
    }

    private static List<String> readTargetNames(String xmlPath)
    {
        List<String> names = new ArrayList<String>();
        try
        {
            NodeList targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath))
                    .getElementsByTagName("ImageTarget");
            for (int i = 0; i < targets.getLength(); i++)
            {
                names.add(((Element) targets.item(i)).getAttribute("name"));
            }
        } catch (IOException | SAXException | ParserConfigurationException e)
        {
            LogUtils.LOGE(TAG, "Cannot read dataset " + xmlPath, e);
        }
        return names;
    }

    public synchronized List<TriggerSet> getTriggerSets()
    {
        return mTriggerSets;
    }

    public ARTrackable[] getTrackables()
    {
        return mTrackables;
    }

    public synchronized ARTrackable getTrackable(String name)
    {
        ARTrackable trackable = mByName.get(name);
        if (trackable == null)
        {
            throw new IllegalArgumentException("No trackable named " + name);
        }
        return trackable;
    }

    public synchronized boolean isTrackableExist(String name)
    {
        return mByName.containsKey(name);
    }

    /**
     * Only reached through the reset of a running tracker: fresh trackables from the same sets,
     * and the textures released natively.
     */
    public synchronized void resetTracker()
    {
        setTriggerSets(mTriggerSets);
        mTextures.releaseTexturesMemory();
    }

    /**
     * A missing name throws IllegalArgumentException, which ContentImage takes as "no image".
     */
    public synchronized Texture makeTextureFromAsset(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            throw new IllegalArgumentException("No texture asset name");
        }
        return mTextures.createFromAsset(name);
    }

    public synchronized Texture makeTextureFromDisk(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            throw new IllegalArgumentException("No texture file path");
        }
        return mTextures.createFromDisk(path);
    }

    /**
     * Decodes the texture and hands it to native code; null once the manager is destroyed.
     */
    public Texture loadTexture(Texture texture, AssetManager assetManager)
    {
        return texture.mIsFromAsset ? mTextures.loadFromAsset(texture, assetManager) : mTextures.loadFromDisk(texture);
    }

    public void onPostTextureLoad()
    {
        mTextures.onPostTextureLoad();
    }

    public List<WeakReference<Texture>> getTextures()
    {
        return mTextures.getTextures();
    }

    public synchronized Texture[] getTextureArray()
    {
        return mTextures.getTextureArray();
    }
}
