package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's own UnityPlayer, which the Unity host supplies at run time. It prints each
 * message that the plug-in sends to the scene on one line and keeps it in messages.
 */
public class UnityPlayer {

	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Unity delivers to the scene; this stub only prints and records.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		System.out.println("Unity: " + line);
		messages.add(line);
	}
}
