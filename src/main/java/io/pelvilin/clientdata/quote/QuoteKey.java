/*
 * Quote id; the no-argument constructor draws a random UUID.
 */
package io.pelvilin.clientdata.quote;

import java.util.UUID;

public record QuoteKey(UUID uuid) {

    public QuoteKey() {
        this(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
