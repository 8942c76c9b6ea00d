/*
 * Method names the manager proxy allows, copied once from the APKCare manager whitelist when
 * sWhiteList is first accessed.
 */
package com.draveto.sdk.care.dynamic.manager.impl;

import com.draveto.sdk.care.api.APKCare;

/**
 * PluginManager代理接口的方法白名单
 */
public interface WhiteList {
    String[] sWhiteList = APKCare.getInstance().getConfig().getManagerWhiteList().toArray(new String[APKCare.getInstance().getConfig().getManagerWhiteList().size()]);
}
