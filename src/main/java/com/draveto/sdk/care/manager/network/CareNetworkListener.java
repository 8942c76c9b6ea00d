package com.draveto.sdk.care.manager.network;

import okhttp3.Call;

/**
 * Outcome of the heartbeat request. On success it gets the parsed CareUpdateBean.
 */
public interface CareNetworkListener {

    void onSuccess(CareUpdateBean bean);

    void onFailure(Call call, Exception e);

}
