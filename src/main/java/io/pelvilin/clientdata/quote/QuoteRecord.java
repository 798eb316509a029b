package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

/**
 * The quote that a message carries; quotedMessageKey is null when the quoted message is unknown here.
 */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String text,
        List<BodyRange> bodyRanges, Type type) {

    /**
     * Stored by name and read back with valueOf, so renaming a constant breaks old rows.
     */
    public enum Type {
        NORMAL
    }
}
