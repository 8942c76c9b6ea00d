/*
 * Reports a download's result: the exception on failure, or the downloaded File on success.
 */
package com.draveto.sdk.care.manager.network;

import java.io.File;

public interface CareDownloadListener {

    void onFailure(Exception e);

    void onSuccess(File downloadFile);

}
