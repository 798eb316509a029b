/*
 * Recipient id; serialize and toString both give the bare UUID string.
 */
package io.pelvilin.clientdata.recipient;

import java.util.UUID;

public record RecipientKey(UUID uuid) {

    public String serialize() {
        return uuid.toString();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
