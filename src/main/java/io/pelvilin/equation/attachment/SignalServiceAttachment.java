/*
 * Common base of the attachment kinds: a local stream still to be uploaded, or a pointer to
 * uploaded content.
 */
package io.pelvilin.equation.attachment;

public abstract class SignalServiceAttachment {

    public boolean isStream() {
        return this instanceof SignalServiceAttachmentStream;
    }

    public SignalServiceAttachmentStream asStream() {
        // The casts throw ClassCastException on the other subtype, so check isStream first.
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
