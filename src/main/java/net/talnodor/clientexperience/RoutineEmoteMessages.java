/*
 * Matches two fixed emote-loading status messages, the second with any digit counts; null yields
 * false.
 */
package net.talnodor.clientexperience;

public final class RoutineEmoteMessages {
	private RoutineEmoteMessages() {}

	public static boolean isRoutine(String message) {
		return "Received emote config, starting loading".equals(message)
			|| (message != null && message.matches("Finished loading, [0-9]+ emotes from [0-9]+ channels"));
	}
}
