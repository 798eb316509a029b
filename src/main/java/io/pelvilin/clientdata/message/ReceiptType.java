package io.pelvilin.clientdata.message;

/**
 * How far a message got; the protocol's receipt types shifted up by one.
 */
public enum ReceiptType {
    /**
     * These codes are stored in message and receipt rows, so changing one breaks reading old rows.
     */
    SENT(0), DELIVERY(1), READ(2), VIEWED(3);

    private final int v;

    ReceiptType(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }

    /**
     * Throws for an unknown code rather than returning null.
     */
    public static ReceiptType valueOf(int v) {
        for (ReceiptType type : values()) {
            if (type.v == v) {
                return type;
            }
        }
        throw new IllegalArgumentException("No receipt type " + v);
    }
}
