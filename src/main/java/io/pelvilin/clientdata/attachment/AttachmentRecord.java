/*
 * One stored attachment: its key, owning message, parsed pointer and location string.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, SignalServiceProtos.AttachmentPointer pointer,
        String location) {
}
