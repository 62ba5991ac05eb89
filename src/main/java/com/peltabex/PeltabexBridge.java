/*
 * Exposes static entry points for video playback, scope registration and a more-games action, but
 * every Java body here is empty or returns a fixed value, so isVideoAvailable gives false and
 * getInstance gives null.
 */
package com.peltabex;

public class PeltabexBridge {

	public static void initialize(){}
	private PeltabexBridge(){}
	public static void moreGames(){}
	public static PeltabexBridge getInstance() { return null; }
	public void pause() {}
	public static boolean isVideoAvailable(String scope) {return false;}
	public static void registerScope(String scope) {}
	public static void playVideo(final String scope) {}
	private boolean isContentReady(String scope) {return false;}
	private void registerMilestone(String scope) {}
	private void play(final String scope) {}
	private void moreGamesInstance(){}
	public static void onPause() {}
	
	/**
	 * These three have no Java bodies; calling one before its native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void onVideoFinished(String scope);
    public static native void onRewardReceived(String scope, String item, int amount);
    public static native void onContentResult(String scope, boolean available);
}
