// Stand-in for the service library's data store interface: only the member this library calls.
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.SignalProtocolStore;

public interface SignalServiceDataStore {

    SignalProtocolStore aci();
}
