/*
 * Checks a remote endpoint for update packages, downloads them and hands them to install or
 * rollback helpers. checkUpdate posts the heartbeat request asynchronously, and the callback from
 * buildCallback runs getResponseString and getUpdateBean before passing the bean to
 * handleUpdateBean. That method dispatches each package to an app, resource or plugin handler, and
 * each handler builds its own CareDownloadListener before calling the blocking download method.
 * The static sIsChecking flag is shared by all instances and keeps check rounds from overlapping.
 * It is set in checkUpdate and cleared on every exit of a round, or by retryCheckUpdate just
 * before a retry is scheduled.
 */
package com.draveto.sdk.care.manager.network;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.draveto.sdk.care.api.APKCare;
import com.draveto.sdk.care.api.config.CareZip;
import com.draveto.sdk.care.api.listener.ICareListener;
import com.draveto.sdk.care.base.logger.CareLogger;
import com.draveto.sdk.care.base.report.CareReporter;
import com.draveto.sdk.care.base.utils.MD5Util;
import com.draveto.sdk.care.base.zip.PluginZip;
import com.draveto.sdk.care.manager.CareManager;
import com.draveto.sdk.care.manager.utils.CareHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp3 网络管理类，统一负责请求检测更新接口、下载更新包、解析返回数据等。
 *
 */
public class CareNetwork {

    private final CareLogger.LoggerClass mLogger = CareManager.getLogger("CareNetwork");
    /** OkHttp3 客户端，用于连接远程服务器。 */
    private final OkHttpClient mHttpClient;
    /** 外部集成 SDK 时，SDK 内部对应的回调事件监听。 */
    private final ICareListener mCareListener;
    /** 是否正在检测新版本。 */
    private static volatile boolean sIsChecking = false;

    /**
     * The cache lives in a "cache" folder under the storage root. handleAppUpdate, handleResUpdate
     * and verifyLocalPluginFile also save downloaded packages in that folder.
     */
    public CareNetwork() {
        // 初始化缓存对象。
        String cacheRootPath = APKCare.getInstance().getStorage().getRootDirPath() + "/cache";
        File cacheDir = new File(cacheRootPath);
        // The cache is capped at 4 * 1024 * 1024 = 4194304 bytes (4 MB) of HTTP responses.
        Cache cache = new Cache(cacheDir, 4 * 1024 * 1024);
        try {
            // A failed cache initialize is only logged, so the client is still built with this
            // cache object and construction never fails here.
            cache.initialize();
        } catch (IOException e) {
            mLogger.e("初始化 OkHttp3 缓存失败: " + e.getMessage());
        }

        // Only the connect timeout is set to 15 seconds; read and write timeouts keep OkHttp's
        // defaults.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .cache(cache)
                .build();

        // 获取外部监听器的引用。
        mCareListener = CareManager.getInstance().getCareListener();
    }

    // 构建请求回调。
    private Callback buildCallback(final int requestCount, final CareNetworkListener listener) {
        // One Callback is built per request and captures requestCount and listener, so a retry
        // makes a fresh callback with the incremented count.
        return new Callback() {

            /** 模拟测试返回数据。 **/
            private String testResult() {
                return "{\"code\":1,\"data\":[{\"appVersionCodes\":\"265,266\",\"createTime\":1649500245000,\"digestStr\":"
                        + "\"4986378033a684685cf9ceb5f79ae00a\",\"forceUpgradeTime\":1649948400000,\"isForceUpgrade\":1,\"packageCategory\":2,"
                        + "\"packageName\":\"app-plugin-22.10.47.zip\",\"packageSize\":50520773,\"packageTypeCode\":\"jdl-delivery-plugin\","
                        + "\"packageUrl\":\"http://files.example/tos.care/app-update/upload_1649500218086/app-plugin-22.10.46.zip\","
                        + "\"remark\":\"回滚\",\"versionCode\":266,\"versionName\":\"22.10.46\",\"isRollback\":1}],\"intervalTime\":10,\"message\":\"success\",\"subCode\":\"101\"}";
            }

            @Override
            public void onFailure(Call call, IOException e) {
                mLogger.e("checkUpdate() onFailure, requestCount: " + requestCount + ", onFailure: " + e.getMessage(), e);
                // When a retry is scheduled the failure stops here: the heartbeat is not stopped
                // and the listener is not told. Only the final failed attempt reaches the lines
                // below.
                if (retryCheckUpdate(requestCount, listener)) return;

                // 停止插件的心跳检测
                CareManager.getInstance().setHeartInterval(-1);
                // Reports the failure, then forwards the original Call and IOException to the
                // caller's listener if one was given.
                CareReporter.sendEvent("onCheckUpdate", "Failure: "+e.getMessage());
                if (listener != null) listener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                mLogger.d("checkUpdate() onResponse, requestCount: " + requestCount + ", onResponse: " + response);
                // getResponseString has already scheduled a retry or notified the listener when it
                // returns null. The branch below still applies setHeartInterval(-1) and clears
                // sIsChecking in either case.
                String result = getResponseString(call, response, requestCount, listener);
                if (result == null) {
                    mLogger.e("checkUpdate() 请求结果：result = Null.");
                    // A heartbeat interval of -1 is what this class passes to stop the plugin
                    // heartbeat after a failed check.
                    CareManager.getInstance().setHeartInterval(-1);
                    CareReporter.sendEvent("onCheckUpdate", false);
                    sIsChecking = false;
                    return;
                }

                // 去除字符串中的空格、换行符、制表符
                String clearResult = result.replaceAll("\\s", "");
                mLogger.d("checkUpdate() onResponse, success., statusCode=" + response.code() + ", response: " + clearResult);

                // The raw result is parsed, not the whitespace-stripped copy, so spaces inside
                // JSON string values are kept. clearResult is used only for logging and reporting.
                CareUpdateBean bean = getUpdateBean(call, result, requestCount, listener);
                if (bean == null) {
                    mLogger.e("checkUpdate() 请求结果：bean = Null.");
                    CareManager.getInstance().setHeartInterval(-1);
                    CareReporter.sendEvent("onCheckUpdate", false, clearResult);
                    sIsChecking = false;
                    return;
                }

                // On a successful parse the heartbeat interval is taken from the server response,
                // for example intervalTime 10 in the response.
                CareManager.getInstance().setHeartInterval(bean.getIntervalTime());

                // handleUpdateBean runs on OkHttp's callback thread and may perform blocking
                // downloads, so listener.onSuccess is only called after every package has been
                // handled.
                handleUpdateBean(bean);
                if (listener != null) listener.onSuccess(bean);
            }
        };
    }

