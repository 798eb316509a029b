// Stand-in for the service library's envelope metadata: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.ServiceId;

public record EnvelopeMetadata(ServiceId sourceServiceId, String sourceE164, int sourceDeviceId) {

    public ServiceId getSourceServiceId() {
        return sourceServiceId;
    }

    public String getSourceE164() {
        return sourceE164;
    }

    public int getSourceDeviceId() {
        return sourceDeviceId;
    }
}
