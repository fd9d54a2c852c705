// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): UnitySendMessage prints each message
// on one line to standard output and keeps it in `messages` for a run to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        System.out.println(line);
        messages.add(line);
    }
}
