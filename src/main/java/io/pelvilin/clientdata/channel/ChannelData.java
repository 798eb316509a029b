/*
 * Creates and reads channel rows, each linked to one recipient, together with a last-read
 * timestamp and an unread count.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.UUID;

public class ChannelData {

    private final SqliteStorageBean db;

    public ChannelData(SqliteStorageBean db) {
        this.db = db;
    }

    public ChannelKey insert(RecipientKey recipientKey) {
        ChannelKey key = new ChannelKey(UUID.randomUUID());
        db.update("INSERT INTO channel (id, recipient_id) VALUES (?, ?)", key, recipientKey);
        return key;
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        // Returns null when the recipient has no channel; with several, queryOne gives the first
        // row returned.
        return db.queryOne("SELECT id FROM channel WHERE recipient_id = ?",
                rs -> new ChannelKey(UUID.fromString(rs.getString(1))), recipientKey);
    }

    public ChannelRecord findByKey(ChannelKey key) {
        // Reuses the caller's key instead of reading id back, and loads the linked recipient by a
        // nested query on the same connection while this result set is still open.
        return db.queryOne("SELECT * FROM channel WHERE id = ?", rs -> new ChannelRecord(key,
                db.getRecipientData().findByKey(new RecipientKey(UUID.fromString(rs.getString("recipient_id")))),
                rs.getLong("last_read"), rs.getInt("unread")), key);
    }

    public void updateLastRead(ChannelKey key, long lastRead) {
        db.update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key);
    }

    public void updateUnread(ChannelKey key, int unread) {
        db.update("UPDATE channel SET unread = ? WHERE id = ?", unread, key);
    }
}
