package com.melvenex.thecopyme.service;

import com.melvenex.thecopyme.models.DataType;
import com.melvenex.thecopyme.service.callback.NetworkDataDeliveryCallback;
import com.melvenex.thecopyme.service.callback.NetworkResultCallback;

public interface APIService {

    // Deliver session valid or not to the callback endpoints
    void renewSession(NetworkResultCallback networkResultCallback);

    // Send clipboard data to the cloud
    void addClipboardDataText(String data, DataType dataType, String fileName, NetworkResultCallback networkResultCallback);

    // Fetch clipboard data from the cloud
    void fetchClipboardData(NetworkDataDeliveryCallback networkDataDeliveryCallback);

    // Clear clipboard history
    void clearHistory(NetworkResultCallback networkResultCallback);

    // Add user to cloud
    void addUserToCloud(NetworkResultCallback networkResultCallback);

    // check subscription
    void checkSubscription(NetworkDataDeliveryCallback networkDataDeliveryCallback);

    // check super permission
    void checkSuperPermission(NetworkDataDeliveryCallback networkDataDeliveryCallback);
}
