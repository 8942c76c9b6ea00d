/*
 * Method names the loader proxy allows, copied once from the APKCare loader whitelist when
 * sWhiteList is first accessed.
 */
package com.draveto.sdk.care.dynamic.loader.impl;

import com.draveto.sdk.care.api.APKCare;

/**
 * PluginLoader代理接口的方法白名单
 */
public interface WhiteList {
    String[] sWhiteList = APKCare.getInstance().getConfig().getLoaderWhiteList().toArray(new String[APKCare.getInstance().getConfig().getLoaderWhiteList().size()]);
}
