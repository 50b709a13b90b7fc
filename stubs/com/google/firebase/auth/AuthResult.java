// Stand-in for Firebase Authentication's sign-in result (not served here); nothing reads it.
package com.google.firebase.auth;

public class AuthResult {
}
