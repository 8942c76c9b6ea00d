// Stand-in for the SDK's update server, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers POST /version/heartbeat from a folder of plug-in zips and serves those zips for download.
package com.draveto.sdk.care.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class CareUpdateServer {

    private final File mPackagesDir;
    private final int mIntervalTime;
    private final HttpServer mServer;
    private final AtomicInteger mHeartbeats = new AtomicInteger();

    /**
     * @param packagesDir  plug-in zips on offer, each with its config.json
     * @param intervalTime minutes until the next heartbeat, sent with every answer
     */
    public CareUpdateServer(File packagesDir, int intervalTime) throws IOException {
        mPackagesDir = packagesDir;
        mIntervalTime = intervalTime;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/version/heartbeat", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mHeartbeats.incrementAndGet();
                try {
                    String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    send(exchange, "application/json", heartbeat(new JSONArray(request).getJSONObject(0)).toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    exchange.sendResponseHeaders(400, -1);
                    exchange.close();
                }
            }
        });
        mServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(mPackagesDir, new File(exchange.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                send(exchange, "application/zip", Files.readAllBytes(file.toPath()));
            }
        });
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int getHeartbeatCount() {
        return mHeartbeats.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    // Offers each zip whose plug-in the request lists at a lower version and whose host list has the app's version.
    private JSONObject heartbeat(JSONObject request) throws Exception {
        int appVersionCode = request.getInt("appVersionCode");
        JSONArray installed = request.getJSONArray("pluginInfoList");
        JSONArray data = new JSONArray();
        File[] zips = mPackagesDir.listFiles();
        for (File zip : zips == null ? new File[0] : zips) {
            JSONObject config = readConfig(zip);
            String partKey = config.getJSONArray("pluginList").getJSONObject(0).getString("partKey");
            JSONArray hosts = config.getJSONArray("hostVersionList");
            boolean fits = false;
            for (int i = 0; i < hosts.length(); i++) {
                fits |= hosts.getInt(i) == appVersionCode;
            }
            for (int i = 0; i < installed.length(); i++) {
                JSONObject plugin = installed.getJSONObject(i);
                if (partKey.equals(plugin.getString("pluginCode"))
                        && config.getInt("versionCode") > plugin.getInt("versionCode")
                        && fits) {
                    data.put(new JSONObject()
                            .put("packageCategory", 2)
                            .put("packageTypeCode", partKey)
                            .put("packageName", zip.getName())
                            .put("packageUrl", getBaseUrl() + "/files/" + zip.getName())
                            .put("packageSize", zip.length())
                            .put("appVersionCodes", hosts.join(","))
                            .put("versionCode", config.getInt("versionCode"))
                            .put("versionName", config.getString("versionName"))
                            .put("digestStr", md5(zip))
                            .put("isRollback", 0)
                            .put("createTime", zip.lastModified()));
                }
            }
        }
        return new JSONObject().put("code", 1).put("message", "success").put("intervalTime", mIntervalTime).put("data", data);
    }

    private static JSONObject readConfig(File zip) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("config.json");
            return new JSONObject(new String(readAll(zipFile.getInputStream(entry)), StandardCharsets.UTF_8));
        }
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
