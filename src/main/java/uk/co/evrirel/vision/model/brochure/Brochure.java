/*
 * Describes one brochure as an ORMLite row keyed by title, with Jackson-mapped properties. Pages,
 * features and the AR file lists have no columns of their own. copyBrochureDataSet copies the AR
 * XML and data files into the app cache under names derived from the XML reference and returns a
 * one-element trigger set. setUpModeAugmentations walks each page's features and turns each into a
 * content object grouped by marker name. It chooses hotspot, video, gallery, parallax or plain
 * image from what the feature carries.
 */
package uk.co.evrirel.vision.model.brochure;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

import uk.co.evrirel.vision.contenttypes.Content;
import uk.co.evrirel.vision.contenttypes.ContentGallery;
import uk.co.evrirel.vision.contenttypes.ContentHotspot;
import uk.co.evrirel.vision.contenttypes.ContentImage;
import uk.co.evrirel.vision.contenttypes.ContentLinearParallaxImage;
import uk.co.evrirel.vision.contenttypes.ContentVideo;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.util.MD5;
import uk.co.evrirel.vision.util.Util;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

@DatabaseTable
public class Brochure extends BaseMapping {
	
	/** Field/property id. */
	@DatabaseField(id = true)
	@JsonProperty("title")
	private String title;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("name")
	private String name;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("isAdvertisement")
	private boolean isAdvertisement;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("coverMarkerName")
	private String coverMarkerName;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("isAccessory")
	private boolean isAccessory;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("cover")
	private String cover;
	/** Field/property id. */
	@DatabaseField
	private String arXML;
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("arData")
	private String arData;
	
	/** Field/property id. */
	@JsonProperty("arDATs")
	private List<String> arDATs;

	/** Field/property id. */
	@JsonProperty("arXMLs")
	private List<String> arXMLs;
	/** Field/property id. */
	@JsonProperty("pages")
	private List<Page> pages;
	/** Field/property id. */
	private List<Feature> features;
	
	/** Field/property id. */
	@DatabaseField
	@JsonProperty("year")
	private String year;
	
	/** Field/property id. */
	@DatabaseField
	private String season;
	
