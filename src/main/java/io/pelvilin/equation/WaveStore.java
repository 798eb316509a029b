package io.pelvilin.equation;

import java.security.SecureRandom;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * Our identity, keys and sessions, and the credentials that registration sets.
 */
public class WaveStore extends InMemorySignalProtocolStore implements CredentialsProvider {

    private ServiceId.Aci aci;
    private String e164;
    private int deviceId;
    private String password;

    public WaveStore() {
        super(IdentityKeyPair.generate(), new SecureRandom().nextInt(16380) + 1);
    }

    public void setCredentials(ServiceId.Aci aci, String e164, int deviceId, String password) {
        this.aci = aci;
        this.e164 = e164;
        this.deviceId = deviceId;
        this.password = password;
    }

    public CredentialsProvider getCredentialsProvider() {
        return this;
    }

    public void archiveSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        if (record != null) {
            record.archiveCurrentState();
            storeSession(address, record);
        }
    }

    @Override
    public ServiceId.Aci getAci() {
        return aci;
    }

    @Override
    public String getE164() {
        return e164;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
