package com.melvenex.thecopyme.service.security;

public interface EncryptionService {
    // Encrypts the given text
    String encrypt(String msg);

    // Decrypts the given text
    String decrypt(String msg);
}