    // 构建并创建宿主应用侧的文件下载监听回调。
    private CareDownloadListener createApkDownloadListener(final CareUpdateBean.PackageBean pkgBean,
                                                           final File file) {
        // Checks a downloaded or cached app package. Both checks only log their outcome, and
        // neither one calls mCareListener.
        return new CareDownloadListener() {
            @Override
            public void onFailure(Exception e) {
                mLogger.e("onFailure() 下载失败：" + e.getMessage(), e);
            }

            @Override
            public void onSuccess(File apkFile) {
                mLogger.d("onSuccess() 应用安装包下载成功：" + apkFile.getPath());

                // MD5 不一致，校验失败。
                String md5FileStr = MD5Util.md5File2(apkFile);
                // md5File2's result is compared case-insensitively with the server digest, so an
                // upper- or lower-case hex digest both match.
                if (!md5FileStr.equalsIgnoreCase(pkgBean.getDigestStr())) {
                    mLogger.e("onSuccess() 应用安装包MD5校验失败！");
                    return;
                }
                mLogger.d("onSuccess() 应用安装包MD5校验成功！");

                // 新版本不高于当前版本，不进行升级。
                PackageInfo curPkgInfo = APKCare.getInstance().getPackageInfo();
                // The check is repeated after download because the installed version may have
                // changed since handleAppUpdate compared it. Equal versions are rejected as well:
                // for example, an installed 266 against a package 266 fails.
                if (curPkgInfo.versionCode >= pkgBean.getVersionCode()) {
                    mLogger.e("onSuccess() 应用安装包Version校验失败！");
                    return;
                }
                mLogger.d("onSuccess() 应用安装包Version校验成功！");
            }
        };
    }

    // 构建并创建插件包升级文件下载监听回调。
    private CareDownloadListener createDownloadListener(final CareUpdateBean.PackageBean pkgBean,
                                                        final CareZip careZip) {
        // Handles a downloaded plugin zip: it marks the plugin state, verifies the digest,
        // installs, then reports through notifyDownloadEvent. Every outcome on this path ends in
        // notifyDownloadEvent, which clears sIsChecking and calls mCareListener.
        return new CareDownloadListener() {
            @Override
            public void onSuccess(File zipFile) {
                mLogger.d("onSuccess() 插件包下载成功：" + zipFile.getPath());

                // 更新插件状态：已下载
                APKCare.getInstance().setPluginState(careZip.getId(), 1);

                // 数据统计
                CareReporter.sendEvent("onPluginDownloadSuccess", pkgBean.getPkgCode() + ": " + pkgBean.getVersionName());

                // 插件安装，回调通知。
                boolean isInstall;
                // The plugin state is set to 1 before the digest is checked, so a zip that fails
                // the MD5 check still has that state.
                String md5 = MD5Util.md5File2(zipFile);
                if (!pkgBean.getDigestStr().equalsIgnoreCase(md5)) {
                    mLogger.e("installPluginZip() 插件包MD5核对失败！" + md5);
                    isInstall = false;
                } else {
                    mLogger.d("installPluginZip() 插件包MD5核对成功，" + md5);
                    // installPlugin is given the server's version code and name, so the installed
                    // plugin is recorded with the version the server announced.
                    isInstall = CareHelper.getInstance().installPlugin(zipFile, careZip,
                            pkgBean.getVersionCode(), pkgBean.getVersionName());
                }

                // 下载事件的通用处理：回调告知外部插件更新的结果失败成功。
                mLogger.d("onSuccess() 插件包安装" + (isInstall ? "成功" : "失败。"));
                // isInstall is false for a digest mismatch and for a failed install alike, so the
                // external listener cannot tell these two cases apart.
                notifyDownloadEvent(pkgBean, isInstall);
            }

            @Override
            public void onFailure(Exception e) {
                mLogger.e("onFailure() 插件包下载失败：" + e.getMessage(), e);

                // 数据统计
                CareReporter.sendEvent("onPluginDownloadFailure", pkgBean.getPkgCode() + ": " + pkgBean.getVersionName());

                // 下载事件的通用处理：回调告知外部插件更新的结果失败成功。
                notifyDownloadEvent(pkgBean, false);
            }
        };
    }

