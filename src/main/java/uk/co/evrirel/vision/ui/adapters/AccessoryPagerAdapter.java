/*
 * Shows the features of a wishlist as pages of a view pager and reuses page views that leave the
 * screen. instantiateItem takes a view from the recycle queue or inflates a new one, binds the
 * feature through the helper in the view's tag, and returns the feature itself as the page key.
 * mFeatureViewMap links each key back to its view, so destroyItem can detach that view and queue
 * it for the next page. Pages appear only after setFeatures supplies a list, and getItemPosition
 * lets a new list keep the pages whose features are still in it.
 */
package uk.co.evrirel.vision.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.accessories.AccessoryItemPager;

/**
 * Adapter to bind features on current saved
 * order within pager in Accessory section.
 * Page views are recycled.
 *
 */
public class AccessoryPagerAdapter extends PagerAdapter {

    private List<Feature> mFeatures = Collections.emptyList();
    /**
     * Weak references mean a map entry does not by itself keep a page view alive; a feature listed
     * twice keeps only its newest view here.
     */
    private HashMap<Feature, WeakReference<View>> mFeatureViewMap = new HashMap<>();
    private Queue<View> mRecyclerQueue = new LinkedList<>();
    protected Wishlist mWishlist;

    /**
     * The fraction of the pager's width each page takes, returned for every position; 0.5 would
     * show two pages side by side.
     */
    private float mPageWidth;

    /**
     * Constructor passing wishlist from
     * activity and pagerwidth, multiponent
     * where pager width can be span of two
     * views.
     *
     * @param wishlist
     * @param pageWidth
     * @param title
     */
    public AccessoryPagerAdapter(Wishlist wishlist, float pageWidth, String title) {
        mWishlist = wishlist;
        mPageWidth = pageWidth;
        AnalyticsHelper.trackAccessoryView(title);
    }

    /**
     * Sets list of features
     * for binding.
     *
     * @param features
     */
    public void setFeatures(List<Feature> features) {
        mFeatures = features;

        // A null list is replaced by an empty one, so getCount and getItemPosition never see null.
        if (mFeatures == null) {
            mFeatures = Collections.emptyList();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeatures.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Feature feature = mFeatures.get(position);
        View convertView = getItem(container);

        ((AccessoryItemPager) convertView.getTag()).bindView(feature);

        container.addView(convertView, 0);
        mFeatureViewMap.put(feature, new WeakReference<>(convertView));

        // The page key is the feature, not the view; isViewFromObject and destroyItem resolve it
        // back to the view.
        return feature;
    }

    private View getItem(ViewGroup container) {
        View layout;

        if (mRecyclerQueue.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            layout = inflater.inflate(R.layout.item_accessory_pager, container, false);
            // The helper stored as the tag binds and matches this view through all its later
            // reuses.
            layout.setTag(new AccessoryItemPager(mWishlist, layout));
        } else {
            layout = mRecyclerQueue.poll();
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (!mFeatureViewMap.containsKey(object)) {
            return;
        }

        // The entry is removed even when its view has already been collected, and in that case
        // there is nothing to detach or recycle.
        View layout = mFeatureViewMap.remove(object).get();

        if (layout != null) {
            container.removeView(layout);
            mRecyclerQueue.add(layout);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((AccessoryItemPager)view.getTag()).isFromObject(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // A page whose feature is no longer listed is rebuilt; the others move to their new place.
        int position = mFeatures.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public float getPageWidth(int position) {
        return mPageWidth;
    }
}
