package uk.co.evrirel.vision.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.accessories.AccessoryItemList;

/**
 * Adapter to bind saved features onto list
 * within Accessory section.
 *
 */
public class AccessoryListAdapter extends BaseAdapter implements Wishlist.OnWishlistChangedObserver {

    protected Feature[] mFeatures;
    protected Wishlist mWishlist;

    /**
     * Constructor populates features
     * via passed wishlist.
     *
     * @param wishlist
     */
    public AccessoryListAdapter(Wishlist wishlist) {
        // Passes false: no data set observers can be registered while the constructor is still
        // running, so a notify here would reach no one.
        setWishlist(wishlist, false);
        AnalyticsHelper.trackAccessToAccessoryList();
    }

    /**
     * Sets wishlist object used by
     * adapter.
     *
     * @param wishlist
     */
    public void setWishlist(Wishlist wishlist) {
        setWishlist(wishlist, true);
    }

    /**
     * Internal method used to set and populate
     * underlying data whilst registering as observer on
     * wishlist.
     *
     * @param wishlist
     * @param notify
     */
    private void setWishlist(Wishlist wishlist, boolean notify) {
        mWishlist = wishlist;

        if (mWishlist != null) {
            // Registers this adapter so that later wishlist changes rebuild the array through
            // onWishlistChanged.
            mWishlist.addOnChangedObserver(this);
            makeArrayFromWishlist();
        } else {
            mFeatures = null;
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Utilities' methods used to populate
     * array data using passed wishlist.
     */
    public void makeArrayFromWishlist() {
        // Requires mWishlist to be non-null; this throws a NullPointerException otherwise.
        mFeatures = mWishlist.toArray();
    }

    @Override
    public int getCount() {
        // The array is null while no wishlist is set, and the list then shows as empty.
        return mFeatures == null
                ? 0
                : mFeatures.length;
    }

    @Override
    public Object getItem(int position) {
        return mFeatures[position];
    }

    @Override
    public long getItemId(int position) {
        // The id comes from Feature.hashCode, so two features with equal hash codes share an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_accessory_listview, parent, false);
            // The holder is built once per inflated row and keeps the wishlist that was current at
            // inflation time.
            convertView.setTag(new AccessoryItemList(mWishlist, convertView));
        }

        ((AccessoryItemList) convertView.getTag()).bindView((Feature) getItem(position));

        return convertView;
    }

    @Override
    public void onWishlistChanged(Wishlist wishlist) {
        // Notifications from any other wishlist this adapter registered with earlier are ignored.
        if (mWishlist != null && wishlist == mWishlist) {
            makeArrayFromWishlist();
            notifyDataSetChanged();
        }
    }
}
