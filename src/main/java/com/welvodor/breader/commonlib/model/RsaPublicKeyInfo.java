package com.welvodor.breader.commonlib.model;

/**
 * The server's RSA public key (Base64 of the X.509 DER form) and the id it is known by.
 */
public class RsaPublicKeyInfo {
    public String publicKey;
    public String keyId;
}
