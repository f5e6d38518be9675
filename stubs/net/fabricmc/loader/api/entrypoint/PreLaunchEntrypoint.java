package net.fabricmc.loader.api.entrypoint;

/** Stand-in for Fabric Loader (the host): an entrypoint that runs before the game starts. */
public interface PreLaunchEntrypoint {
	void onPreLaunch();
}
