// Stand-in for the service library's content hint.
package org.whispersystems.signalservice.api.crypto;

/**
 * Lacks the library's IMPLICIT hint.
 */
public enum ContentHint {
    DEFAULT, RESENDABLE
}
