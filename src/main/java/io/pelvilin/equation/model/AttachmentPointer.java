package io.pelvilin.equation.model;

import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;

/**
 * An incoming attachment and the local file it goes to.
 */
public record AttachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
}
