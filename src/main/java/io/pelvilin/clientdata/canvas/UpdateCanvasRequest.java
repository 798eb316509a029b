/*
 * Input for updateCanvas; version must exceed the stored one for the update to apply.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record UpdateCanvasRequest(CanvasKey key, RecipientKey author, String content, List<BodyRange> bodyRanges, int version) {
}