    // 构建并创建资源更新包下载监听回调。
    private CareDownloadListener createResDownloadListener(final CareUpdateBean.PackageBean pkgBean,
                                                           final CareZip zipInfo) {
        // Handles a downloaded resource package. Unlike the plugin listener, it sends no report
        // event and does not call mCareListener.
        return new CareDownloadListener() {
            @Override
            public void onSuccess(File zipFile) {
                mLogger.e("onSuccess() 资源包下载成功：" + zipFile.getPath());

                final int versionCode = pkgBean.getVersionCode();
                final String versionName = pkgBean.getVersionName();

                // 验证下载的资源包是否合法。
                String digestStr = pkgBean.getDigestStr();
                String md5 = MD5Util.md5File2(zipFile);
                // md5 is the receiver here, so a null digest from the server makes
                // equalsIgnoreCase return false and the file is rejected.
                if (!md5.equalsIgnoreCase(digestStr)) {
                    mLogger.e("onSuccess() 资源包MD5校验失败！");
                    return;
                }
                mLogger.d("onSuccess() 资源包MD5校验成功！");
                // The boolean result of installPlugin is not used, so a failed resource install is
                // not reported.
                CareHelper.getInstance().installPlugin(zipFile, zipInfo, versionCode, versionName);
            }

            @Override
            public void onFailure(Exception e) {
                mLogger.e("onFailure() 下载失败：" + e.getMessage(), e);
            }
        };
    }

    // 下载文件。
    private void download(String url, String savePath, CareDownloadListener listener) {
        mLogger.d("download() 下载...");
        // download is synchronous: it runs the HTTP call on the calling thread, and every outcome
        // is reported through the listener rather than a return value.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath) || listener == null) {
            mLogger.e("download() 参数不正确。");
            listener.onFailure(new IllegalStateException("参数不正确！"));
            return;
        }

        File saveFile = new File(savePath);
        File parentFile = saveFile.getParentFile();
        // getParentFile returns null for a bare file name with no directory part. A parent that
        // exists as a regular file cannot hold the download, so both cases fail early.
        if (parentFile == null || (parentFile.exists() && !parentFile.isDirectory())) {
            mLogger.e("download() 指定位置父目录类型不正确。");
            listener.onFailure(new IllegalStateException("指定位置父目录类型不正确！"));
            return;
        }

