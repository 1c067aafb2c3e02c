/*
 * Reads a SALES opening-hours record from JSON and checks getOpenHoursGrouped, which turns runs of
 * adjacent days with equal hours into one row labelled "first - last".
 */
package uk.co.evrirel.vision.model.dealers;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.ws.volley.JacksonMapper;

@RunWith(RobolectricTestRunner.class)
public class CentreOpenHourTest {

    private static List<Pair<String, String>> grouped(String days) {
        // days is the comma-separated body of the openHours array; "" gives an empty array.
        String json = "{\"type\":\"SALES\",\"openHours\":[" + days + "]}";
        return JacksonMapper.object(json, CentreOpenHour.class).getOpenHoursGrouped();
    }

    private static String day(String day, String hours) {
        return "{\"day\":\"" + day + "\",\"openingHours\":\"" + hours + "\"}";
    }

    @Test
    public void neighbouringDaysWithTheSameHoursShareOneRow() {
        // MON and TUE share 9-5 and join; WED's 9-1 ends that run; THU's 9-5 starts a new row even
        // though MON had the same hours; SAT and SUN join on Closed. That makes 4 rows.
        List<Pair<String, String>> rows = grouped(day("MON", "9-5") + "," + day("TUE", "9-5") + ","
                + day("WED", "9-1") + "," + day("THU", "9-5") + "," + day("SAT", "Closed") + ","
                + day("SUN", "Closed"));
        assertEquals(4, rows.size());
        assertEquals(Pair.create("MON - TUE", "9-5"), rows.get(0));
        assertEquals(Pair.create("WED", "9-1"), rows.get(1));
        assertEquals(Pair.create("THU", "9-5"), rows.get(2));
        assertEquals(Pair.create("SAT - SUN", "Closed"), rows.get(3));
    }

    @Test
    public void noHoursGiveNoRows() {
        assertEquals(0, grouped("").size());
    }
}
