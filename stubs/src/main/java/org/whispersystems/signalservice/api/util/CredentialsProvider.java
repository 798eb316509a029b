// Stand-in for the service library's credentials interface: only the members this library calls.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId;

public interface CredentialsProvider {

    ServiceId.Aci getAci();

    int getDeviceId();

    String getPassword();
}
