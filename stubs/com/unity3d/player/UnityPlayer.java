package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view (the engine is the host and is not rebuilt here).
 * It keeps and logs every message sent to Unity, and the package path the launcher hands it.
 */
public class UnityPlayer extends View {
    /** Every message sent to Unity, as {object, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    private String packagePath;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF202020);
    }

    /**
     * Only logs and records it; Unity's delivers the message to that GameObject's method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[]{object, method, message});
        }
    }

    /** The path of the package the engine reads its data from. */
    public String getPackagePath() {
        return packagePath;
    }

    private void nativeFile(String path) {
        Log.i("Unity", "nativeFile " + path);
        packagePath = path;
    }
}