	/** Field/property id. */
	@DatabaseField
	private String lastModified;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String aTitle) {
		title = aTitle;
	}

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		name = aName;
	}
	
	public String getCoverMarkerName() {
		return coverMarkerName;
	}

	public void setCoverMarkerName(String aMarkerName) {
		coverMarkerName = aMarkerName;
	}
	
	/**
	 * @return the isAdvertisement
	 */
	public boolean isAdvertisement() {
		return isAdvertisement;
	}

	/**
	 * @param isAdvertisement the isAdvertisement to set
	 */
	public void setAdvertisement(boolean isAdvertisement) {
		this.isAdvertisement = isAdvertisement;
	}

	/**
	 * @return the isAccessory
	 */
	public boolean isAccessory() {
		return isAccessory;
	}

	/**
	 * @param isAccessory the isAccessory to set
	 */
	public void setAccessory(boolean isAccessory) {
		this.isAccessory = isAccessory;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String aCoverUrl) {
		cover = aCoverUrl;
	}

	public String getArXML() {
		return arXML;
	}

	public void setArXML(String aArXML) {
		arXML = aArXML;
	}
	
	public String getArData() {
		return arData;
	}

	public String getUrl() {
		// Returns the part of arData before the first "/jcr:", so "/a/b/jcr:content/x" gives
		// "/a/b". Without that marker, the whole string comes back.
		return arData.split("/jcr:").length>0?arData.split("/jcr:")[0]:arData;
	}

	public void setArData(String aArData) {
		arData = aArData;
	}

	/**
	 * Without a list, returns a new list holding only arData.
	 */
	public List<String> getArDATs() {
		// The fallback list is built fresh on each call and not stored, so adding to it does not
		// change the brochure. If arData is null, it holds one null element.
		if (arDATs == null) {
			List<String> single = new ArrayList<String>(1);
			single.add(arData);
			return single;
		}
		return arDATs;
	}

	public void setArDATs(List<String> aArDATs) {
		arDATs = aArDATs;
	}
	
	/**
	 * Without a list, returns a new list holding only arXML.
	 */
	public List<String> getArXMLs() {
		// As with getArDATs, the fallback is rebuilt on each call and changes to it are not kept.
		if (arXMLs == null) {
			List<String> single = new ArrayList<String>(1);
			single.add(arXML);
			return single;
		}
		return arXMLs;
	}

	public void setArXMLs(List<String> aArXMLs) {
		this.arXMLs = aArXMLs;
	}

	public List<Page> getPages() {
		// Unlike the AR lists, the new empty list is stored, so items added to the returned list
		// stay on the brochure.
		if (pages == null) {
			pages = new ArrayList<Page>();
		}
		return pages;
	}

	public void setPages(List<Page> aPages) {
		pages = aPages;
	}

	public List<Feature> getFeatures() {
		if (features == null) {
			features = new ArrayList<Feature>();
		}
		return features;
	}

	public void setFeatures(List<Feature> features) {
		this.features = features;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Serialization identifier.
	 */
	private static final long serialVersionUID = -6868317791952666999L;
	/** Log tag. */
	private static final String TAG = Brochure.class.getSimpleName();

	/**
	 * To help readability in debug.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns null when no title has been set.
		return this.title;
	}

	/**
	 * Gets the TriggerSet required by AR-Engine.
	 * @param ctx Used to create caching path
	 * @return A list holding the new built TriggerSet
	 * @throws IOException Pushes on exceptions
	 */
	public ArrayList<TriggerSet> copyBrochureDataSet(Context ctx)
			throws IOException, NoSuchAlgorithmException {

		// Both cached files are named from the MD5 of the XML reference, so the .xml and .dat
		// copies of one brochure share the stem "brochure" plus hash. Only the XML destination
		// path is recorded on the trigger set. Hashing and copy errors propagate to the caller.
		ArrayList<TriggerSet> dataSet = new ArrayList<TriggerSet>(1);

		TriggerSet triggerSet = new TriggerSet();
		dataSet.add(triggerSet);
		String hash = MD5.encode(this.getArXML());
		File srcXml = ImageLoader.getFileFromUrl(this.getArXML());
		File dstXml = new File(ImageLoader.getCachePath(ctx) + "brochure"
				+ hash + ".xml");
		LogUtils.LOGI("TRIG", "setting path to: " + dstXml.getAbsolutePath());
		Util.copyFile(srcXml, dstXml);
		triggerSet.setDstXmlPath(dstXml.getAbsolutePath());
		File srcDat = ImageLoader.getFileFromUrl(this.getArData());
		File dstDat = new File(ImageLoader.getCachePath(ctx) + "brochure"
				+ hash + ".dat");
		Util.copyFile(srcDat, dstDat);
		return dataSet;
	}
	
	public Map<String,List<Content>> setUpModeAugmentations(MainArActivity activity) throws IOException {
		// Pages without a marker name are skipped. Each feature on a marked page yields exactly
		// one content object, added under that page's marker, so pages sharing a marker name have
		// their content merged into one list.
		Map<String,List<Content>> contentMap = new HashMap<String,List<Content>>();
		List<Page> pages = getPages();
		for (Page page : pages) {
			String markerName = page.getMarkerName();
			LogUtils.LOGD("Audi", "===================>" + page.getMarkerName());
			if (markerName != null) {
				for (Feature feature : page.getFeatures()) {
					LogUtils.LOGD("Audi", "Feature FOUND " + feature.getType());
					// Missing coordinates default to a new Coordinates.
					if (feature.getCoordinates() == null) {
						// Filling in coordinates changes the feature itself, so the branches below
						// can always read X and Y.
						feature.setCoordinates(new Coordinates());
					}
					// A feature with no file reference becomes a hotspot.
					if (feature.getFileReference() == null) {
						LogUtils.LOGD("Audi", "hotspot===>" + markerName);
						ContentHotspot chs = new ContentHotspot(
								this,
								markerName, 
								activity.getAssets(),
								feature);
						
						putContent(contentMap, markerName, chs);
						chs.setActivity(activity);
					} else {
						LogUtils.LOGI("Audi", "other. marker = " + markerName);
						String url;
						// The local file path is resolved before the content type is chosen, so an
						// IOException here ends the whole mapping and no partial map is returned.
						try {
							url = ImageLoader.getFileFromUrl(
									feature.getFileReference()).getAbsolutePath();
					        LogUtils.LOGD("Audi", "file exists " + new File(url).exists());
						} catch (IOException e) {
							throw e;
						}
						String videoUrl = null;
						Transcodes t = feature.getTranscodes();
						if (t != null) {
							videoUrl = t.getSomo_http();
						}
						MultiImageFeature mif = feature.getMultiImageFeature();
						// The order of checks sets precedence. A transcode URL makes a video even
						// if the feature also has a multi-image part, a multi-image part wins over
						// the "360ImageFeature" type, and anything else becomes a plain image.
						if (videoUrl != null) {
							LogUtils.LOGD("Audi", "Video===>" + markerName + " url " + url);
							ContentVideo cv = new ContentVideo(this,
									url,
									markerName,
									feature.getCoordinates().getX(),
									feature.getCoordinates().getY(), 
									videoUrl,
									feature.getPlayInline());

							putContent(contentMap, markerName, cv);
							cv.setActivity(activity);
						}  else if (mif != null) {
							LogUtils.LOGI("Audi", "Gallery===>" + markerName);
							ContentGallery cg = new ContentGallery(
									this,
									url,
									markerName,
									feature.getCoordinates().getX(),
									feature.getCoordinates().getY(),
									mif.getImages());
							putContent(contentMap, markerName, cg);
							cg.setActivity(activity);
						} else if ("360ImageFeature".equals(feature.getType())) {
							LogUtils.LOGI("Audi", "Content ContentLinearParallaxImage ===>" + markerName);
							ContentLinearParallaxImage parallaxImage = new ContentLinearParallaxImage(
									this,
									url, 
									null,
									markerName, 
									feature.getCoordinates().getX(), 
									feature.getCoordinates().getY(), 
									feature.getFileReference());
							putContent(contentMap, markerName, parallaxImage);
							parallaxImage.setActivity(activity);
						} else {
							LogUtils.LOGI("Audi", "Content Normal Image ===>" + markerName);
							ContentImage ci = new ContentImage(
									url, 
									null,
									markerName, 
									feature.getCoordinates().getX(), 
									feature.getCoordinates().getY());
							// The plain image is the only content kind that is not given the
							// activity.
							putContent(contentMap, markerName, ci);
						} 
					}
				}
			}
		}
		return contentMap;
	}
	
	/**
	 * Creates the marker's list on first use and then appends, keeping each list in the order
	 * features were met.
	 */
	private void putContent(Map<String,List<Content>> map, String markerName, Content c) {
		List<Content> content;
		content = map.get(markerName);
		if (content == null) {
			content = new ArrayList<Content>();
			map.put(markerName, content);
		}
		content.add(c);
	}
}
