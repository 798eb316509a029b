/*
 * Receipt id; the no-argument form draws a random UUID, and toString gives it bare.
 */
package io.pelvilin.clientdata.message;

import java.util.UUID;

public record ReceiptKey(UUID uuid) {

    public ReceiptKey() {
        this(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
