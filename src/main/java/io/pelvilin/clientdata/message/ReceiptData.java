/*
 * Writes receipt rows, storing the type as its integer from getV and the protocol by enum name,
 * under the key carried by the record.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqliteStorageBean;

public class ReceiptData {

    private final SqliteStorageBean db;

    public ReceiptData(SqliteStorageBean db) {
        this.db = db;
    }

    public void addReceipt(ReceiptDbRecord receipt) {
        db.update("INSERT INTO receipt (id, user_id, message_id, type, timestamp, protocol) VALUES (?, ?, ?, ?, ?, ?)",
                receipt.key(), receipt.userKey(), receipt.messageKey(), receipt.type().getV(), receipt.timestamp(),
                receipt.protocol());
    }
}
