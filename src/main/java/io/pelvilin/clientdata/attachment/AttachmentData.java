/*
 * Stores and reads attachment rows tied to a message, keeping the protocol AttachmentPointer as
 * serialized bytes and parsing it again on read. Keys are random UUIDs made here, and map turns
 * each row back into an AttachmentRecord for findByKey and getByMessage.
 */
package io.pelvilin.clientdata.attachment;

import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentData {

    private final SqliteStorageBean db;

    public AttachmentData(SqliteStorageBean db) {
        this.db = db;
    }

    public AttachmentKey addAttachment(MessageKey messageKey, SignalServiceProtos.AttachmentPointer pointer, String location) {
        // The key is made here rather than by the database, so the returned key is exactly the one
        // written.
        AttachmentKey key = new AttachmentKey(UUID.randomUUID());
        db.update("INSERT INTO attachment (id, message_id, pointer, location) VALUES (?, ?, ?, ?)", key, messageKey,
                pointer.toByteArray(), location);
        return key;
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        return db.queryOne("SELECT * FROM attachment WHERE id = ?", this::map, key);
    }

    public List<AttachmentRecord> getByMessage(MessageKey messageKey) {
        return db.query("SELECT * FROM attachment WHERE message_id = ?", this::map, messageKey);
    }

    public void delete(AttachmentKey key) {
        db.update("DELETE FROM attachment WHERE id = ?", key);
    }

    /**
     * A pointer blob that fails to parse is rethrown as SQLException, so it leaves query wrapped
     * in IllegalStateException like any other database error.
     */
    private AttachmentRecord map(ResultSet rs) throws SQLException {
        try {
            return new AttachmentRecord(new AttachmentKey(UUID.fromString(rs.getString("id"))),
                    new MessageKey(UUID.fromString(rs.getString("message_id"))),
                    SignalServiceProtos.AttachmentPointer.parseFrom(rs.getBytes("pointer")), rs.getString("location"));
        } catch (InvalidProtocolBufferException ex) {
            throw new SQLException("Stored attachment pointer is invalid", ex);
        }
    }
}
