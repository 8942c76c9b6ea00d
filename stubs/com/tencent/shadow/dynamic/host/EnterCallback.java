// Stand-in for the Shadow plug-in framework (not available from any registry):
// callbacks of an enter request.
package com.tencent.shadow.dynamic.host;

public interface EnterCallback {
    void onShowLoadingView();

    void onCloseLoadingView();

    void onEnterComplete();
}
