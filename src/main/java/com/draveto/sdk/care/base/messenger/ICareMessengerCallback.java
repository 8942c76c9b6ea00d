package com.draveto.sdk.care.base.messenger;

import java.util.HashMap;

/**
 * Answer to a messenger call. code -1 means the target could not be reached.
 */
public interface ICareMessengerCallback {

    void onFinish(int code, HashMap<String, Object> result);
}
