/*
 * Room data access for table t5, whose rows are written from and read into DbPurchaseRequest
 * objects. Each public method wraps a static helper in DBUtil.performSuspending. Writes (delete,
 * deleteOldest, insert, updatePurchaseId) run as non-read-only inside a transaction; reads (query,
 * queryLast) run read-only without one. Each helper prepares its SQL on the connection Room passes
 * in, binds parameters by position, steps once and closes the statement in finally. Rows are
 * filtered by the store id from BillingConverters.fromStore, bound to c7, and reads turn c7 back
 * into a BillingStore by scanning BillingStore.getEntries().
 */
package pellevan.saykit.billing;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao;
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest;

public final class PurchaseRequestDaoImpl implements PurchaseRequestDao {
    public final BillingConverters __converters = new BillingConverters();
    public final RoomDatabase __db;
    /**
     * Built with a reference to this DAO; insertRequest uses it to write one DbPurchaseRequest on
     * the given connection.
     */
    public final PurchaseRequestInsertAdapter __insertAdapterOfDbPurchaseRequest;

    /**
     * The BillingDatabase_Impl passed in becomes __db, which every public method hands to
     * performSuspending.
     */
    public PurchaseRequestDaoImpl(BillingDatabase_Impl billingDatabase) {
        this.__db = billingDatabase;
        this.__insertAdapterOfDbPurchaseRequest = new PurchaseRequestInsertAdapter(this);
    }

    /**
     * Returns Unit so the call fits the Function1 block that insert passes to performSuspending;
     * how conflicts are handled is left to the adapter.
     */
    public static final Unit insertRequest(PurchaseRequestDaoImpl purchaseRequestDaoImpl, DbPurchaseRequest dbPurchaseRequest, SQLiteConnection sQLiteConnection) {
        purchaseRequestDaoImpl.__insertAdapterOfDbPurchaseRequest.insert(sQLiteConnection, dbPurchaseRequest);
        return Unit.INSTANCE;
    }

