/*
 * Holds the brochure listing read from JSON, grouped first by year key and then by season key, and
 * flattens it into three lookups keyed by each brochure's cover marker name. prepareBrochuresMaps
 * must run before the map getters return anything but null. It walks every year and season, stamps
 * each brochure with the year and season keys it was found under, and files it as an accessory, an
 * advert or a plain brochure. The trigger sets are passed through exactly as they were read from
 * the JSON.
 */
package uk.co.evrirel.vision.model.mapping;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonProperty;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * Class Listing Brochure. Mapping and helper methods. Add more methods and helpers
 * here to help working with brochures.
 */
public class BrochureListing {


    /**
     * Lookup by cover marker name for brochures that are neither accessories nor adverts; it stays
     * null until prepareBrochuresMaps runs.
     */
    private HashMap<String, Brochure> brochuresMap;

    private HashMap<String, Brochure> advertsMap;

    private HashMap<String, Brochure> accessoriesMap;

    /*
    BROCHURE MAPPINGS
     */

    @JsonProperty("years")
    private SortedMap<String, Season> brochuresBySeasonMap;

    /*
    TRIGGER TYPES MAPPING
     */
    @JsonProperty("triggerSets")
    private List<TriggerSet> triggerSets;

    /**
     * From the JSon listing prepare maps to be used by the scanner.
     */
    public void prepareBrochuresMaps() {
        // All three maps are replaced on every call, so a second call rebuilds them from scratch
        // and any map a caller got earlier keeps its old contents.
        advertsMap = new HashMap<String, Brochure>();
        accessoriesMap = new HashMap<String, Brochure>();
        brochuresMap = new HashMap<String, Brochure>();
        // With no "years" in the JSON, the three maps are left empty rather than null.
        if (null != brochuresBySeasonMap) {
            Iterator<Map.Entry<String, Season>> yearsIterator = brochuresBySeasonMap.entrySet().iterator();
            while (yearsIterator.hasNext()) {
                Map.Entry<String, Season> yearsIteratorEntry = yearsIterator.next();
                String yearKey = yearsIteratorEntry.getKey();
                Season season = yearsIteratorEntry.getValue();
                // Every Season needs a non-null seasons map and every SeasonBrochures a non-null
                // brochures list, or this loop throws NullPointerException.
                Iterator<Map.Entry<String, SeasonBrochures>> seasonIterator = season.seasons.entrySet().iterator();
                while (seasonIterator.hasNext()) {
                    Map.Entry<String, SeasonBrochures> seasonEntry = seasonIterator.next();
                    String seasonKey = seasonEntry.getKey();
                    SeasonBrochures brochureSeason = seasonEntry.getValue();
                    for (Brochure brochure : brochureSeason.brochures) {
                        // The year and season keys are only known from the position in the
                        // nesting, so they are copied onto the brochure before it is filed.
                        brochure.setYear(yearKey);
                        brochure.setSeason(seasonKey);
                        // Accessory is tested first, so a brochure flagged as both accessory and
                        // advertisement goes only into accessoriesMap. A repeated marker name
                        // replaces the earlier entry; because years and seasons iterate in sorted
                        // key order, the entry under the highest year, then season, key wins.
                        if (brochure.isAccessory()) {
                            putSafetyBrochureIntoMap(accessoriesMap, brochure.getCoverMarkerName(), brochure);
                        } else {
                            if (brochure.isAdvertisement()) {
                                putSafetyBrochureIntoMap(advertsMap, brochure.getCoverMarkerName(), brochure);
                            } else {
                                putSafetyBrochureIntoMap(brochuresMap, brochure.getCoverMarkerName(), brochure);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Put brochure into the map given. Check Strings are not empty and errors
     * are logged cause the basics for validation.
     */
    private void putSafetyBrochureIntoMap(HashMap<String, Brochure> map, String markerKey, Brochure brochure) {
        // A null or empty marker key, or a null brochure, is logged and skipped, so such a
        // brochure cannot be found in any map.
        if (!TextUtils.isEmpty(markerKey) && brochure != null) {
            map.put(markerKey, brochure);
        } else {
            LogUtils.LOGE("BrochureListing", "Error with brochure key: " + markerKey);
        }
    }


    /**
     * Returns the live map itself, so changes a caller makes are seen by every other holder.
     */
    public HashMap<String, Brochure> getBrochuresMap() {
        return brochuresMap;
    }

    public HashMap<String, Brochure> getAdvertsMap() {
        return advertsMap;
    }

    public HashMap<String, Brochure> getAccessoriesMap() {
        return accessoriesMap;
    }

    /**
     * Mapping holder class for seasons in brochures.
     */
    public static class Season {

        /**
         * Season name to its brochures, kept in key order so prepareBrochuresMaps visits seasons
         * in a fixed order.
         */
        @JsonProperty("seasons")
        public SortedMap<String, SeasonBrochures> seasons;
    }

    /**
     * Mapping holder class for brochures in a season.
     */
    public static class SeasonBrochures {
        @JsonProperty("brochures")
        public List<Brochure> brochures;
    }

    /**
     * Null when the JSON has no "triggerSets" entry.
     */
    public List<TriggerSet> getTriggerSets() {
        return triggerSets;
    }
}
