/*
 * Turns each APIService call into one HTTP request, given by a method, a path and an optional JSON
 * body, and hands it to send with a callback. Calls whose answers carry data pass their
 * NetworkDataDeliveryCallback straight through. Calls that only report success wrap a
 * NetworkResultCallback with deliverResult, which drops the answer's JSON. send reads the current
 * Firebase user, does the network work on a new thread and posts the chosen callback method back
 * through mainHandler.
 */
package com.melvenex.thecopyme.service;

import android.os.Handler;
import android.os.Looper;

import com.melvenex.thecopyme.models.DataType;
import com.melvenex.thecopyme.service.callback.NetworkDataDeliveryCallback;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

/**
 * APIService over HTTP and JSON against the cloud server, whose address is the "cloud.url" system
 * property (this machine by default). Each request carries the signed-in user's ID token as a
 * bearer token. The request runs on a thread of its own and every callback comes on the main
 * thread.
 */
public class CloudAPIService implements APIService {

    /**
     * Public, so other code can fall back to the same address when cloud.url is unset.
     */
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080";
    /**
     * Sent as the device of every clipboard item added from this app.
     */
    private static final String DEVICE = "android/mobile";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Bound to the main looper, so a Runnable posted to it runs the callback on the UI thread,
     * whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void renewSession(NetworkResultCallback networkResultCallback) {
        send("POST", "/session", null, deliverResult(networkResultCallback));
    }

    @Override
    public void addClipboardDataText(String data, DataType dataType, String fileName, NetworkResultCallback networkResultCallback) {
        // A null fileName becomes a JSON null extra, as it is for plain text.
        ObjectNode body = MAPPER.createObjectNode()
                .put("data", data)
                .put("type", dataType.name())
                .put("extra", fileName)
                .put("device", DEVICE);
        send("POST", "/clipboard", body, deliverResult(networkResultCallback));
    }

    @Override
    public void fetchClipboardData(NetworkDataDeliveryCallback networkDataDeliveryCallback) {
        send("GET", "/clipboard", null, networkDataDeliveryCallback);
    }

    @Override
    public void clearHistory(NetworkResultCallback networkResultCallback) {
        send("DELETE", "/clipboard", null, deliverResult(networkResultCallback));
    }

    @Override
    public void addUserToCloud(NetworkResultCallback networkResultCallback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        ObjectNode body = MAPPER.createObjectNode();
        // Without a user the body stays {}, but send then reports authExpired without making any
        // request.
        if (user != null) {
            body.put("name", user.getDisplayName()).put("email", user.getEmail());
        }
        send("POST", "/user", body, deliverResult(networkResultCallback));
    }

    @Override
    public void checkSubscription(NetworkDataDeliveryCallback networkDataDeliveryCallback) {
        send("GET", "/subscription", null, networkDataDeliveryCallback);
    }

    @Override
    public void checkSuperPermission(NetworkDataDeliveryCallback networkDataDeliveryCallback) {
        send("GET", "/permission", null, networkDataDeliveryCallback);
    }

    /**
     * No signed-in user or no token: authExpired. No answer: noConnection. 401: authExpired. Any
     * other status from 300 up: onFail. Else onSuccess with the answer's JSON.
     */
    private void send(final String method, final String path, final JsonNode body, final NetworkDataDeliveryCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final Runnable authExpired = new Runnable() {
            @Override
            public void run() {
                callback.authExpired();
            }
        };
        // The callback is posted rather than called, so the caller gets it after returning, just
        // as it would after a real request.
        if (user == null) {
            mainHandler.post(authExpired);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                try {
                    // getIdToken(false) gives the cached token unless that token has expired.
                    // Tasks.await blocks only this worker thread, and a failed token task ends as
                    // authExpired.
                    String token = Tasks.await(user.getIdToken(false)).getToken();

                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("cloud.url", DEFAULT_SERVER_URL) + path).openConnection();
                    connection.setRequestMethod(method);
                    // Allows 10 s to connect and 30 s to read; running out of either throws an
                    // IOException, which yields noConnection.
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    // Calls that pass null, such as the GETs and renewSession, send no body.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(MAPPER.writeValueAsBytes(body));
                        }
                    }

                    // Sends the request; an unreachable server throws here, which ends in
                    // noConnection.
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        outcome = authExpired;
                    } else if (status >= 300) {
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail();
                            }
                        };
                    } else {
                        // The body is parsed on the worker thread, so the callback gets a ready
                        // tree. An unparsable body throws an IOException, which is reported as
                        // noConnection.
                        final JsonNode data = MAPPER.readTree(connection.getInputStream());
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data);
                            }
                        };
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            callback.noConnection();
                        }
                    };
                } catch (ExecutionException | InterruptedException e) {
                    outcome = authExpired;
                }
                // The chosen outcome is posted after the network work has ended.
                mainHandler.post(outcome);
            }
        }).start();
    }

    /**
     * Adapts a result-only callback: onFail maps to fail, onSuccess maps to success with the JSON
     * ignored, and the other two pass through by name.
     */
    private static NetworkDataDeliveryCallback deliverResult(final NetworkResultCallback callback) {
        return new NetworkDataDeliveryCallback() {
            @Override
            public void noConnection() {
                callback.noConnection();
            }

            @Override
            public void onFail() {
                callback.fail();
            }

            @Override
            public void authExpired() {
                callback.authExpired();
            }

            @Override
            public void onSuccess(JsonNode data) {
                callback.success();
            }
        };
    }
}
