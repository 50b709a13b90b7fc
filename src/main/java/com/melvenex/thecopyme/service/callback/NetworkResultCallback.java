package com.melvenex.thecopyme.service.callback;

public interface NetworkResultCallback {
    void noConnection(); // no connection
    void fail(); // request failed
    void authExpired(); // unauthorized
    void success(); // request succeeded
}
