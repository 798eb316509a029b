/*
 * An attachment pointer together with a location string.
 */
package io.pelvilin.equation.model;

import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;

public record AttachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
}
