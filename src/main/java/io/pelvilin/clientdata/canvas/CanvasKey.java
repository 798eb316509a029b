/*
 * Canvas id whose toString gives the bare UUID bound into SQL.
 */
package io.pelvilin.clientdata.canvas;

import java.util.UUID;

public record CanvasKey(UUID uuid) {

    @Override
    public String toString() {
        return uuid.toString();
    }
}
