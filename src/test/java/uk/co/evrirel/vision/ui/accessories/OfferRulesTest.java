/*
 * Checks when a Feature's offer counts as live and how its end date is shown. The offer needs a
 * non-empty price, a start date already passed, and an end date still ahead in the year-month-day
 * time form.
 */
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

    /**
     * Dates in the form the Feature setters take, one long past and one far ahead.
     */
    private static final String PAST = "2015-01-01 00:00:00";
    private static final String FUTURE = "2099-06-15 12:00:00";

    @Test
    public void offerIsLiveWithAPriceAndBothDatesUntilItsEnd() {
        Feature offer = feature("£80.00", PAST, FUTURE);
        assertTrue(offer.isOfferAvailable());
        assertEquals(PAST, offer.getOfferDateStart());
        // The end date shows as day/month: 2099-06-15 gives "until 15/06".
        assertEquals("until 15/06", offer.getFormatDateOfferEnd());

        // An offer that has not yet started is not live.
        assertFalse(feature("£80.00", FUTURE, "2099-12-31 00:00:00").isOfferAvailable());

        // An empty price, a missing start, an end already passed, or an end in another format each
        // make the offer unavailable.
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
