/*
 * Stores the remembered user, reads it back, removes it and reads saved brochures. After each use
 * of vision.db it checks with openHandles that no file descriptor is still open on the database.
 */
package uk.co.evrirel.vision.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.evrirel.vision.ar.texture.TextureTest.openHandles;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app keeps in its database: the remembered user and the downloaded brochures. */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {

    @Test
    public void eachUseOfTheDatabaseLeavesItClosed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // openHandles compares against the canonical form of this path, the file the SQLite
        // database lives in.
        File db = context.getDatabasePath("vision.db");
        UserInfo user = new UserInfo();
        user.forename = "Ann";
        user.setStoreUserInfoLocally(context, true);
        assertEquals(0, openHandles(db));
        assertEquals("Ann", UserInfo.getUserInfoStoredLocally(context).forename);
        assertEquals(0, openHandles(db));
        // false removes the stored user, so the read that follows gives null.
        user.setStoreUserInfoLocally(context, false);
        assertNull(UserInfo.getUserInfoStoredLocally(context));
        // With no brochures saved, the result is an empty list rather than null.
        assertEquals(0, Data.getSavedBrochureDataFromDatabase(context).size());
        assertEquals(0, openHandles(db));
    }
}
