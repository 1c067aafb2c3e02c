package uk.co.evrirel.vision.model.brochure;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base class for mapped Objects.
 */
public class BaseMapping implements Serializable {

    /**
     * For serialization
     */
    @DatabaseField
    private String jsonString;

    /**
     * Populates the json String. For storing the object in the database.
     * @param aString The object as serialized json.
     */
    public void setJsonString(String aString) {
		// Persisted as a database column for mapped subclasses, holding the object's serialized
		// JSON.
		jsonString = aString;
	}

	/**
	 * Gets the json string.
	 * 
	 * @return Returns the json string.
	 */
	public String getJsonString() {
		return jsonString;
	}
}
