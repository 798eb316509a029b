// Stand-in for the service library's send result: only the members this library calls.
package org.whispersystems.signalservice.api.messages;

import org.signal.libsignal.protocol.IdentityKey;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;

/**
 * Each factory sets one outcome, but success here keeps only the address; the service library's
 * success result also records the devices reached and whether delivery was unidentified.
 */
public record SendMessageResult(SignalServiceAddress address, boolean success, boolean networkFailure,
        boolean unregisteredFailure, IdentityFailure identityFailure) {

    public record IdentityFailure(IdentityKey identityKey) {
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, true, false, false, null);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, true, false, null);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, false, true, null);
    }

    public static SendMessageResult identityFailure(SignalServiceAddress address, IdentityKey identityKey) {
        return new SendMessageResult(address, false, false, false, new IdentityFailure(identityKey));
    }

    public SignalServiceAddress getAddress() {
        return address;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isNetworkFailure() {
        return networkFailure;
    }

    public boolean isUnregisteredFailure() {
        return unregisteredFailure;
    }

    public IdentityFailure getIdentityFailure() {
        return identityFailure;
    }
}
