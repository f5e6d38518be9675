package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Stand-in for Fabric's launcher (the host): runs the preLaunch entrypoints of fabric.mod.json on a game folder, then ends. No Minecraft. */
public final class KnotClient {
	public static void main(String[] args) throws Exception {
		int index = Arrays.asList(args).indexOf("--gameDir");
		System.setProperty("fabric.gameDir", index >= 0 ? args[index + 1] : "");
		// Reads only the first fabric.mod.json found; Fabric Loader gathers every mod's
		// entrypoints.
		try (Reader reader = new InputStreamReader(KnotClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("preLaunch"))
				((PreLaunchEntrypoint) Class.forName(entry.getAsString()).getConstructor().newInstance()).onPreLaunch();
		}
	}
}
