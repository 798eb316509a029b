/*
 * Turns a received attachment pointer message into a SignalServiceAttachmentPointer. The CDN key
 * and the key are required. A digest, content type or file name that the message does not carry
 * becomes null, which SignalServiceAttachmentPointer.toAttachmentPointerBuilder leaves out again.
 */
package io.pelvilin.equation.attachment;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentPointerUtil {

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(SignalServiceProtos.AttachmentPointer pointer)
            throws InvalidMessageStructureException {
        // Either missing field rejects the whole pointer with InvalidMessageStructureException,
        // before any copy is made.
        if (!pointer.hasCdnKey() || !pointer.hasKey()) {
            throw new InvalidMessageStructureException("Attachment pointer without cdn key or key");
        }
        return new SignalServiceAttachmentPointer(pointer.getCdnKey(), pointer.getKey().toByteArray(),
                pointer.hasDigest() ? pointer.getDigest().toByteArray() : null, pointer.getSize(),
                pointer.hasContentType() ? pointer.getContentType() : null, pointer.hasFileName() ? pointer.getFileName() : null);
    }
}
