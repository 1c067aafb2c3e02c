/*
 * Serializable holder for a trigger count and two file references, read from the JSON keys size,
 * ARxml and ARdat. It also keeps a destination XML path that is set locally, either by
 * setDstXmlPath or from brochure.getArData() in the Brochure constructor.
 */
package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TriggerSet implements Serializable {

	private static final long serialVersionUID = 1986139985181190246L;
	@JsonProperty("size")
	private int mSize;
	@JsonProperty("ARxml")
	private String mARxml;
	@JsonProperty("ARdat")
	private String mARdat;
	private String mDstXmlPath;
	
	public TriggerSet() {

	}
	
	public TriggerSet(Brochure brochure) {
		mDstXmlPath = brochure.getArData();
	}
	
	/**
	 * Returns the value mapped from "size", which is 0 when it was never set, since the field is a
	 * primitive int.
	 */
	public int getTriggerCount() {
		return mSize;
	}
	
	public String getARxml() {
		return mARxml;
	}
	
	public String getARdat() {
		return mARdat;
	}

	public void setDstXmlPath(String path) {
		mDstXmlPath = path;
	}
	
	public String getDstXmlPath() {
		return mDstXmlPath;
	}
}
