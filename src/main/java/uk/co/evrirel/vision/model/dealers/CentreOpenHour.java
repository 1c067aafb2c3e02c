package uk.co.evrirel.vision.model.dealers;

import android.text.TextUtils;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class CentreOpenHour implements Serializable {

    public static final String TYPE_SERVICE = "SERVICE";
    public static final String TYPE_SALES = "SALES";

    @JsonProperty("type")
    public String type;

    @JsonProperty("openHours")
    public List<CentreOpenHour.OpenHour> openHours;

    private transient List<Pair<String, String>> openHoursGrouped;

    /**
     * Returns the opening hours with consecutive days that share the same hours grouped
     * in a single row. The first element of each pair is the day or day range, like MON - SAT.
     * The second element is the opening hours of that range.
     * The result is computed once and cached.
     *
     * @return A list with pairs of range - hour.
     */
    public List<Pair<String, String>> getOpenHoursGrouped() {
        // The result is cached after the first call, so later changes to openHours are not
        // reflected.
        if (openHoursGrouped != null) return openHoursGrouped;
        openHoursGrouped = new ArrayList<>();

        // A null or empty openHours list gives an empty list, and that empty list is cached too.
        if (openHours != null && openHours.size() > 0) {
            Pair<String,String> pair = new Pair<>(openHours.get(0).day, openHours.get(0).openingHours);

            for (int i = 1; i < openHours.size(); i++) {
                OpenHour openHour = openHours.get(i);
                // Only neighbouring entries merge, in list order. For example, MON 9-5, TUE 9-5,
                // WED 9-1, THU 9-5 gives ("MON - TUE", "9-5"), ("WED", "9-1"), ("THU", "9-5").
                if (TextUtils.equals(pair.second, openHour.openingHours)) {
                    continue; // same opening
                }
                String firstElement;

                // When the range began on the previous entry, it is a single day and no " - " is
                // added.
                if (TextUtils.equals(pair.first, openHours.get(i - 1).day)) {
                    firstElement = pair.first;
                } else {
                    firstElement = pair.first + " - " + openHours.get(i - 1).day;
                }
                Pair<String,String> newPair = new Pair<>(firstElement, pair.second);
                openHoursGrouped.add(newPair);
                pair = new Pair<>(openHour.day, openHour.openingHours);

            }
            String lastDay = openHours.get(openHours.size() - 1).day;
            openHoursGrouped.add(TextUtils.equals(pair.first, lastDay) ? pair
                    : new Pair<>(pair.first + " - " + lastDay, pair.second));
        }

        return openHoursGrouped;
    }

    public static class OpenHour implements Serializable {
        @JsonProperty("day")
        public String day;

        @JsonProperty("openingHours")
        public String openingHours;
    }
}
