package com.draveto.sdk.care.api.bridge;

/**
 * Hands a method and its parameters from the api side to the manager side, which registers itself
 * with setCareInterface. Calls made before that are dropped.
 */
public class CareBridge {

    private static volatile CareBridgeInterface sCareInterface;

    public static void setCareInterface(CareBridgeInterface careInterface) {
        sCareInterface = careInterface;
    }

    public static void call(String method, Object... params) {
        CareBridgeInterface careInterface = sCareInterface;
        if (careInterface != null) {
            careInterface.onMethod(method, params);
        }
    }
}
