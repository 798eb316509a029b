/*
 * A receipt one user sent for a message, with type, time and protocol.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;

public record ReceiptDbRecord(ReceiptKey key, UserKey userKey, MessageKey messageKey, ReceiptType type, long timestamp,
        ReceiptProtocol protocol) {
}
