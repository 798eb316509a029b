/*
 * Plaintext attachment content waiting to be uploaded, with its content type and file name.
 * SignalSender.uploadAttachment reads the stream to its end, so one instance serves one upload.
 */
package io.pelvilin.equation.attachment;

import java.io.InputStream;

public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final InputStream inputStream;
    private final String contentType;
    private final String fileName;

    public SignalServiceAttachmentStream(InputStream inputStream, String contentType, String fileName) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
