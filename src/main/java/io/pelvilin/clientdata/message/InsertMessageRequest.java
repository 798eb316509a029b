/*
 * Mutable holder that callers fill through setters and that MessageData.insertMessage reads
 * through package-private fields when writing a message row.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class InsertMessageRequest {

    String content;
    UserKey senderKey;
    RecipientKey receiverKey;
    /**
     * Defaults to an empty list so an unset value serializes to the empty string; setting null
     * stores the same text.
     */
    List<BodyRange> bodyRanges = List.of();
    /**
     * findExpired reads expiration as seconds and expireTimestamp as milliseconds, and skips rows
     * where either is zero or less.
     */
    int expiration;
    long expireTimestamp;
    long timestamp;
    boolean viewOnce;
    /**
     * Both may stay null and are then stored as SQL null.
     */
    InfoMessage infoMessage;
    MessageKey originalMessageKey;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setViewOnce(boolean viewOnce) {
        this.viewOnce = viewOnce;
    }

    public void setInfoMessage(InfoMessage infoMessage) {
        this.infoMessage = infoMessage;
    }

    public void setOriginalMessageKey(MessageKey originalMessageKey) {
        this.originalMessageKey = originalMessageKey;
    }
}
