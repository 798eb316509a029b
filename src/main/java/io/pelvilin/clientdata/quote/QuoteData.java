/*
 * Saves the quote attached to a message and loads it back, with body ranges serialized through
 * BodyRange and the quote type stored by name.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.UUID;

public class QuoteData {

    private final SqliteStorageBean db;

    public QuoteData(SqliteStorageBean db) {
        this.db = db;
    }

    public void addQuote(QuoteRecord quote) {
        db.update("INSERT INTO quote (id, message_id, quoted_message_id, text, body_ranges, type) VALUES (?, ?, ?, ?, ?, ?)",
                quote.key(), quote.messageKey(), quote.quotedMessageKey(), quote.text(),
                BodyRange.serialize(quote.bodyRanges()), quote.type());
    }

    public QuoteRecord getByMessage(MessageKey messageKey) {
        // Uses the caller's message key rather than reading it back; a null quoted_message_id
        // stays null, and null is returned when the message has no quote.
        return db.queryOne("SELECT * FROM quote WHERE message_id = ?", rs -> {
            String quoted = rs.getString("quoted_message_id");
            return new QuoteRecord(new QuoteKey(UUID.fromString(rs.getString("id"))), messageKey,
                    quoted == null ? null : new MessageKey(UUID.fromString(quoted)), rs.getString("text"),
                    BodyRange.deserialize(rs.getString("body_ranges")), QuoteRecord.Type.valueOf(rs.getString("type")));
        }, messageKey);
    }
}
