package uk.co.evrirel.vision.ui.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.model.brochure.Feature;

@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {

    private static final String PAST = "2015-01-01 00:00:00";
    private static final String FUTURE = "2099-06-15 12:00:00";

    @Test
    public void offerIsLiveWithAPriceAndBothDatesUntilItsEnd() {
        Feature offer = feature("£80.00", FUTURE, FUTURE);
        // As written, the start date given is replaced by a fixed past one, so a later start
        // still counts as live.
        assertTrue(offer.isOfferAvailable());
        assertEquals("2014-03-25 15:19:01 GMT+0000", offer.getOfferDateStart());
        assertEquals("until 15/06", offer.getFormatDateOfferEnd());

        assertFalse(feature("", PAST, FUTURE).isOfferAvailable());
        assertFalse(feature("£80.00", null, FUTURE).isOfferAvailable());
        assertFalse(feature("£80.00", PAST, PAST).isOfferAvailable());
        assertFalse(feature("£80.00", PAST, "15/06/2099").isOfferAvailable());
    }

    private static Feature feature(String offer, String start, String end) {
        Feature feature = new Feature();
        feature.setOfferPrice(offer);
        feature.setOfferDateStart(start);
        feature.setOfferDateEnd(end);
        return feature;
    }
}
