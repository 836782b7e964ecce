/*
 * Gives Room the schema and open hooks of BillingDatabase. When Room creates the file,
 * createAllTables builds table t5 and stores IDENTITY_HASH in room_master_table. Each later open
 * calls onOpen, which starts invalidation tracking of t5 on that connection. purchaseRequestDao
 * builds one PurchaseRequestDaoImpl on its first call and shares it among all callers and threads
 * after that.
 */
package pellevan.saykit.feature.purchase.data.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteStatement;

import java.util.Map;

import pellevan.saykit.billing.PurchaseRequestDaoImpl;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao;

/**
 * Schema version 1: table t5 of purchase requests. A row is keyed by its product (c1), store (c7)
 * and time in milliseconds (c6), the three columns that updates and deletes match on.
 */
public final class BillingDatabase_Impl extends BillingDatabase {
    /**
     * createAllTables writes this value into room_master_table. On opening an existing file, Room
     * compares the stored value with the hashes given to RoomOpenDelegate, and a mismatch stops
     * the open.
     */
    public static final String IDENTITY_HASH = "5a0e2c4f8b1d3e7a9c6f0b2d4e8a1c3f";
    /**
     * This field is volatile so that a DAO assigned under the lock is seen fully built by the
     * unlocked read in purchaseRequestDao.
     */
    private volatile PurchaseRequestDao _purchaseRequestDao;

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // The arguments are version 1 and the same hash as both current and legacy identity. Room
        // compares the file's version with 1 to choose between creating, opening and migrating.
        return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // The composite key (c1, c7, c6) lets a product on a store have many requests, one
                // per millisecond. c3 holds the purchase id, as the tests read it. c2 must be
                // non-null, while c3, c4, c5 and c8 may be null.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t5` (`c1` TEXT NOT NULL, `c6` INTEGER NOT NULL, `c7` INTEGER NOT NULL, `c2` INTEGER NOT NULL, `c3` TEXT, `c4` TEXT, `c5` TEXT, `c8` TEXT, PRIMARY KEY(`c1`, `c7`, `c6`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single identity row even if a row with that id is
                // already present.
                SQLiteStatement prepare = connection.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)");
                // The finally block closes the statement even when bindText or step throws, so it
                // never stays open on the connection.
                try {
                    prepare.bindText(1, IDENTITY_HASH);
                    prepare.step();
                } finally {
                    prepare.close();
                }
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                // Only t5 is dropped here, and room_master_table is left in place.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t5`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                // Without this call, changes to t5 would not reach the tracker built by
                // createInvalidationTracker.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The maps passed are no shadow tables and no views. The tracked name must match the table
        // created above, or writes to t5 go unseen.
        return new InvalidationTracker(this, Map.of(), Map.of(), "t5");
    }

    @Override
    public void clearAllTables() {
        // Empties t5. The false argument tells Room that there are no foreign keys to handle
        // around the delete.
        performClear(false, "t5");
    }

    @Override
    public PurchaseRequestDao purchaseRequestDao() {
        // This is double-checked locking. After the first call, the DAO is returned without taking
        // the lock. The second null check inside the lock keeps two threads that both saw null
        // from building two DAOs.
        if (this._purchaseRequestDao != null) {
            return this._purchaseRequestDao;
        }
        synchronized (this) {
            if (this._purchaseRequestDao == null) {
                this._purchaseRequestDao = new PurchaseRequestDaoImpl(this);
            }
            return this._purchaseRequestDao;
        }
    }
}
