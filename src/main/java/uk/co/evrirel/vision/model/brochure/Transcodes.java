/*
 * Serializable bean of eight string fields, one per rendition of a media item, named by target and
 * quality. It has plain getters and setters and no other logic.
 */
package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;

public class Transcodes  implements Serializable{
	private static final long serialVersionUID = 6622010494400123085L;
	private String somo_http;
	private String web_high_fs;
	private String web_low_fs;
	private String web_high;
	private String web_low;
	private String ipad_high;
	private String ipad_low;
    private String ipad_med;
	public String getSomo_http() {
		return somo_http;
	}
	public void setSomo_http(String somo_http) {
		this.somo_http = somo_http;
	}
	public String getWeb_high() {
		return web_high;
	}
	public void setWeb_high(String web_high) {
		this.web_high = web_high;
	}
	public String getWeb_high_fs() {
		return web_high_fs;
	}
	public void setWeb_high_fs(String web_high_fs) {
		this.web_high_fs = web_high_fs;
	}
	public String getWeb_low_fs() {
		return web_low_fs;
	}
	public void setWeb_low_fs(String web_low_fs) {
		this.web_low_fs = web_low_fs;
	}
	public String getWeb_low() {
		return web_low;
	}
	public void setWeb_low(String web_low) {
		this.web_low = web_low;
	}
	public String getIpad_high() {
		return ipad_high;
	}
	public void setIpad_high(String ipad_high) {
		this.ipad_high = ipad_high;
	}
    public String getIpad_med() { return ipad_med; }
    public void setIpad_med(String ipad_med) { this.ipad_med = ipad_med; }	
	public String getIpad_low() {
		return ipad_low;
	}
	public void setIpad_low(String ipad_low) {
		this.ipad_low = ipad_low;
	}
	
	/**
	 * Joins seven of the eight fields with no separator and leaves out somo_http; each null field
	 * appears as the text "null". For example, ipad_high "a" with all others null gives
	 * "anullnullnullnullnullnull".
	 */
	@Override
	public String toString() {
		
		return ipad_high + ipad_low + ipad_med + web_high + web_low + web_high_fs + web_low_fs;
	}
	

}
