/*
 * Room insert adapter for purchase requests. createQuery gives the SQL, and bind fills its eight
 * placeholders from one entity. Store and product type are turned into integers through
 * BillingConverters. Placeholder order follows the column list in the statement, not the column
 * numbering.
 */
package pellevan.saykit.billing;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest;

/**
 * Writes one DbPurchaseRequest into t5. A row with the same product, store and time replaces the
 * one already there.
 */
public final class PurchaseRequestInsertAdapter extends EntityInsertAdapter<DbPurchaseRequest> {
    /**
     * Gives bind access to the DAO's converters instance for the product type.
     */
    public final PurchaseRequestDaoImpl __dao;

    public PurchaseRequestInsertAdapter(PurchaseRequestDaoImpl purchaseRequestDaoImpl) {
        this.__dao = purchaseRequestDaoImpl;
    }

    @Override
    protected String createQuery() {
        // Placeholder 2 is c6 (time), 3 is c7 (store), 4 is c2 (type), 5 is c3 (purchase id), 6 to
        // 8 are c4, c5 and c8.
        return "INSERT OR REPLACE INTO `t5` (`c1`,`c6`,`c7`,`c2`,`c3`,`c4`,`c5`,`c8`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void bind(SQLiteStatement statement, DbPurchaseRequest entity) {
        statement.bindText(1, entity.getProductId());
        statement.bindLong(2, entity.getTime());
        // Google binds 1, SayPay binds 2, and a null store binds NULL.
        Integer storeId = BillingConverters.fromStore(entity.getStore());
        if (storeId == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, storeId.intValue());
        }
        // InApp binds 0 and Subscription binds 1.
        statement.bindLong(4, this.__dao.__converters.fromProductType(entity.getType()));
        bindNullableText(statement, 5, entity.getPurchaseId());
        bindNullableText(statement, 6, entity.getAbTest());
        bindNullableText(statement, 7, entity.getTargetTest());
        bindNullableText(statement, 8, entity.getTargetSegment());
    }

    /**
     * Binds NULL for a missing value, so optional text columns never hold a placeholder string.
     */
    private static void bindNullableText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindText(index, value);
        }
    }
}
