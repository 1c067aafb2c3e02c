/*
 * Custom Jackson serialiser that writes a Feature as a JSON object of four string fields,
 * productCode, normalPrice, offerPrice and offerDataEnd, taken from the part number, price, offer
 * price and formatted offer end date getters; no other Feature data is written.
 */
package uk.co.evrirel.vision.ws.serialisers;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import uk.co.evrirel.vision.model.brochure.Feature;

public class FeatureSerializer extends JsonSerializer<Feature> {

    @Override
    public void serialize(Feature feature, JsonGenerator jgen, SerializerProvider provider)
            throws IOException,
            JsonProcessingException {

        jgen.writeStartObject();
        jgen.writeStringField("productCode", feature.getPartNumber());
        jgen.writeStringField("normalPrice", feature.getPrice());
        jgen.writeStringField("offerPrice", feature.getOfferPrice());
        jgen.writeStringField("offerDataEnd", feature.getFormatDateOfferEnd());
        jgen.writeEndObject();
    }
}
