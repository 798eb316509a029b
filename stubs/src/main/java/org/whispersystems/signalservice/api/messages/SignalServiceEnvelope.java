// Stand-in for the service library's envelope wrapper: only the members this library calls.
package org.whispersystems.signalservice.api.messages;

import java.util.UUID;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public record SignalServiceEnvelope(Envelope envelope) {

    public int getType() {
        return envelope.getType().getNumber();
    }

    public String getSourceIdentifier() {
        return envelope.getSourceServiceId();
    }

    public UUID getSourceUuid() {
        // A missing source gives null here, where the service library returns an empty Optional.
        return envelope.hasSourceServiceId() ? UUID.fromString(envelope.getSourceServiceId()) : null;
    }

    public boolean isReceipt() {
        return envelope.getType() == Envelope.Type.SERVER_DELIVERY_RECEIPT;
    }

    public Envelope getEnvelope() {
        return envelope;
    }
}
