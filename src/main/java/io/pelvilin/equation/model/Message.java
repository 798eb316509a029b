/*
 * Mutable message model with chained setters. The content is fixed at construction. The caller-set
 * fields and the send-time fields (sender, receiver, timestamp, expiry) are set through the same
 * instance.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/**
 * A message the client sends. The caller sets the content, body ranges, quoted message and the timestamp of the
 * message it edits; the rest is set while sending.
 */
public class Message {

    private final String content;
    /**
     * Defaults to an empty immutable list, so the getter never returns null unless null is set.
     */
    private List<BodyRange> bodyRanges = List.of();
    private MessageKey quotedMessageKey;
    /**
     * Stays 0 unless the caller sets it.
     */
    private long origTimestamp;
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private long timestamp;
    private int expiration;
    private long expireTimestamp;

    public Message(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    /**
     * The chained setters return this so calls can be strung together. setExpiration and
     * setExpireTimestamp are void and end a chain.
     */
    public Message bodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
        return this;
    }

    public MessageKey getQuotedMessageKey() {
        return quotedMessageKey;
    }

    public Message quotedMessageKey(MessageKey quotedMessageKey) {
        this.quotedMessageKey = quotedMessageKey;
        return this;
    }

    public long getOrigTimestamp() {
        return origTimestamp;
    }

    public Message origTimestamp(long origTimestamp) {
        this.origTimestamp = origTimestamp;
        return this;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }
}
