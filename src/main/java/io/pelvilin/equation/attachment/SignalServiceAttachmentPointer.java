/*
 * Describes an uploaded, encrypted attachment: its CDN key, the key it was encrypted with, a
 * digest, the plaintext size, and an optional content type and file name. It converts back into a
 * protobuf builder for sending.
 */
package io.pelvilin.equation.attachment;

import com.google.protobuf.ByteString;
import java.util.Optional;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceAttachmentPointer extends SignalServiceAttachment {

    private final String cdnKey;
    private final byte[] key;
    private final byte[] digest;
    private final long size;
    private final String contentType;
    private final String fileName;

    public SignalServiceAttachmentPointer(String cdnKey, byte[] key, byte[] digest, long size, String contentType, String fileName) {
        this.cdnKey = cdnKey;
        this.key = key;
        this.digest = digest;
        this.size = size;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public String getCdnKey() {
        return cdnKey;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Only the file name is wrapped in Optional; getContentType returns null as is.
     */
    public Optional<String> getFileName() {
        return Optional.ofNullable(fileName);
    }

    /**
     * Builds the protobuf form, copying the key and digest arrays into ByteStrings. Optional
     * fields are set only when non-null, so the receiver's has-checks are false for them, and
     * AttachmentPointerUtil maps them back to null. A pointer therefore round-trips with the same
     * absent fields.
     */
    public SignalServiceProtos.AttachmentPointer.Builder toAttachmentPointerBuilder() {
        SignalServiceProtos.AttachmentPointer.Builder builder = SignalServiceProtos.AttachmentPointer.newBuilder()
                .setCdnKey(cdnKey).setKey(ByteString.copyFrom(key)).setSize((int) size);
        if (digest != null) {
            builder.setDigest(ByteString.copyFrom(digest));
        }
        if (contentType != null) {
            builder.setContentType(contentType);
        }
        if (fileName != null) {
            builder.setFileName(fileName);
        }
        return builder;
    }
}