        // Missing parent folders are created with mkdirs. If it returns false, the download stops
        // before any network request is made.
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                mLogger.d("download() 指定位置父目录创建失败。");
                listener.onFailure(new IllegalStateException("指定位置父目录创建失败！"));
                return;
            }
        }

        Request request = new Request.Builder().url(url).build();
        // call.execute blocks until the response headers arrive. Any exception, such as a timeout
        // or an unknown host, goes to listener.onFailure.
        Call call = mHttpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            mLogger.e("download() 下载失败: " + e.getMessage() + ", url=" + url);
            listener.onFailure(e);
            return;
        }

        // A non-2xx status or a missing body counts as failure, and the response is closed here
        // because downloadImpl will not run to close it.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            mLogger.e("download() 下载失败！url=" + url);
            if (response != null) response.close();
            listener.onFailure(new IllegalStateException("请求文件流失败！"));
            return;
        }

        // The listener gets onSuccess only after downloadImpl returns true, meaning the whole
        // stream was copied into saveFile.
        if (!downloadImpl(response, saveFile)) {
            listener.onFailure(new IllegalStateException("将文件流保存到本地失败！"));
            return;
        }

        listener.onSuccess(saveFile);
    }

    // 回调服务器返回的网络流，将文件保存到指定位置。
    private boolean downloadImpl(final Response response, final File file) {
        // Copies the response body stream into file, returning true on success and false on any
        // exception. Both streams are closed in finally, and close errors are ignored.
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // contentLength is -1 when the server sends no length, and that value is only logged
            // in display form.
            String fileSize = FileUtils.byteCountToDisplaySize(response.body().contentLength());
            mLogger.d("download() 文件大小：" + fileSize);
            inputStream = response.body().byteStream();
            fileOutputStream = new FileOutputStream(file);
            if (file.exists()) FileUtils.deleteQuietly(file);
            // FileUtils.copyToFile writes the whole stream to the target path, creating or
            // overwriting the file.
            FileUtils.copyToFile(inputStream, file);
            mLogger.d("download() 下载成功：" + file.getPath());
            return true;
        } catch (FileNotFoundException e) {
            mLogger.e("download() 下载异常！FileNotFoundException: " + e);
        } catch (IOException e) {
            mLogger.e("download() 下载异常！IOException: " + e);
        } catch (Exception e) {
            mLogger.e("download() 下载异常！Exception: " + e);
        } finally {
            // Closing the body's byte stream also releases the underlying response, since the
            // Response itself is not closed on this path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Reached only when one of the catch blocks above ran. download turns this false into an
        // IllegalStateException for its listener.
        return false;
    }

    // 获取 Response 返回的 body 。
    private String getResponseString(final Call call, final Response response, final int requestCount, final CareNetworkListener listener) {
        // 判断返回的 HTTP 状态码 code 值。
        if (!response.isSuccessful()) {
            // A failed HTTP status means the body is never read, so the response is closed right
            // away to free the connection.
            mLogger.e("getResponseString() onResponse, isSuccessful() is false.");
            response.close();

            // 应对失败的情况
            if (retryCheckUpdate(requestCount, listener)) return null;
            // Every failure branch in this method follows the same order: try a retry first, and
            // notify the listener only when no retry is left. The method then returns null in both
            // cases.
            if (listener != null) listener.onFailure(call, new IllegalStateException("isSuccessful() is false."));
            return null;
        }

        // 判断返回的 response body.
        ResponseBody body = response.body();
        // A successful status with no body is treated as a failure in the same way as a bad
        // status.
        if (body == null) {
            mLogger.e("getResponseString() onResponse, success, but response body is null.");

            // 响应体为空，按照失败处理
            if (retryCheckUpdate(requestCount, listener)) return null;
            if (listener != null) listener.onFailure(call, new IllegalStateException("Response body is null."));
            return null;
        }

        try {
            // body.string reads the whole body into memory and closes it, so it can be read only
            // once. The caller keeps the returned text.
            return body.string();
        } catch (IOException e) {
            mLogger.e("getResponseString() onResponse, response body 无法转换为 String.");
            if (retryCheckUpdate(requestCount, listener)) return null;
            if (listener != null) listener.onFailure(call, e);
            return null;
        }
    }

    // 解析接口返回数据为 Java 对象。
    private CareUpdateBean getUpdateBean(Call call, String result, int requestCount, CareNetworkListener listener) {
        try {
            // The whole response text must be one JSON object; anything else throws a
            // JSONException and is handled in the catch below.
            JSONObject json = new JSONObject(result);
            // optInt returns 0 when "code" is missing or not a number, so a response without
            // "code" takes the failure branch. Only code 1 counts as success.
            int code = json.optInt("code");
            if (1 != code) {
                String subCode = json.optString("subCode");
                String message = json.optString("message");
                mLogger.e("getUpdateBean() 请求失败！code=" + code + ", subCode=" + subCode + ", message=" + message);

                // 接口返回的 code 异常，按照失败处理
                if (retryCheckUpdate(requestCount, listener)) return null;
                if (listener != null) listener.onFailure(call, new IllegalStateException("后台接口返回 code 不为 1."));
                return null;
            } else {
                // code = 1 代表请求成功，解析更新信息
                return CareUpdateBean.parseJson(result);
            }
        } catch (JSONException e) {
            // This also covers a JSONException from CareUpdateBean.parseJson. The listener gets
            // the same "code is not 1" message as a bad code.
            mLogger.e("getUpdateBean() onResponse, 无法解析为 Bean 对象: " + e.getMessage());
            // 字符串转换 CareUpdateBean 失败，也按照失败处理
            if (retryCheckUpdate(requestCount, listener)) return null;
            if (listener != null) listener.onFailure(call, new IllegalStateException("后台接口返回 code 不为 1."));
            return null;
        }
    }

    // 分发处理返回服务器结果。
    private void handleUpdateBean(final CareUpdateBean bean) {
        // 请求结果校验
        List<CareUpdateBean.PackageBean> pkgBeanList = bean.getPluginBeanList();
        // An empty or missing package list ends the round with no callback to mCareListener; the
        // caller's listener still gets onSuccess afterwards.
        if (pkgBeanList == null || pkgBeanList.isEmpty()) {
            mLogger.d("checkUpdate() 请求结果：没有新版本。");
            sIsChecking = false;
            return;
        }

        // 分发处理各结果情况。
        Map<String, Object> extraMap = new HashMap<>();
        // Packages are handled one by one on the current thread, so each download finishes before
        // the next package starts. Null entries are skipped.
        for (CareUpdateBean.PackageBean pkgBean : pkgBeanList) {
            if (pkgBean == null) continue;

            // 记录更新包信息，用于数据统计
            extraMap.put("CareId", pkgBean.getPkgCode());
            // extraMap is reused across iterations, but each iteration puts the same four keys, so
            // values from the previous package are overwritten before each report.
            extraMap.put("VersionCode", pkgBean.getVersionCode());
            extraMap.put("VersionName", pkgBean.getVersionName());
            String extraStr;
            boolean isExtra;

            // 如果是应用 APK 升级包
            if (pkgBean.isApk()) {
                // For app packages, isExtra defers the report until after handleAppUpdate. For
                // resource and plugin packages, the report is sent before their handler runs.
                extraMap.put("CareType", "App");
                extraStr = new JSONObject(extraMap).toString();
                isExtra = true;
                handleAppUpdate(pkgBean);
            }

            // 如果是资源更新包
            else if (pkgBean.isRes()) {
                // Resource packages are reported here, so isExtra stays false and the report after
                // the if chain is not sent a second time.
                extraMap.put("CareType", "Resource");
                extraStr = new JSONObject(extraMap).toString();
                CareReporter.sendEvent("onCheckUpdate", true, extraStr);
                handleResUpdate(pkgBean);
                isExtra = false;
            }

            // 如果是插件更新包
            else if (pkgBean.isPlugin()) {
                extraMap.put("CareType", "Plugin");
                extraStr = new JSONObject(extraMap).toString();
                CareReporter.sendEvent("onCheckUpdate", true, extraStr);
                handlePluginUpdate(pkgBean);
                isExtra = false;
            }

            // 未定义类型不做任何处理。
            else {
                mLogger.e("handleUpdateBean() 未知类型更新包：" + pkgBean);
                extraMap.put("CareType", "Unknown");
                extraStr = new JSONObject(extraMap).toString();
                // Unknown package types are only logged and reported with CareType "Unknown"; no
                // download or install is started for them.
                isExtra = true;
            }

            // 数据统计
            if (isExtra) CareReporter.sendEvent("onCheckUpdate", true, extraStr);
        }

        // Clears sIsChecking once every package has been dispatched, so the next checkUpdate call
        // can start a new round.
        sIsChecking = false;
    }

    // 处理 APK 升级逻辑。
    private void handleAppUpdate(final CareUpdateBean.PackageBean pkgBean) {
        // Only an app package with a higher version code than the installed one goes on. For
        // example, with 266 installed, a package with 265 or 266 is ignored and 267 continues.
        final int versionCode = pkgBean.getVersionCode();
        final String versionName = pkgBean.getVersionName();
        mLogger.d("handleAppUpdate() 发现应用新版本：" + versionName);

        // 新版本不高于当前版本，不进行升级。
        PackageInfo curPkgInfo = APKCare.getInstance().getPackageInfo();
        if (versionCode < curPkgInfo.versionCode) {
            mLogger.d("handleAppUpdate() 远程服务提供的应用新版本低于当前版本，不允许升级！" + versionName);
            return;
        } else if (versionCode == curPkgInfo.versionCode) {
            mLogger.d("handleAppUpdate() 远程服务提供的应用新版本与当前版本相同，不允许升级！" + versionName);
            return;
        }

        // 应用安装包的存放地址
        String rootDirPath = APKCare.getInstance().getStorage().getRootDirPath();
        // The APK is saved as the package code followed by the version name plus ".apk" in the
        // cache folder. For code "app" and version "1.2", that is cache/app1.2.apk.
        String cachePath = rootDirPath + File.separator + "cache";
        String apkPath = cachePath + File.separator + pkgBean.getPkgCode() + pkgBean.getVersionName() + ".apk";
        final File apkFile = new File(apkPath);
        // pkgCode and versionName come from the server. isInCacheDir rejects any value, such as
        // one containing "../", that would resolve to a path outside the cache folder.
        if (!isInCacheDir(new File(cachePath), apkFile)) {
            mLogger.e("handleAppUpdate() 应用安装包保存路径不正确：" + apkPath);
            return;
        }

        mLogger.d("handleAppUpdate() pkg: " + APKCare.getInstance().getContext().getPackageName()
                + ", curVersion: " + APKCare.getInstance().getPackageInfo().versionName
                + " (" + APKCare.getInstance().getPackageInfo().versionCode + "）"
                + ", newVersion: " + pkgBean.getVersionName() + " (" + pkgBean.getVersionCode() + "）");

        // 提供一个下载监听，传递至下载任务中回调。
        CareDownloadListener listener = createApkDownloadListener(pkgBean, apkFile);

        // 验证下载的应用安装包是否已经下载了。
        String digestStr = pkgBean.getDigestStr();
        // Without a digest a cached or downloaded APK cannot be verified, so the listener fails
        // before anything is downloaded.
        if (TextUtils.isEmpty(digestStr)) {
            listener.onFailure(new IllegalStateException("后台返回的应用升级包缺少MD5信息！"));
            return;
        }

        // 存在且 MD5 校验通过，则直接执行包管理更新。
        if (apkFile.exists() && MD5Util.md5File2(apkFile).equalsIgnoreCase(digestStr)) {
            // A cached APK that already matches the digest skips the download and goes straight to
            // the listener's own checks.
            listener.onSuccess(apkFile);
            return;
        }

        // 文件不存在或 MD5 不一致时重新下载。
        download(pkgBean.getPkgUrl(), apkFile.getPath(), listener);
    }

    // 处理插件升级逻辑。
    private void handlePluginUpdate(final CareUpdateBean.PackageBean pkgBean) {
        // Handles one plugin package. It validates the package fields, then takes either the
        // rollback path or the upgrade path, which downloads the zip when needed.
        mLogger.d("handlePluginUpdate() bean: " + pkgBean);

        // 基础信息完整性校验
        final String pluginCode = pkgBean.getPkgCode();
        final String hostVersions = pkgBean.getHostVersions();
        final int rollback = pkgBean.getRollback();
        final int versionCode = pkgBean.getVersionCode();
        final String versionName = pkgBean.getVersionName();
        final String digestStr = pkgBean.getDigestStr();
        final String pluginUrl = pkgBean.getPkgUrl();
        // Fields are checked for null only, not for empty strings; verifyPluginUpdateInfo later
        // rejects an empty digest or empty host list.
        if (pluginCode == null || hostVersions == null || digestStr == null || pluginUrl == null || versionName == null || versionCode <= 0) {
            mLogger.e("handlePluginUpdate() 服务器返回的插件信息有误.");
            return;
        }

        mLogger.d("handlePluginUpdate() 发现插件新版本：" + versionName);

        // 校验是否支持当前宿主版本
        int localHostVersion = APKCare.getInstance().getPackageInfo().versionCode;
        // This is a plain substring test on the raw string: for host version 26, "265,266" passes
        // because it contains "26". verifyPluginUpdateInfo applies the exact per-item match later.
        if (!hostVersions.contains(String.valueOf(localHostVersion))) {
            mLogger.e("handlePluginUpdate() hostVersion：" + localHostVersion + " 不支持当前宿主版本.");
            return;
        }

        // 插件是否存在，由业务侧注册确定
        CareZip careZip = APKCare.getInstance().getConfig().getCareZip(pkgBean.getPkgCode());
        mLogger.d("handlePluginUpdate() careZip: " + careZip);
        // Only plugins registered in the local config under the same package code are handled; any
        // other code is dropped here.
        if (careZip == null) {
            mLogger.e("handlePluginUpdate() pluginCode：" + pluginCode + " 本地不存在该插件.");
            return;
        }

        // 回滚包：仅当后台返回版本等于本地版本时执行回滚
        if (rollback == 1) {
            // A rollback package acts only when its version equals the local plugin version. For
            // example, with local 5, a rollback for 5 runs, while 4 or 6 are ignored.
            if (pkgBean.getVersionCode() < careZip.getConfig().getVersionCode()) {
                mLogger.e("handlePluginUpdate() versionCode：" + versionCode + " 后台返回版本小于本地版本且是回滚包，忽略。");
                return;
            } else if (pkgBean.getVersionCode() > careZip.getConfig().getVersionCode()) {
                mLogger.e("handlePluginUpdate() versionCode：" + versionCode + " 后台返回版本高于本地版本且是回滚包，忽略。");
                return;
            }

            mLogger.e("handlePluginUpdate() versionCode：" + versionCode + " 后台返回版本等于本地版本且是回滚包，回滚...");

            // 回滚到上一个历史版本
            mLogger.d("handlePluginUpdate() 当前版本召回：" + pkgBean.getVersionCode() + "，回滚上一个版本...");
            // The history list must not be null, since size() is called on it directly below.
            List<PluginZip> historyList = APKCare.getInstance().getStorage().getHistoryPluginZipList(pkgBean.getPkgCode());
            mLogger.d("handlePluginUpdate() 历史版本：" + historyList);

            // 上一个版本存在，使插件回滚到上个版本
            boolean isSuccess;
            // The entry at index 1 is used as the rollback target, so it takes more than one
            // history entry to roll back to a plugin version. Otherwise the plugin is cleared back
            // to the host.
            if (historyList.size() > 1) {
                mLogger.d("handlePluginUpdate() 当前版本：" + careZip);
                CareHelper.getInstance().uninstallPlugin(careZip);

                // The current plugin is uninstalled first. Then careZip is changed in place to the
                // history entry's data and passed to rollbackPlugin.
                careZip.transform(historyList.get(1));
                mLogger.d("handlePluginUpdate() 回滚到上个版本：" + careZip);
                isSuccess = CareHelper.getInstance().rollbackPlugin(careZip);
            }

            // 上一个版本不存在，使插件回滚到宿主版本
            else {
                mLogger.d("handlePluginUpdate() 没有上个版本，回滚到宿主！");
                // Clearing is always treated as success: isSuccess is set to true without checking
                // any result.
                CareHelper.getInstance().clearPlugin(careZip);
                isSuccess = true;
            }

            // 回调通知回滚结果
            if (mCareListener == null) return;
            // The version reported comes from careZip after the transform or clear, so it
            // describes the state rolled back to, not the recalled version.
            String id = careZip.getId();
            int ver = careZip.getConfig().getVersionCode();
            String name = careZip.getConfig().getVersionName();
            if (isSuccess) {
                mCareListener.onPluginDegradeSuccess(id, ver, name);
            } else {
                mCareListener.onPluginDegradeFailure(id, ver, name);
            }
            return;
        }

        // 仅允许更新到版本更高的插件
        if (careZip.getConfig().getVersionCode() >= pkgBean.getVersionCode()) {
            // The upgrade path requires a strictly higher version: for example, with local 5, a
            // package with 5 or lower is dropped.
            mLogger.e("handlePluginUpdate() versionCode：" + versionCode + " 后台返回版本等于或者小于本地版本.");
            return;
        }

        // 创建下载监听
        CareDownloadListener listener = createDownloadListener(pkgBean, careZip);

        // 校验文件的信息和本地更新包的版本信息是否符合要求
        if (!verifyPluginUpdateInfo(pkgBean, listener)) {
            // verifyPluginUpdateInfo has already called listener.onFailure, which sends
            // onPluginUpdateFailure through notifyDownloadEvent.
            mLogger.e("handlePluginUpdate() 插件校验失败！bean=" + pkgBean);
            return;
        }

        // 检查本地插件文件，返回非 NULL 说明需要重新下载
        String cachePath = verifyLocalPluginFile(pkgBean, careZip, listener);
        // null means no download is needed. verifyLocalPluginFile has either already reported the
        // result through the listener, or found that the current plugin already matches.
        if (cachePath == null) {
            mLogger.e("handlePluginUpdate() 本地已存在，不需要下载！bean=" + pkgBean);
            return;
        }

        // 数据统计
        CareReporter.sendEvent("onPluginNewVersion", pkgBean.getVersionName());

        // 回调通知外部。
        if (mCareListener != null) mCareListener.onPluginHasNewVersion(pkgBean.getPkgCode(), pkgBean.getVersionCode(), pkgBean.getVersionName());

        // 数据统计
        CareReporter.sendEvent("onPluginDownload", pkgBean.getPkgCode() + ": " + pkgBean.getVersionName());

        // 符合要求，准备下载。
        download(pkgBean.getPkgUrl(), cachePath, listener);
    }

    // 验证本地文件是否需要重新下载，返回非 NULL 说明需要下载，返回值为下载保存路径。
    private String verifyLocalPluginFile(final CareUpdateBean.PackageBean pkgBean, final CareZip zipInfo,
                                         final CareDownloadListener listener) {
        // Returns null after calling listener.onFailure or listener.onSuccess itself. Otherwise it
        // returns the path where the zip should be downloaded.
        String digestStr = pkgBean.getDigestStr();
        String rootDirPath = APKCare.getInstance().getStorage().getRootDirPath();
        String cachePath = rootDirPath + File.separator + "cache";
        // The zip cache file is named from the package code followed by the version name plus
        // ".cache", so each version gets its own file.
        String pluginZipPath = cachePath + File.separator + pkgBean.getPkgCode() + pkgBean.getVersionName() + ".cache";

        // 当前插件存在且 MD5 一致，不需要升级
        File currentPluginFile = new File(zipInfo.getPath());
        // An installed plugin file whose MD5 already equals the server digest counts as a failure
        // "no upgrade needed", so the external listener sees onPluginUpdateFailure.
        if (currentPluginFile.exists() && MD5Util.md5File2(currentPluginFile).equalsIgnoreCase(digestStr)) {
            listener.onFailure(new IllegalStateException("后台返回的插件与当前插件一致，不需要升级！"));
            return null;
        }

        // 如果存在，且 MD5 一致，回调当前本地插件更新包已经可用，不需要下载
        File pluginZipFile  = new File(pluginZipPath);
        // The name is built from server data, so the resolved path must stay inside the cache
        // folder or the update is failed.
        if (!isInCacheDir(new File(cachePath), pluginZipFile)) {
            listener.onFailure(new IllegalStateException("插件升级包保存路径不正确！"));
            return null;
        }
        // A leftover zip from an earlier download that matches the digest is installed right away
        // through onSuccess, with no network request.
        if (pluginZipFile.exists() && MD5Util.md5File2(pluginZipFile).equalsIgnoreCase(digestStr)) {
            listener.onSuccess(pluginZipFile);
            return null;
        }

        // The file is missing or its digest differs, so the caller downloads to this path and
        // overwrites any stale copy.
        return pluginZipPath;
    }

    // 验证插件更新包数据是否正确，会对接口返回数据进行二次校验（主要是拦截后台接口问题）。
    private boolean verifyPluginUpdateInfo(CareUpdateBean.PackageBean pkgBean, CareDownloadListener listener) {
        // 服务器返回的插件升级包未提供 MD5 信息，则停止处理，失败！
        String digestStr = pkgBean.getDigestStr();
        // An empty or null digest fails here through the listener, so a missing digest is reported
        // as a plugin update failure rather than only logged.
        if (TextUtils.isEmpty(digestStr)) {
            listener.onFailure(new IllegalStateException("后台返回的插件升级包缺少MD5信息！"));
            return false;
        }

        // 当前依赖的宿主版本未提供，则停止处理，失败！
        String hostVersions = pkgBean.getHostVersions();
        // hostVersions is a comma-separated list of host version codes such as "265,266".
        if (TextUtils.isEmpty(hostVersions)) {
            listener.onFailure(new IllegalStateException("后台返回的插件升级包缺少宿主版本配置！"));
            return false;
        }

        // 插件不支持当前宿主版本，则停止处理，失败！
        String curVersion = String.valueOf(APKCare.getInstance().getPackageInfo().versionCode);
        // Whitespace is removed before splitting, so "265, 266" becomes "265,266" and then the
        // items "265" and "266".
        hostVersions = hostVersions.replaceAll("\\s", "");
        boolean isContain = false;
        // Each item must equal the current version code exactly. For example, host 266 matches
        // "265,266", but host 26 does not.
        if (hostVersions.contains(",")) {
            String[] versions = hostVersions.split(",");
            for (String version : versions) {
                if (curVersion.equals(version)) {
                    isContain = true;
                    break;
                }
            }
        } else {
            // A single value without commas must equal the current host version code as a whole
            // string.
            isContain = curVersion.equals(hostVersions);
        }
        if (!isContain) {
            listener.onFailure(new IllegalStateException("插件升级包不支持当前宿主版本！"));
            return false;
        }

        // Passing here means the digest exists and the host version is listed. Version ordering
        // was already checked by handlePluginUpdate.
        return true;
    }

    // 处理资源更新逻辑。
    private void handleResUpdate(CareUpdateBean.PackageBean bean) {
        // Resource packages are not compared against a local version; any registered resource code
        // is downloaded again on each check that lists it.
        mLogger.d("handleResUpdate() 发现资源新版本：" + bean);

        // 资源更新包的存放地址
        String rootDirPath = APKCare.getInstance().getStorage().getRootDirPath();
        String cachePath = rootDirPath + File.separator + "cache";
        // The resource zip is named from the package code followed by the version name plus ".zip"
        // in the shared cache folder.
        String resZipPath = cachePath + File.separator + bean.getPkgCode() + bean.getVersionName() + ".zip";

        // 资源是否存在，由业务侧注册确定
        CareZip zipInfo = APKCare.getInstance().getConfig().getCareZip(bean.getPkgCode());
        mLogger.d("handlePluginUpdate() zipInfo: " + zipInfo);
        // Resources must be registered in the config as a CareZip under the package code, the same
        // way plugins are.
        if (zipInfo == null) {
            mLogger.e("handlePluginUpdate() careId：" + bean.getPkgCode() + " 本地不存在该插件.");
            return;
        }

        // 提供一个下载监听，传递至下载任务中回调。
        CareDownloadListener listener = createResDownloadListener(bean, zipInfo);

        // 下载文件。
        if (!isInCacheDir(new File(cachePath), new File(resZipPath))) {
            // This failure only logs through the resource listener, so no event reaches
            // mCareListener.
            listener.onFailure(new IllegalStateException("资源包保存路径不正确！"));
            return;
        }
        // The download runs synchronously; the resource listener then verifies the MD5 and
        // installs.
        download(bean.getPkgUrl(), resZipPath, listener);
    }

    // 判断文件是否位于缓存目录内。
    private boolean isInCacheDir(File cacheDir, File file) {
        // Both paths are resolved to canonical form, so ".." segments and symbolic links are
        // resolved before the prefix test.
        try {
            // The trailing separator keeps a sibling folder such as "cache2" from matching the
            // prefix "cache".
            String dirPath = cacheDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    // 通用的下载事件处理，安装只有插件类型才用做。
    private void notifyDownloadEvent(CareUpdateBean.PackageBean bean, boolean isSuccess) {
        // This clears sIsChecking again even though handleUpdateBean clears it at the end of the
        // round. When the cached zip is installed directly, that happens before handleUpdateBean
        // finishes.
        sIsChecking = false;
        if (isSuccess) {
            if (mCareListener != null) {
                mCareListener.onPluginUpdateSuccess(bean.getPkgCode(), bean.getVersionCode(), bean.getVersionName());
            }
        } else {
            if (mCareListener != null) {
                mCareListener.onPluginUpdateFailure(bean.getPkgCode(), bean.getVersionCode(), bean.getVersionName());
            }
        }
    }

    // 抽取重试逻辑，requestCount 小于 3 时延迟 requestCount 秒后重新检测。
    private boolean retryCheckUpdate(final int requestCount, final CareNetworkListener listener) {
        // The flag is cleared before checkUpdate is re-entered, otherwise the retry would hit the
        // busy guard and return without a request.
        sIsChecking = false;
        // Counts of 3 or more give up. For example, starting at 1, the retries run at counts 2 and
        // 3 after waits of 1 and 2 seconds, and a failure at count 3 is final.
        if (requestCount >= 3) return false;
        try {
            // The wait is requestCount seconds on the computation scheduler, and the new request
            // is started from the Android main thread.
            Observable.timer(requestCount, TimeUnit.SECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            checkUpdate(requestCount + 1, listener);
                        }
                    });
        } catch (Exception e) {
            // If scheduling throws, the retry runs at once on the current thread with no wait.
            checkUpdate(requestCount + 1, listener);
        }

        // true tells the caller a retry was started, so it must not report the failure as final.
        return true;
    }

    // 请求服务器更新信息。
    public void checkUpdate(final int requestCount, final CareNetworkListener listener) {
        // While a round is running, sIsChecking makes any other call return without a request and
        // without calling the listener.
        if (sIsChecking) {
            mLogger.d("checkUpdate() checking...");
            return;
        }
        // Any path that ends the round must clear this flag, or every later checkUpdate call would
        // be ignored.
        sIsChecking = true;

        // The body comes from CareNetworkConfig.getRequestBody on each call, so a retry sends
        // fresh request data.
        String url = CareNetworkConfig.getHeartBeatUrl();
        mLogger.d("checkUpdate() requestCount: " + requestCount + ", url: " + url);
        Request request = new Request.Builder()
                .addHeader("lop-dn", "gateway.example")
                .url(url)
                .method("POST", CareNetworkConfig.getRequestBody())
                .build();
        // enqueue returns at once; the response is handled on OkHttp's dispatcher thread by the
        // callback built for this attempt.
        mHttpClient.newCall(request)
                .enqueue(buildCallback(requestCount, listener));
    }

    // 上报错误信息给服务器。
    public void reportError() {
        // Sends the same heartbeat request as checkUpdate, but with no busy guard, no retry and no
        // parsing; the result is only logged.
        String url = CareNetworkConfig.getHeartBeatUrl();
        mLogger.d("reportError() url: " + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("lop-dn", "gateway.example")
                .method("POST", CareNetworkConfig.getRequestBody())
                .build();
        // The request runs asynchronously and the outcome is not reported to either listener.
        mHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mLogger.d("reportError() onFailure: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        mLogger.d("reportError() onResponse: " + response.isSuccessful());
                        // The response is closed without reading the body so the connection can be
                        // reused.
                        response.close();
                    }
                });
    }
}
