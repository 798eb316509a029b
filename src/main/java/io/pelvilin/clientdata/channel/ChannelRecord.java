/*
 * A channel with its recipient resolved, last-read timestamp and unread count.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead, int unread) {
}
