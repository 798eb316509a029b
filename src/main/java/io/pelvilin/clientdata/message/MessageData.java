/*
 * Stores messages and their reactions, and answers lookups by key, by sender and sent time, unread
 * counts and expired messages. Messages get a generated UUID key and story type NONE, and map
 * rebuilds each row into a MessageDbRecord, turning the nullable receipt, original-message and
 * info columns back into null.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class MessageData {

    private final SqliteStorageBean db;

    public MessageData(SqliteStorageBean db) {
        this.db = db;
    }

    public MessageKey insertMessage(InsertMessageRequest r) {
        MessageKey key = new MessageKey(UUID.randomUUID());
        // Story type is always NONE here; receipt_type and remote_deleted are not written by this
        // insert.
        db.update("INSERT INTO message (id, sender_id, receiver_id, body, body_ranges, date_sent, story_type, expiration, "
                + "expire_timestamp, view_once, original_message_id, info_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, r.senderKey, r.receiverKey, r.content, BodyRange.serialize(r.bodyRanges), r.timestamp, StoryType.NONE,
                r.expiration, r.expireTimestamp, r.viewOnce, r.originalMessageKey, r.infoMessage);
        return key;
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return db.queryOne("SELECT * FROM message WHERE id = ?", this::map, key);
    }

    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey senderRecipientKey, long dateSent) {
        // Matches the sender's recipient through the user table and, if several messages share the
        // sent time, picks the earliest inserted by rowid.
        return db.queryOne("SELECT m.* FROM message m JOIN user u ON m.sender_id = u.id WHERE u.recipient_id = ? "
                + "AND m.date_sent = ? ORDER BY m.rowid LIMIT 1", this::map, senderRecipientKey, dateSent);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        // Stores the integer from getV, which map parses back through ReceiptType.valueOf.
        db.update("UPDATE message SET receipt_type = ? WHERE id = ?", type.getV(), key);
    }

    public void remoteDelete(MessageKey key) {
        // Keeps the row but clears its text and ranges; the empty ranges string reads back as an
        // empty list.
        db.update("UPDATE message SET remote_deleted = 1, body = '', body_ranges = '' WHERE id = ?", key);
    }

    public void delete(MessageKey key) {
        // Reactions go before the message so none remain pointing at a deleted row.
        db.update("DELETE FROM reaction WHERE message_id = ?", key);
        db.update("DELETE FROM message WHERE id = ?", key);
    }

    public int countUnread(RecipientKey receiverKey, long after, UserKey me) {
        // Counts messages to this recipient sent strictly after the given time, leaving out the
        // caller's own; COUNT always returns one row, so unboxing never meets null.
        return db.queryOne("SELECT COUNT(*) FROM message WHERE receiver_id = ? AND date_sent > ? AND sender_id <> ?",
                rs -> rs.getInt(1), receiverKey, after, me);
    }

    public List<MessageDbRecord> findExpired(long now) {
        // expiration is multiplied by 1000 to meet millisecond timestamps: with expiration 30 and
        // expire_timestamp 1000, the message is returned once now reaches 31000.
        return db.query("SELECT * FROM message WHERE expiration > 0 AND expire_timestamp > 0 "
                + "AND expire_timestamp + expiration * 1000 <= ?", this::map, now);
    }

    public void addReaction(MessageKey key, UserKey author, String emoji) {
        // INSERT OR REPLACE replaces any existing row that conflicts with a uniqueness constraint
        // of the reaction table instead of failing.
        db.update("INSERT OR REPLACE INTO reaction (message_id, author_id, emoji) VALUES (?, ?, ?)", key, author, emoji);
    }

    public void removeReaction(MessageKey key, UserKey author) {
        db.update("DELETE FROM reaction WHERE message_id = ? AND author_id = ?", key, author);
    }

    public List<ReactionRecord> getReactions(MessageKey key) {
        return db.query("SELECT author_id, emoji FROM reaction WHERE message_id = ?",
                rs -> new ReactionRecord(new UserKey(UUID.fromString(rs.getString(1))), rs.getString(2)), key);
    }

    private MessageDbRecord map(ResultSet rs) throws SQLException {
        // These three columns are nullable; receipt_type holds the integer from getV and is read
        // as text, so 2 parses to READ.
        String receipt = rs.getString("receipt_type");
        String original = rs.getString("original_message_id");
        String info = rs.getString("info_message");
        return new MessageDbRecord(new MessageKey(UUID.fromString(rs.getString("id"))),
                new UserKey(UUID.fromString(rs.getString("sender_id"))),
                new RecipientKey(UUID.fromString(rs.getString("receiver_id"))), rs.getString("body"),
                BodyRange.deserialize(rs.getString("body_ranges")), rs.getLong("date_sent"),
                StoryType.valueOf(rs.getString("story_type")), receipt == null ? null : ReceiptType.valueOf(Integer.parseInt(receipt)),
                rs.getInt("expiration"), rs.getLong("expire_timestamp"), rs.getBoolean("view_once"),
                rs.getBoolean("remote_deleted"), original == null ? null : new MessageKey(UUID.fromString(original)),
                info == null ? null : InfoMessage.valueOf(info));
    }
}
