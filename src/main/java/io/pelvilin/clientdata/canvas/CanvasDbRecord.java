/*
 * A canvas row as read back, with the author as a recipient key and the body ranges already
 * parsed.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record CanvasDbRecord(CanvasKey key, ChannelKey channelKey, String identifier, RecipientKey author, String body,
        List<BodyRange> bodyRanges, int version) {
}
