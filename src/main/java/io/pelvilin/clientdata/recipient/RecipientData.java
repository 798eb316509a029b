/*
 * Creates and reads recipient rows, which carry group and blocked flags plus the
 * disappearing-message settings used by channels and groups.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.UUID;

public class RecipientData {

    private final SqliteStorageBean db;

    public RecipientData(SqliteStorageBean db) {
        this.db = db;
    }

    public RecipientRecord insert(boolean isGroup, boolean blocked) {
        RecipientKey key = new RecipientKey(UUID.randomUUID());
        // The flags bind as 1 or 0, and reading the row straight back returns whatever the table
        // supplies for the expire columns not written here.
        db.update("INSERT INTO recipient (id, is_group, blocked) VALUES (?, ?, ?)", key, isGroup, blocked);
        return findByKey(key);
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return db.queryOne("SELECT * FROM recipient WHERE id = ?", rs -> new RecipientRecord(
                new RecipientKey(UUID.fromString(rs.getString("id"))), rs.getBoolean("is_group"), rs.getBoolean("blocked"),
                rs.getInt("expire_messages"), rs.getInt("expire_timer_version")), key);
    }

    /**
     * Each expire setting is changed on its own by key; an unknown key updates nothing.
     */
    public void setExpireMessages(RecipientKey key, int expireMessages) {
        db.update("UPDATE recipient SET expire_messages = ? WHERE id = ?", expireMessages, key);
    }

    public void setExpireTimerVersion(RecipientKey key, int version) {
        db.update("UPDATE recipient SET expire_timer_version = ? WHERE id = ?", version, key);
    }
}
