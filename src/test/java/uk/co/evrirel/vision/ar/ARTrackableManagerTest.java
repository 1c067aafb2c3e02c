/*
 * Feeds the ARTrackableManager singleton trigger sets built from small target XML files written
 * into a temporary folder, then checks which trackables it holds. It covers replacing the list,
 * saving and restoring it with push and pop, and the error for an unknown name. tearDown resets
 * the singleton so that each test starts empty.
 */
package uk.co.evrirel.vision.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.model.brochure.TriggerSet;

@RunWith(RobolectricTestRunner.class)
public class ARTrackableManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Without this reset the next test would start with the trackables this test loaded,
        // because the manager's static state outlives a single test.
        ARTrackableManager.onDestroy();
    }

    /**
     * Writes one ImageTarget per name, each of size "210 297": dataset("a", "b") gives
     * <QCARConfig><Tracking> with targets a and b inside. Names are written unescaped, so they
     * must not hold quotes or angle brackets.
     */
    private TriggerSet dataset(String... targets) throws IOException {
        File xml = folder.newFile();
        StringBuilder body = new StringBuilder("<QCARConfig><Tracking>");
        for (String target : targets) {
            body.append("<ImageTarget name=\"").append(target).append("\" size=\"210 297\"/>");
        }
        try (FileWriter writer = new FileWriter(xml)) {
            writer.write(body.append("</Tracking></QCARConfig>").toString());
        }
        TriggerSet set = new TriggerSet();
        set.setDstXmlPath(xml.getAbsolutePath());
        return set;
    }

    @Test
    public void trackablesAreRebuiltFromEachNewTriggerSetList() throws IOException {
        ARTrackableManager manager = ARTrackableManager.getInstance();
        // cover_b is in both sets, so the four names give three trackables; a name that repeats
        // across sets is held once.
        manager.setTriggerSets(Arrays.asList(dataset("cover_a", "cover_b"), dataset("cover_b", "advert")));
        assertEquals(3, manager.getTrackables().length);
        assertEquals("cover_a", manager.getTrackable("cover_a").getTargetName());

        // A new list replaces the old one rather than adding to it, so only page_1 is left.
        manager.setTriggerSets(Collections.singletonList(dataset("page_1")));
        assertEquals(1, manager.getTrackables().length);
        assertFalse(manager.isTrackableExist("cover_a"));
    }

    @Test
    public void popReturnsToTheTriggerSetsSavedByPush() throws IOException {
        ARTrackableManager manager = ARTrackableManager.getInstance();
        manager.setTriggerSets(Collections.singletonList(dataset("cover")));
        // push is called between the two setTriggerSets calls; the pop below must bring back this
        // single-target state and drop page_1 and page_2.
        ARTrackableManager.push();
        manager.setTriggerSets(Collections.singletonList(dataset("page_1", "page_2")));
        assertTrue(manager.isTrackableExist("page_2"));

        ARTrackableManager.pop();
        assertEquals(1, manager.getTrackables().length);
        assertTrue(manager.isTrackableExist("cover"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownNameThrows() {
        // An unknown name throws instead of returning null, so callers check isTrackableExist
        // first.
        ARTrackableManager.getInstance().getTrackable("nowhere");
    }
}