    /**
     * Reads at most the first result row, because step() is called once, and returns null when
     * nothing matches. Parameter 1 takes str2 for c1 and parameter 2 takes the store id. If
     * fromStore gives null, c7 = NULL is never true in SQL, so no row is found and the result is
     * null.
     */
    public static final DbPurchaseRequest queryLastRequest(String str, String str2, PurchaseRequestDaoImpl purchaseRequestDaoImpl, BillingStore billingStore, SQLiteConnection sQLiteConnection) {
        Object obj;
        SQLiteStatement prepare = sQLiteConnection.prepare(str);
        try {
            prepare.bindText(1, str2);
            Integer storeId = BillingConverters.fromStore(billingStore);
            if (storeId == null) {
                prepare.bindNull(2);
            } else {
                prepare.bindLong(2, storeId.intValue());
            }
            // Columns are looked up by name in the SELECT * result before stepping, so a missing
            // column throws here even when no row would match.
            int columnIndexOrThrow = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c1");
            int columnIndexOrThrow2 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c6");
            int columnIndexOrThrow3 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c7");
            int columnIndexOrThrow4 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c2");
            int columnIndexOrThrow5 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c3");
            int columnIndexOrThrow6 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c4");
            int columnIndexOrThrow7 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c5");
            int columnIndexOrThrow8 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c8");
            DbPurchaseRequest dbPurchaseRequest = null;
            // With ORDER BY c6 DESC LIMIT 1 from queryLast, this single row is the one with the
            // largest c6 for that c1 and store.
            if (prepare.step()) {
                String text = prepare.getText(columnIndexOrThrow);
                Long valueOf = prepare.isNull(columnIndexOrThrow2) ? null : Long.valueOf(prepare.getLong(columnIndexOrThrow2));
                // c6 is stored as milliseconds and read as they are. A NULL c6 fails the whole row
                // rather than taking a default.
                if (valueOf == null) {
                    throw new IllegalStateException("Expected NON-NULL 'kotlin.Long', but it was NULL.");
                }
                // DbPurchaseRequest takes the time as a plain long of milliseconds.
                long unboxed = valueOf.longValue();
                // The (int) cast keeps the low 32 bits of the stored long, so 4294967297 would
                // become 1 before it is compared with the store ids.
                Integer valueOf2 = prepare.isNull(columnIndexOrThrow3) ? null : Integer.valueOf((int) prepare.getLong(columnIndexOrThrow3));
                // Linear scan of BillingStore.getEntries() for a matching id. A NULL or unknown c7
                // leaves obj null, which throws below.
                Iterator it = BillingStore.getEntries().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        obj = null;
                        break;
                    }
                    obj = it.next();
                    int id = ((BillingStore) obj).id;
                    if (valueOf2 != null && id == valueOf2.intValue()) {
                        break;
                    }
                }
                BillingStore billingStore2 = (BillingStore) obj;
                if (billingStore2 == null) {
                    throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingStore', but it was NULL.");
                }
                // c2 is read as an int or null and mapped by BillingProductTypeMapper.fromValue; a
                // null result fails the row, the same way a missing store does.
                BillingProductType productType = BillingProductTypeMapper.fromValue(prepare.isNull(columnIndexOrThrow4) ? null : Integer.valueOf((int) prepare.getLong(columnIndexOrThrow4)));
                if (productType == null) {
                    throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
                }
                // Constructor order is c1, c6, store, product type, then the nullable texts c3,
                // c4, c5 and c8, which does not follow the column numbering.
                dbPurchaseRequest = new DbPurchaseRequest(text, unboxed, billingStore2, productType, prepare.isNull(columnIndexOrThrow5) ? null : prepare.getText(columnIndexOrThrow5), prepare.isNull(columnIndexOrThrow6) ? null : prepare.getText(columnIndexOrThrow6), prepare.isNull(columnIndexOrThrow7) ? null : prepare.getText(columnIndexOrThrow7), prepare.isNull(columnIndexOrThrow8) ? null : prepare.getText(columnIndexOrThrow8));
            }
            return dbPurchaseRequest;
        } finally {
            // Runs both on success and on any throw above, so the statement is closed before an
            // exception reaches performSuspending.
            prepare.close();
        }
    }

    /**
     * Deletes rows whose c1, store and c6 all match. The time must equal the stored
     * millisecond value exactly.
     */
    @Override
    public Object delete(final String str, final BillingStore billingStore, final long j, Continuation continuation) {
        // false, true: not read-only, and Room runs the block inside a transaction.
        Object performSuspending = DBUtil.performSuspending(this.__db, false, true, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.deleteRequest("\n        DELETE FROM t5\n        WHERE c1 = ? \n            AND c7 = ?\n            AND c6 = ?\n    ", str, PurchaseRequestDaoImpl.this, billingStore, j, (SQLiteConnection) obj);
            }
        }, continuation);
        // COROUTINE_SUSPENDED is passed up so the caller's coroutine resumes later; any finished
        // result is reported as Unit.
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * Keeps the rows of one store whose c6 is among the i largest c6 values and deletes the rest.
     * Example: c6 values 10, 20, 30, 40 with i = 2 keep 40 and 30 and delete 10 and 20. Rows that
     * share a kept c6 all survive, so 30, 30, 20 with i = 1 keeps both 30s. i = 0 leaves the
     * subquery empty, so every row of the store is deleted; a negative i means no limit in SQLite,
     * so nothing is deleted.
     */
    @Override
    public Object deleteOldest(final BillingStore billingStore, final int i, Continuation continuation) {
        Object performSuspending = DBUtil.performSuspending(this.__db, false, true, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.deleteOldestRequests("\n        DELETE FROM t5\n        WHERE c7 = ? AND\n                c6 NOT IN (\n                    SELECT c6\n                    FROM t5\n                    WHERE c7 = ?\n                    ORDER BY c6 DESC\n                    LIMIT ?\n                    )\n    ", PurchaseRequestDaoImpl.this, billingStore, i, (SQLiteConnection) obj);
            }
        }, continuation);
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * A write inside a transaction like the deletes; the row itself is written by the insert
     * adapter through insertRequest.
     */
    @Override
    public Object insert(final DbPurchaseRequest dbPurchaseRequest, Continuation continuation) {
        Object performSuspending = DBUtil.performSuspending(this.__db, false, true, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.insertRequest(PurchaseRequestDaoImpl.this, dbPurchaseRequest, (SQLiteConnection) obj);
            }
        }, continuation);
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * Looks up by c3 and store, unlike queryLast, which filters on c1.
     */
    @Override
    public Object query(final String str, final BillingStore billingStore, Continuation continuation) {
        // true, false: read-only and outside a transaction. The result is not mapped to Unit, so
        // the caller gets the DbPurchaseRequest, null, or the suspension marker.
        return DBUtil.performSuspending(this.__db, true, false, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.queryRequest("\n        SELECT * FROM t5 \n        WHERE c3 = ?\n            AND c7 = ?\n    ", str, PurchaseRequestDaoImpl.this, billingStore, (SQLiteConnection) obj);
            }
        }, continuation);
    }

    /**
     * Same read setup as query, but filtered on c1 and ordered so that queryLastRequest sees the
     * row with the greatest c6.
     */
    @Override
    public Object queryLast(final String str, final BillingStore billingStore, Continuation continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.queryLastRequest("\n        SELECT * FROM t5 \n        WHERE c1 = ?\n            AND c7 = ?\n        ORDER BY c6 DESC\n        LIMIT 1\n    ", str, PurchaseRequestDaoImpl.this, billingStore, (SQLiteConnection) obj);
            }
        }, continuation);
    }

    /**
     * The helper receives str2 before str, so str2 is bound to SET c3 and str to WHERE c1, with
     * the store and j completing the match. The caller gets Unit whether or not a row matched.
     */
    @Override
    public Object updatePurchaseId(final String str, final BillingStore billingStore, final long j, final String str2, Continuation continuation) {
        Object performSuspending = DBUtil.performSuspending(this.__db, false, true, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return PurchaseRequestDaoImpl.updatePurchaseIdRequest("\n        UPDATE t5\n        SET c3 = ?\n        WHERE c1 = ?\n            AND c7 = ?\n            AND c6 = ?\n    ", str2, str, PurchaseRequestDaoImpl.this, billingStore, j, (SQLiteConnection) obj);
            }
        }, continuation);
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    /**
     * Decodes a row exactly as queryLastRequest does, so a change to the columns must be made in
     * both. The query has no ORDER BY, so when several rows share c3 and store, SQLite decides
     * which one step() yields first.
     */
    public static final DbPurchaseRequest queryRequest(String str, String str2, PurchaseRequestDaoImpl purchaseRequestDaoImpl, BillingStore billingStore, SQLiteConnection sQLiteConnection) {
        Object obj;
        SQLiteStatement prepare = sQLiteConnection.prepare(str);
        try {
            prepare.bindText(1, str2);
            Integer storeId = BillingConverters.fromStore(billingStore);
            if (storeId == null) {
                prepare.bindNull(2);
            } else {
                prepare.bindLong(2, storeId.intValue());
            }
            int columnIndexOrThrow = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c1");
            int columnIndexOrThrow2 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c6");
            int columnIndexOrThrow3 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c7");
            int columnIndexOrThrow4 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c2");
            int columnIndexOrThrow5 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c3");
            int columnIndexOrThrow6 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c4");
            int columnIndexOrThrow7 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c5");
            int columnIndexOrThrow8 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "c8");
            DbPurchaseRequest dbPurchaseRequest = null;
            if (prepare.step()) {
                String text = prepare.getText(columnIndexOrThrow);
                Long valueOf = prepare.isNull(columnIndexOrThrow2) ? null : Long.valueOf(prepare.getLong(columnIndexOrThrow2));
                if (valueOf == null) {
                    throw new IllegalStateException("Expected NON-NULL 'kotlin.Long', but it was NULL.");
                }
                long unboxed = valueOf.longValue();
                Integer valueOf2 = prepare.isNull(columnIndexOrThrow3) ? null : Integer.valueOf((int) prepare.getLong(columnIndexOrThrow3));
                Iterator it = BillingStore.getEntries().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        obj = null;
                        break;
                    }
                    obj = it.next();
                    int id = ((BillingStore) obj).id;
                    if (valueOf2 != null && id == valueOf2.intValue()) {
                        break;
                    }
                }
                BillingStore billingStore2 = (BillingStore) obj;
                if (billingStore2 == null) {
                    throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingStore', but it was NULL.");
                }
                BillingProductType productType = BillingProductTypeMapper.fromValue(prepare.isNull(columnIndexOrThrow4) ? null : Integer.valueOf((int) prepare.getLong(columnIndexOrThrow4)));
                if (productType == null) {
                    throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
                }
                dbPurchaseRequest = new DbPurchaseRequest(text, unboxed, billingStore2, productType, prepare.isNull(columnIndexOrThrow5) ? null : prepare.getText(columnIndexOrThrow5), prepare.isNull(columnIndexOrThrow6) ? null : prepare.getText(columnIndexOrThrow6), prepare.isNull(columnIndexOrThrow7) ? null : prepare.getText(columnIndexOrThrow7), prepare.isNull(columnIndexOrThrow8) ? null : prepare.getText(columnIndexOrThrow8));
            }
            return dbPurchaseRequest;
        } finally {
            prepare.close();
        }
    }

    /**
     * Parameters bind in SQL order: 1 is the new c3 (str2), 2 is c1 (str3), 3 is the store id or
     * NULL, and 4 is c6. One step() runs the UPDATE.
     */
    public static final Unit updatePurchaseIdRequest(String str, String str2, String str3, PurchaseRequestDaoImpl purchaseRequestDaoImpl, BillingStore billingStore, long j, SQLiteConnection sQLiteConnection) {
        SQLiteStatement prepare = sQLiteConnection.prepare(str);
        try {
            prepare.bindText(1, str2);
            prepare.bindText(2, str3);
            Integer storeId = BillingConverters.fromStore(billingStore);
            if (storeId == null) {
                prepare.bindNull(3);
            } else {
                prepare.bindLong(3, storeId.intValue());
            }
            // c6 is bound as whole milliseconds, the form in which it is read.
            prepare.bindLong(4, j);
            prepare.step();
        } finally {
            prepare.close();
        }
        return Unit.INSTANCE;
    }

    /**
     * The store id is converted and bound twice, once for the outer c7 and once for the subquery's
     * c7, so the kept set and the deleted rows come from the same store. Parameter 3 is the LIMIT.
     */
    public static final Unit deleteOldestRequests(String str, PurchaseRequestDaoImpl purchaseRequestDaoImpl, BillingStore billingStore, int i, SQLiteConnection sQLiteConnection) {
        SQLiteStatement prepare = sQLiteConnection.prepare(str);
        try {
            Integer storeId = BillingConverters.fromStore(billingStore);
            if (storeId == null) {
                prepare.bindNull(1);
            } else {
                prepare.bindLong(1, storeId.intValue());
            }
            Integer storeId2 = BillingConverters.fromStore(billingStore);
            if (storeId2 == null) {
                prepare.bindNull(2);
            } else {
                prepare.bindLong(2, storeId2.intValue());
            }
            prepare.bindLong(3, i);
            prepare.step();
        } finally {
            prepare.close();
        }
        return Unit.INSTANCE;
    }

    /**
     * Binds c1, then the store id or NULL, then c6. A NULL store id makes c7 = ? false for every
     * row, so nothing is deleted.
     */
    public static final Unit deleteRequest(String str, String str2, PurchaseRequestDaoImpl purchaseRequestDaoImpl, BillingStore billingStore, long j, SQLiteConnection sQLiteConnection) {
        SQLiteStatement prepare = sQLiteConnection.prepare(str);
        try {
            prepare.bindText(1, str2);
            Integer storeId = BillingConverters.fromStore(billingStore);
            if (storeId == null) {
                prepare.bindNull(2);
            } else {
                prepare.bindLong(2, storeId.intValue());
            }
            prepare.bindLong(3, j);
            prepare.step();
        } finally {
            prepare.close();
        }
        return Unit.INSTANCE;
    }
}
