package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader (the host), with only what this mod calls; the game folder comes from the stand-in launcher. */
public interface FabricLoader {
	static FabricLoader getInstance() {return () -> Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();}
	Path getGameDir();
}
