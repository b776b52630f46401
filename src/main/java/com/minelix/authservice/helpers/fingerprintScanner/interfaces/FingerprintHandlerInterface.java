package com.minelix.authservice.helpers.fingerprintScanner.interfaces;

public interface FingerprintHandlerInterface {

    void authenticationErrorOccurred(String string);

    void authenticationFailed();

    void authenticationSucceeded();

    void fatalErrorOccurred(String string);
}
