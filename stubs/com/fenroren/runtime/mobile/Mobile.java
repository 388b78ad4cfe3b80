// Stand-in for the game runtime's entry points (Go + Ebiten, bound by ebitenmobile): an engine, not
// rebuilt. It keeps what it is handed in public fields; no game loop, no drawing.
package com.fenroren.runtime.mobile;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Records what it is handed in static fields. Asset bytes pile up across calls, and a later result
 * for the same request id replaces the earlier one.
 */
public final class Mobile {
    public static LocalStorage localStorage;
    public static Requester requester;
    public static Object[] startArguments;
    public static final ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
    public static final Map<String, String> platformData = new HashMap<>();
    public static final Map<Long, String> finishedRequests = new HashMap<>();
    public static final Map<Long, String> rejectedRequests = new HashMap<>();

    public static void setLocalStorage(LocalStorage storage) {
        localStorage = storage;
    }

    public static void start(long width, long height, Requester r, byte[] project, byte[] progress, byte[] settings, byte[] permanent, byte[] iapProducts, byte[] tags, byte[] misc, String cacheDir) {
        requester = r;
        startArguments = new Object[] {width, height, project, progress, settings, permanent, iapProducts, tags, misc, cacheDir};
    }

    public static void appendAssetBytes(byte[] bytes) {
        assetBytes.write(bytes, 0, bytes.length);
    }

    public static void resume() {
    }

    public static String formatErrorString(String message) {
        return message;
    }

    public static void setPlatformData(String key, String value) {
        platformData.put(key, value);
    }

    public static void finishRequest(long id, String result) {
        finishedRequests.put(id, result);
    }

    public static void rejectRequest(long id, String code, String message) {
        rejectedRequests.put(id, code + ": " + message);
    }
}
