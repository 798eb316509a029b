/*
 * Attachment id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.attachment;

import java.util.UUID;

public record AttachmentKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
