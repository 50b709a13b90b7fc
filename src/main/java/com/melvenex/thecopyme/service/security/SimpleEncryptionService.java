/*
 * Reversible per-character substitution. encrypt turns the ten lower- and upper-case vowels, the
 * double quote, space, char 160 and newline into codes in the 224 to 254 range, and permutes the
 * digits; decrypt undoes each step. Every input char yields exactly one output char, so length is
 * always preserved. Characters already in the 224 to 254 range are swapped the other way, so a
 * round trip still restores them; encrypt and decrypt call each other for that, one level deep at
 * most. Everything else passes through unchanged.
 */
package com.melvenex.thecopyme.service.security;

public class SimpleEncryptionService implements EncryptionService {

    public static final String ENCRYPTION_ALGORITHM = "AES";
    private static final String TAG = "EncryptionService";

    @Override
    public String encrypt(String msg) {
        // A null msg throws NullPointerException here; an empty msg yields an empty string.
        char[] charArray = msg.toCharArray();

        // Each output char is built as an int first and narrowed to char at the end; every value
        // assigned below fits in a char.
        int[] numberArray = new int[msg.length()];

        // One pass gives one output per position, e.g. "a1" becomes code 230 then '4', since 'a'
        // maps to 230 and '1' maps to '4'.
        for (int i=0; i<charArray.length; i++) {
            char c = charArray[i];

            // shuffling
            if (c == 'a') {
                numberArray[i] = 230;
                continue;
            } else if (c == 'e') {
                numberArray[i] = 231;
                continue;
            } else if (c == 'i') {
                numberArray[i] = 232;
                continue;
            } else if (c == 'o') {
                numberArray[i] = 233;
                continue;
            } else if (c == 'u') {
                numberArray[i] = 234;
                continue;

            } else if (c == 'A') {
                numberArray[i] = 224;
                continue;
            } else if (c == 'E') {
                numberArray[i] = 226;
                continue;
            } else if (c == 'I') {
                numberArray[i] = 227;
                continue;
            } else if (c == 'O') {
                numberArray[i] = 228;
                continue;
            } else if (c == 'U') {
                numberArray[i] = 229;
                continue;

            } else if (c == '0') {
                // Digits map among themselves as a permutation, so a digit stays a digit: 0→9,
                // 1→4, 2→3, 3→6, 4→2, 5→1, 6→7, 7→0, 8→5, 9→8; decrypt holds the inverse.
                numberArray[i] = '9';
                continue;
            } else if (c == '1') {
                numberArray[i] = '4';
                continue;
            } else if (c == '2') {
                numberArray[i] = '3';
                continue;
            } else if (c == '3') {
                numberArray[i] = '6';
                continue;
            } else if (c == '4') {
                numberArray[i] = '2';
                continue;
            } else if (c == '5') {
                numberArray[i] = '1';
                continue;
            } else if (c == '6') {
                numberArray[i] = '7';
                continue;
            } else if (c == '7') {
                numberArray[i] = '0';
                continue;
            } else if (c == '8') {
                numberArray[i] = '5';
                continue;
            } else if (c == '9') {
                numberArray[i] = '8';
                continue;

            } else if (c == '\"') {
                numberArray[i] = 254;
                continue;
            } else if (c == ' ') {
                numberArray[i] = 253;
                continue;
            } else if (c == 160) {
                numberArray[i] = 252;
                continue;
            } else if (c == '\n') {
                numberArray[i] = 251;
                continue;
            } else if (c >= 224 && c <= 254) {
                // a code character in the text itself swaps with the character that it stands for
                numberArray[i] = decrypt(String.valueOf(c)).charAt(0);
                // decrypt on a single char in this range never calls back into encrypt, because
                // its recursive branch needs a char below 224, so the recursion stops here. For
                // example, 230 in the text becomes 'a', and decrypt later turns that 'a' back into
                // 230.
                continue;
            }

            // default
            numberArray[i] = c;
        }

        // Narrowing pass that copies the int codes into a char array of the same length.
        char[] newCharArray = new char[msg.length()];

        for (int i=0; i<numberArray.length; i++) {
            newCharArray[i] = (char)numberArray[i];
        }

        return new String(newCharArray);
    }

    @Override
    public String decrypt(String msg) {
        // Null and empty input behave as in encrypt.
        char[] charArray = msg.toCharArray();

        int[] numberArray = new int[msg.length()];

        for (int i=0; i<charArray.length; i++) {
            char c = charArray[i];

            // shuffling
            if (c == 230) {
                // Each branch inverts the matching branch in encrypt, e.g. 230 gives back 'a' and
                // '4' gives back '1'.
                numberArray[i] = 'a';
                continue;
            } else if (c == 231) {
                numberArray[i] = 'e';
                continue;
            } else if (c == 232) {
                numberArray[i] = 'i';
                continue;
            } else if (c == 233) {
                numberArray[i] = 'o';
                continue;
            } else if (c == 234) {
                numberArray[i] = 'u';
                continue;

            } else if (c == 224) {
                numberArray[i] = 'A';
                continue;
            } else if (c == 226) {
                numberArray[i] = 'E';
                continue;
            } else if (c == 227) {
                numberArray[i] = 'I';
                continue;
            } else if (c == 228) {
                numberArray[i] = 'O';
                continue;
            } else if (c == 229) {
                numberArray[i] = 'U';
                continue;

            } else if (c == '9') {
                numberArray[i] = '0';
                continue;
            } else if (c == '4') {
                numberArray[i] = '1';
                continue;
            } else if (c == '3') {
                numberArray[i] = '2';
                continue;
            } else if (c == '6') {
                numberArray[i] = '3';
                continue;
            } else if (c == '2') {
                numberArray[i] = '4';
                continue;
            } else if (c == '1') {
                numberArray[i] = '5';
                continue;
            } else if (c == '7') {
                numberArray[i] = '6';
                continue;
            } else if (c == '0') {
                numberArray[i] = '7';
                continue;
            } else if (c == '5') {
                numberArray[i] = '8';
                continue;
            } else if (c == '8') {
                numberArray[i] = '9';
                continue;

            } else if (c == 254) {
                numberArray[i] = '\"';
                continue;
            } else if (c == 253) {
                numberArray[i] = ' ';
                continue;
            } else if (c == 252) {
                numberArray[i] = 160;
                continue;
            } else if (c == 251) {
                numberArray[i] = '\n';
                continue;
            } else if (c < 224 && encrypt(String.valueOf(c)).charAt(0) >= 224) {
                // a character that stands for a code character in the text (see encrypt)
                numberArray[i] = encrypt(String.valueOf(c)).charAt(0);
                // A plain char that encrypt would code, such as 'a', becomes that code (230), so
                // text that held code chars before encryption comes back intact. encrypt on a char
                // below 224 never reaches its own recursive branch, so this ends after one call.
                continue;
            }

            // default
            numberArray[i] = c;
        }

        char[] newCharArray = new char[msg.length()];

        for (int i=0; i<numberArray.length; i++) {
            newCharArray[i] = (char)numberArray[i];
        }

        return new String(newCharArray);
    }
}
