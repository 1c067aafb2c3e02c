/*
 * Opens the app's SQLite database through OrmLite and hands out DAOs for the brochure and user
 * tables. OrmLite calls onCreate when the database file is first made and onUpgrade when
 * DATABASE_VERSION rises above the stored version. The upgrade drops both tables and recreates
 * them through onCreate, so their rows are lost.
 */
package uk.co.evrirel.vision.model.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * OrmLite helper for the app database: the downloaded brochures and the remembered user.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "vision.db";
    /**
     * Raising this number makes the next open run onUpgrade, which empties both tables.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Brochure.class);
            TableUtils.createTable(connectionSource, UserInfo.class);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Could not create tables", e);
            // Rethrown so that opening the database fails rather than carrying on without its
            // tables.
            throw new RuntimeException(e);
        }
    }

    /**
     * Both tables only cache what the server and the user can give again, so they are rebuilt.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            // The true argument ignores errors, so a table that is already missing does not stop
            // the rebuild.
            TableUtils.dropTable(connectionSource, Brochure.class, true);
            TableUtils.dropTable(connectionSource, UserInfo.class, true);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Could not drop tables", e);
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<Brochure, String> getBrochureDao() throws SQLException {
        return getDao(Brochure.class);
    }

    public Dao<UserInfo, Integer> getUserInfoDao() throws SQLException {
        return getDao(UserInfo.class);
    }
}
