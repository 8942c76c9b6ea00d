package com.draveto.sdk.care.base.messenger;

import java.util.HashMap;

/**
 * Receives a messenger's connection state and the calls made to it. Called on the main thread.
 */
public interface ICareMessengerListener {

    void onConnected();

    void onDisconnected();

    void onMessage(String from, String to, HashMap<String, Object> map);

    void onMethod(String from, String method, HashMap<String, Object> map, ICareMessengerCallback callback);
}
