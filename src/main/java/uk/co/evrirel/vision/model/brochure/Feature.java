/*
 * Holds one brochure feature as a serializable bean: its media references, text, prices and offer
 * window, plus lists of nested features, media and tables. Offer dates are kept as strings in the
 * pattern yyyy-MM-dd HH:mm:ss and read as GMT. getOfferDateEndDate, getFormatDateOfferEnd and
 * isOfferAvailable all parse them through getDateFromStringDates, and each handles a parse failure
 * in its own way. getWishlistJson copies the part number, prices and raw offer end into a Jackson
 * ObjectNode.
 */
package uk.co.evrirel.vision.model.brochure;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import uk.co.evrirel.vision.util.LogUtils;

public class Feature implements Serializable {
	private static final long serialVersionUID = 4304716594538692266L;
	
	private static final String TAG = Feature.class.getSimpleName();
	String type;
	String video;
	String keyframe;
	boolean playInline = false;
	String fileReference;
	MultiImageFeature multiImageFeature;
	Coordinates coordinates;
	Transcodes transcodes;
	String title;
	String text;
	String price;
	String offerPrice;
	String offerDateStart;
	String offerDateEnd;
	String partNumber;
	String termsAndConditionsCopy;
	private String size;
	private String installation;
	private String aftercare;
	/**
	 * The three lists start empty, so their getters return a non-null list until a setter replaces
	 * it, possibly with null.
	 */
	List<Feature> relatedFeatures= new ArrayList<Feature>();
	List<Table> tables= new ArrayList<Table>();
	List<Feature> media = new ArrayList<Feature>();

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getVideo() {
		return video;
	}
	public void setVideo(String video) {
		this.video = video;
	}
	public String getKeyframe() {
		return keyframe;
	}
	public void setKeyframe(String keyframe) {
		this.keyframe = keyframe;
	}
	public boolean getPlayInline() {
		return playInline;
	}
	public void setPlayInline(boolean playInline) {
		this.playInline = playInline;
	}
	public String getFileReference() {
		return fileReference;
	}
	public void setFileReference(String fileReference) {
		this.fileReference = fileReference;
	}
	public MultiImageFeature getMultiImageFeature() {
		return multiImageFeature;
	}
	public void setMultiImageFeature(MultiImageFeature multiImageFeature) {
		this.multiImageFeature = multiImageFeature;
	}
	public Coordinates getCoordinates() {
		return coordinates;
	}
	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}
	public Transcodes getTranscodes() {
		return transcodes;
	}
	public void setTranscodes(Transcodes transcodes) {
		// Writes an info log under the tag "BROCHURE" on every call before storing the value.
		LogUtils.LOGI("BROCHURE","setting transcodes");
		this.transcodes = transcodes;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getInstallation() {
		return installation;
	}
	public void setInstallation(String installation) {
		this.installation = installation;
	}
	public String getAftercare() {
		return aftercare;
	}
	public void setAftercare(String aftercare) {
		this.aftercare = aftercare;
	}
	public String getPartNumber() {
		return partNumber;
	}
	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}
	public List<Feature> getRelatedFeatures() {
		return relatedFeatures;
	}
	public void setRelatedFeatures(List<Feature> relatedFeatures) {
		this.relatedFeatures = relatedFeatures;
	}
	public List<Table> getTables() {
		return tables;
	}
	public void setTables(List<Table> tables) {
		this.tables = tables;
	}
	public List<Feature> getMedia() {
		return media;
	}
	public void setMedia(List<Feature> media) {
		this.media = media;
	}
	
	/**
	 * The field is package-private and has no setter here, so code outside the package can read it
	 * but cannot change it.
	 */
	public String getTermsAndConditionsCopy() {
		return termsAndConditionsCopy;
	}
	public String getOfferPrice() {
		return offerPrice;
	}
	public void setOfferPrice(String offerPrice) {
		this.offerPrice = offerPrice;
	}
	public String getOfferDateStart() {
		return offerDateStart;
	}
	
	public void setOfferDateStart(String offerDateStart) {
		this.offerDateStart = offerDateStart;
	}
	
	public String getOfferDateEnd() {
		return offerDateEnd;
	}
	
	public void setOfferDateEnd(String offerDateEnd) {
		this.offerDateEnd = offerDateEnd;
	}
	
	/**
	 * Returns null when offerDateEnd is null or does not match the pattern, because any exception
	 * from the parse is dropped.
	 */
	public Date getOfferDateEndDate() {	
		Date date = null;		
		try {
			date = getDateFromStringDates(offerDateEnd);
		} catch (Exception e) {		
		}
		return date;
	}
	
	/**
	 * The result shows a two-digit day then a two-digit month, formatted in the device's default
	 * time zone rather than GMT. An end of 23:30 GMT can therefore show the next day's date on a
	 * device ahead of GMT. If parsing throws, result keeps its initial null and null is returned.
	 */
	public String getFormatDateOfferEnd(){
				
		String result = null;
		try {
			Date offerDate = getDateFromStringDates(offerDateEnd);
									
			if (offerDate == null){
				result="";
			} else {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
				result = "until " + df.format(offerDate);
			}
		} catch (Exception e) {		
		}		
		return result;			
	}
	
	/**
	 * True only when the offer price and both dates are non-empty and the current time lies within
	 * them. Any exception is logged and gives false.
	 */
	public boolean isOfferAvailable(){
		boolean offerAvailable = false;
		
		try{
			// TextUtils.isEmpty treats both null and "" as empty, so nothing is parsed unless all
			// three strings have text.
			if ((!TextUtils.isEmpty(offerPrice)) &&  (!TextUtils.isEmpty(offerDateStart)) && (!TextUtils.isEmpty(offerDateEnd))){				
				Date startDate = getDateFromStringDates(offerDateStart);
				Date endDate = getDateFromStringDates(offerDateEnd);
				long currentDate = Calendar.getInstance().getTimeInMillis();
				// The start is inclusive and the end exclusive, so at the exact end instant the
				// offer is already over. Both sides are epoch milliseconds, so the device time
				// zone does not change the outcome.
				if((startDate.getTime() <= currentDate) && (currentDate < endDate.getTime())) {
					offerAvailable = true;
				} else {
					offerAvailable = false;
				}
			} else {						
				offerAvailable = false;
			}
		} catch (Exception e){
			// A date string that does not match the pattern ends up here, so a malformed start or
			// end reads as no offer.
			LogUtils.LOGE(TAG, "Is Offer Available: ", e);
			offerAvailable = false;
		}		
		return offerAvailable;
	}
	
	/**
	 * A new formatter is built on each call, so no formatter state is shared between callers. The
	 * time zone is fixed to GMT, so "12:00:00" means noon GMT whatever the device zone. A string
	 * whose start does not match the pattern throws ParseException.
	 */
	private Date getDateFromStringDates(String date) throws Exception{
		Date result = null;			
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone( TimeZone.getTimeZone("GMT") );
		result = sdf.parse(date);	
		
		return result;
	}
	
	/**
	 * Each value is copied as the stored string. The key offerDataEnd carries the unparsed
	 * offerDateEnd text, not a Date. The caller's factory is passed to the node.
	 */
	public ObjectNode getWishlistJson( JsonNodeFactory manufactory) {
		ObjectNode json = new ObjectNode(manufactory);
		json.put("productCode", partNumber);
		json.put("normalPrice", price);
		json.put("offerPrice", offerPrice);
		json.put("offerDataEnd", offerDateEnd);
		
		return json;
	}
	
	/**
	 * Labels and values are joined with no separator, and null fields are left out. For example,
	 * type "video" and title "Intro" with no file reference give "Type videoTitle Intro".
	 */
	@Override
	public String toString() {		
		StringBuilder sb = new StringBuilder();
		if (type != null){
			sb.append("Type ");
			sb.append(type);
		}
		if (fileReference != null){
			sb.append("FileReference ");
			sb.append(fileReference);
		}
		if (title != null){
			sb.append("Title ");
			sb.append(title);
		}
		return sb.toString();
	}
}
