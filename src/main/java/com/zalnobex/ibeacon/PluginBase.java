package com.zalnobex.ibeacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Common ground of the Unity plugins: the logging flag, Unity's Activity and its messages.
 */
public class PluginBase {
    // Name of the GameObject in the Unity scene that receives the plugin's messages
    private static final String GAME_OBJECT = "BeaconManager";

    protected boolean logging;

    protected void init(boolean logging) {
        this.logging = logging;
    }

    protected Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Every message goes to the same GameObject; only the method name and the string payload vary.
     */
    protected void UnitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    /**
     * Gives "0x" and lowercase hex, which Identifier.parse reads back as the same bytes.
     */
    protected static String byteArrayToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder("0x");
        for (byte b : bytes) {
            // %02x keeps the leading zero, so each byte gives exactly two digits, and a negative
            // byte prints as its unsigned value. Example: {0x0a, -1} gives "0x0aff".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
