/*
 * Builds libsignal unidentified-access objects from profile keys, giving null for a side whose
 * mode is off or whose key is missing.
 */
package io.pelvilin.clientdata.user;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

public class UnidentifiedAccessUtil {

    public static UnidentifiedAccess getUnidentifiedAccess(UnidentifiedAccessMode mode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        // Nothing is built when the mode is DISABLED or the key is null; otherwise the access key
        // is derived from the profile key.
        if (mode == UnidentifiedAccessMode.DISABLED || profileKey == null) {
            return null;
        }
        return new UnidentifiedAccess(new ProfileKey(profileKey).deriveAccessKey());
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(UnidentifiedAccessMode mode, byte[] theirProfileKey,
            byte[] myProfileKey) throws InvalidCertificateException, InvalidInputException {
        // Their side follows the given mode, but our own side is always ENABLED, so it is null
        // only when myProfileKey is null.
        return new UnidentifiedAccessPair(getUnidentifiedAccess(mode, theirProfileKey),
                getUnidentifiedAccess(UnidentifiedAccessMode.ENABLED, myProfileKey));
    }
}
