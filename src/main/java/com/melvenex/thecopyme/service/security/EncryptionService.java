package com.melvenex.thecopyme.service.security;

public interface EncryptionService {
    // Encrypts the given text
    String encrypt(String key);

    // Decrypts the given text
    String decrypt(String key);
}
