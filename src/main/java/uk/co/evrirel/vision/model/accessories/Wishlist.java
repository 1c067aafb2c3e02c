/*
 * Keeps a set of features keyed by part number and tells weakly held observers after every add,
 * remove or clear. It also forwards detail requests to a weakly held host. Because both links are
 * weak, the list never keeps an observer or host alive, so callers must hold them strongly
 * elsewhere. Contents can be exported as a JSON array built from each feature, or as a parts
 * string through a custom serializer.
 */
package uk.co.evrirel.vision.model.accessories;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;

import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ws.serialisers.FeatureSerializer;

public class Wishlist extends HashMap<String, Feature> {
	
	public interface DetailDialogHost {
		public void showAccessoryDetailDialog(Wishlist wishlist, Feature detailed);
	}
	
	public interface OnWishlistChangedObserver {
		public void onWishlistChanged(Wishlist accessories);
	}
	
	private static final long serialVersionUID = -6709801628368331300L;

	private WeakReference<DetailDialogHost> mHost;
	private LinkedList<WeakReference<OnWishlistChangedObserver>> mObservers = new LinkedList<WeakReference<OnWishlistChangedObserver>>();
	
	public Wishlist(DetailDialogHost host) {
		mHost = new WeakReference<DetailDialogHost>(host);
	}
	
	public Wishlist(DetailDialogHost host, Feature firstItem) {
		mHost = new WeakReference<DetailDialogHost>(host);
		this.add(firstItem);
	}
	
	/**
	 * Toggles membership by part number and returns true when the feature was added, false when it
	 * was removed.
	 */
	public boolean addRemove(Feature toAdd) {
		boolean added = true;
		if (containsKey(toAdd.getPartNumber())) {
			remove(toAdd);
			added = false;
		} else {
			add(toAdd);
		}
		return added;
	}

	/**
	 * Returns true only when an entry with the same part number was already present and got
	 * replaced, which is the reverse of Collection.add. Observers are notified in every case.
	 */
	public boolean add(Feature object) {
		Feature result = super.put(object.getPartNumber(), object);
		notifyObservers();
		return (result != null);
	}
	
	/**
	 * Returns true when an entry was removed; observers are notified even when nothing matched.
	 */
	public boolean remove(Feature object) {
		Feature result = super.remove(object.getPartNumber());
		notifyObservers();
		return (result != null);
	}

	public boolean contains(Feature feature) {
		return containsKey(feature.getPartNumber());
	}

	@Override
	public void clear() {
		super.clear();
		notifyObservers();
	}

	/**
	 * Dead references are gathered first and removed after the loop, because removing from the
	 * LinkedList while iterating it would throw ConcurrentModificationException.
	 */
	public void notifyObservers() {
		ArrayList<WeakReference<OnWishlistChangedObserver>> delenda = new ArrayList<WeakReference<OnWishlistChangedObserver>>();
		for (WeakReference<OnWishlistChangedObserver> wobserver : mObservers) {
			OnWishlistChangedObserver observer = wobserver.get();
			if (observer != null) {
				observer.onWishlistChanged(this);
			} else {
				delenda.add(wobserver);
			}
		}
		for (WeakReference<OnWishlistChangedObserver> wobserver : delenda) {
			mObservers.remove(wobserver);
		}
	}
	
	/**
	 * Does nothing when the host has been collected.
	 */
	public void showDetailDialog(Feature detailed) {
		if (mHost != null) {
			DetailDialogHost host = mHost.get();
			if (host != null) {
				host.showAccessoryDetailDialog(this, detailed);
			}
		}
	}

	public void addOnChangedObserver(OnWishlistChangedObserver observer) {
		mObservers.add(new WeakReference<OnWishlistChangedObserver>(observer));
	}
	
	public String getWishlistJsonString() {
		return getWishlistJson().toString();
	}
	
	/**
	 * Element order follows HashMap iteration, not the order in which features were added.
	 */
	public ArrayNode getWishlistJson() {
		JsonNodeFactory manufactory = JsonNodeFactory.instance;
		ArrayNode node = new ArrayNode(manufactory);
		for (Feature feature : this.values()) {
			node.add(feature.getWishlistJson(manufactory));
		}
		return node;
	}
	
	/**
	 * Any serialization failure is printed and yields an empty string instead of an exception.
	 */
	public String toPartsString() {
		String result;
		try {
	        ObjectMapper mapper = new ObjectMapper();
	        SimpleModule module = new SimpleModule("SimpleModule", new Version(1, 0, 0, null));
	        FeatureSerializer s = new FeatureSerializer();
	        module.addSerializer(Feature.class, s);
	        mapper.registerModule(module);

	        result = mapper.writeValueAsString(this.values());
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	public Feature[] toArray() {
		return values().toArray(new Feature[size()]);
	}
}
