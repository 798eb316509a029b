/*
 * A local file path paired with its content type.
 */
package io.pelvilin.equation.model;

import java.nio.file.Path;

public record Attachment(Path path, String contentType) {

    public Path getPath() {
        return path;
    }
}
