/*
 * A message row as read back, with parsed body ranges and with receipt type, original message and
 * info message null when unset.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, StoryType storyType, ReceiptType receiptType, int expiration,
        long expireTimestamp, boolean viewOnce, boolean remoteDeleted, MessageKey originalMessageKey,
        InfoMessage infoMessage) {
}
