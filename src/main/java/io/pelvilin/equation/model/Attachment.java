package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A local attachment file.
 */
public record Attachment(Path path, String contentType) {

    public Path getPath() {
        return path;
    }
}
