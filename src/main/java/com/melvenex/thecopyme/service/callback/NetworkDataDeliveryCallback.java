/*
 * Listener with four outcome methods for a request; only onSuccess carries a result, as a Jackson
 * JsonNode.
 */
package com.melvenex.thecopyme.service.callback;

import com.fasterxml.jackson.databind.JsonNode;

public interface NetworkDataDeliveryCallback {
    void noConnection(); // no connection
    void onFail(); // request failed
    void authExpired(); // unauthorized
    void onSuccess(JsonNode data);
}
