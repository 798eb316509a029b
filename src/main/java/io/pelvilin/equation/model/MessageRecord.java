/*
 * Aggregates a stored message with its attachments, quote and reactions, as one unit for
 * MessagingClient.gotMessageRecord.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReactionRecord;
import io.pelvilin.clientdata.quote.QuoteRecord;
import java.util.List;

public record MessageRecord(MessageDbRecord message, List<AttachmentRecord> attachments, QuoteRecord quote,
        List<ReactionRecord> reactions) {
}
