/*
 * Immutable user row that carries its recipient record; getServiceId wraps the ACI in an Optional,
 * which is empty only when the record was built with a null ACI.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessMode;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, String e164, byte[] profileKey,
        UnidentifiedAccessMode sealedSenderMode) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci);
    }
}
