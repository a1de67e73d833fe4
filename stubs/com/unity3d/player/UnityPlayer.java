// Stand-in for the Unity engine's UnityPlayer: only UnitySendMessage, which prints
// each message and records it, so that the example shows it and tests read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity received " + sent);
        messages.add(sent);
    }
}
