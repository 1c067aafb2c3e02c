/*
 * Reads a Dealer from nested JSON, centre to location to address and opening hours, then
 * round-trips it through Java serialization and checks the street and the grouped sales hours on
 * the copy.
 */
package uk.co.evrirel.vision.model.dealers;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.ws.volley.JacksonMapper;

@RunWith(RobolectricTestRunner.class)
public class DealerTest {

    @Test
    public void aDealerWithItsAddressAndHoursSurvivesSerialization() throws Exception {
        Dealer dealer = JacksonMapper.object(("{'dealerName':'Leeds','centre':{'centreLocations':[{'address':{'street':'Wellington St'},"
                + "'centreOpenHours':[{'type':'SALES','openHours':[{'day':'MON','openingHours':'9-5'}]}]}]}}").replace('\'', '"'), Dealer.class);
        assertEquals(1, dealer.getSalesHours().size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeObject throws NotSerializableException if any object it reaches is not
        // Serializable, so Dealer and every nested type must be.
        new ObjectOutputStream(bytes).writeObject(dealer);
        Dealer copy = (Dealer) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Wellington St", copy.getStreet());
        // The copy still gives the grouped row, so the hours survive the round trip along with the
        // address.
        assertEquals(Pair.create("MON", "9-5"), copy.getSalesHours().get(0));
    }
}
