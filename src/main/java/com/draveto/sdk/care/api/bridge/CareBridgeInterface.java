package com.draveto.sdk.care.api.bridge;

/**
 * Receiver of the method calls handed to CareBridge.
 */
public interface CareBridgeInterface {

    void onMethod(String method, Object... params);
}
