/*
 * Callbacks through which FingerprintHandler reports the result of a fingerprint scan.
 */
package com.minelix.authservice.helpers.fingerprintScanner.interfaces;

public interface FingerprintHandlerInterface {

    void authenticationErrorOccurred(String message);

    void authenticationFailed();

    void authenticationSucceeded();

    void fatalErrorOccurred(String message);
}
