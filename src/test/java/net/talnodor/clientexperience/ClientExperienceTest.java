/*
 * Tests the controls migration both end to end and on plain text. The end-to-end tests run the
 * launcher's main against a fresh temporary game folder, so the preLaunch entrypoints listed in
 * fabric.mod.json run as they would at startup. The other tests call KeyMigration's migrate,
 * transform and enableE19 directly. The launcher passes the folder from --gameDir on through the
 * fabric.gameDir system property, and FabricLoader.getInstance reads it back from there.
 */
package net.talnodor.clientexperience;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ClientExperienceTest {
	@TempDir Path game;
	/**
	 * Summary is bound to M and the map to K, so a correct migration has to swap the two bindings.
	 */
	static final String OPTIONS = "version:3955\nkey_key.cobblemon.summary:key.keyboard.m\nkey_gui.xaero_open_map:key.keyboard.k\nresourcePacks:[\"vanilla\",\"file/A.zip\"]\n";
	static final KeyMigration.Rule RULE = new KeyMigration.Rule("key_a", "key.keyboard.k", new String[] {"key.keyboard.m"}, "");

	void start() throws Exception {KnotClient.main(new String[] {"--gameDir", game.toString()});}

	@Test void migratesOnceAtStart() throws Exception {
		// The options file is written before start, because migration reads it during the
		// preLaunch run.
		Path options = Files.writeString(game.resolve("options.txt"), OPTIONS), config = game.resolve("config/talnodor-client");
		start();
		// Besides the swap, an unbound emotecraft fastchoose line is expected to be appended at
		// the end.
		assertEquals(OPTIONS.replace("summary:key.keyboard.m", "summary:key.keyboard.k").replace("map:key.keyboard.k", "map:key.keyboard.m")
			+ "key_key.emotecraft.fastchoose:key.keyboard.unknown\n", Files.readString(options));
		assertEquals(OPTIONS, Files.readString(config.resolve("options-before-2.2.txt")));
		assertTrue(Files.exists(config.resolve("key-migration-2.2-complete.json")));
		// Restoring the original text and starting again must leave it untouched, which shows the
		// completion marker stops a second migration.
		Files.writeString(options, OPTIONS);
		start();
		assertEquals(OPTIONS, Files.readString(options));
	}

	@Test void enablesE19AfterUserPacks() throws Exception {
		Files.writeString(game.resolve("options.txt"), OPTIONS);
		Files.createDirectories(game.resolve("resourcepacks"));
		Files.createFile(game.resolve("resourcepacks/E19 Cobblemon Minimap Icons.zip"));
		KeyMigration.migrate(game);
		// The E19 pack is expected to be appended after the user's existing packs, not placed
		// before them.
		assertTrue(Files.readString(game.resolve("options.txt")).contains("resourcePacks:[\"vanilla\",\"file/A.zip\",\"file/E19 Cobblemon Minimap Icons.zip\"]\n"));
	}

	@Test void routineEmoteMessages() {
		assertTrue(RoutineEmoteMessages.isRoutine("Received emote config, starting loading"));
		assertTrue(RoutineEmoteMessages.isRoutine("Finished loading, 12 emotes from 3 channels"));
		assertFalse(RoutineEmoteMessages.isRoutine("Finished loading, some emotes"));
		assertFalse(RoutineEmoteMessages.isRoutine(null));
	}

	@Test void keepsCustomAndDuplicateBindings() {
		var result = KeyMigration.transform("key_a:key.keyboard.x\nkey_b:key.keyboard.m\nkey_b:key.keyboard.m\n",
			List.of(RULE, new KeyMigration.Rule("key_b", "key.keyboard.k", new String[] {"key.keyboard.m"}, "")));
		// key_a has a custom binding (X) and key_b appears twice, so neither is changed, and each
		// is reported as preserved.
		assertEquals("key_a:key.keyboard.x\nkey_b:key.keyboard.m\nkey_b:key.keyboard.m\n", result.text());
		assertEquals(2, result.preserved().size());
	}

	@Test void occupiedTargetLeftUnboundButJeiNeverBlocks() {
		// K is already taken by key_other, so key_a is left unbound rather than moved, and the
		// CRLF line endings survive.
		var blocked = KeyMigration.transform("key_a:key.keyboard.m\r\nkey_other:key.keyboard.k\r\n", List.of(RULE));
		assertEquals("key_a:key.keyboard.unknown\r\nkey_other:key.keyboard.k\r\n", blocked.text());
		assertEquals(1, blocked.blocked().size());
		var jei = KeyMigration.transform("key_a:key.keyboard.m\nkey_key.jei.showRecipe:key.keyboard.k", List.of(RULE));
		assertEquals("key_a:key.keyboard.k\nkey_key.jei.showRecipe:key.keyboard.k", jei.text());
	}

	@Test void e19LeavesEnabledMalformedAndDuplicatePacksAlone() {
		for (String packs : List.of("resourcePacks:[\"file/E19 Cobblemon Minimap Icons.zip\"]\n", "resourcePacks:[vanilla\n", "resourcePacks:[]\nresourcePacks:[]\n")) {
			var result = KeyMigration.enableE19(new KeyMigration.Result(packs, List.of(), List.of(), List.of()));
			assertEquals(packs, result.text());
			// Only the already-enabled list reports nothing. The malformed and duplicated lines
			// each report one blocked entry.
			assertEquals(packs.startsWith("resourcePacks:[\"") ? 0 : 1, result.blocked().size());
		}
	}

	@Test void noOptionsAndOversizedOptions() throws Exception {
		assertNull(KeyMigration.migrate(game));
		// 2_097_153 bytes is 2 MiB plus one byte, just over the size accepted.
		Files.write(game.resolve("options.txt"), new byte[2_097_153]);
		PrintStream err = System.err;
		var captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured));
		// The finally block restores stderr even if start throws.
		try {start();} finally {System.setErr(err);}
		assertTrue(captured.toString().contains("Controls migration skipped safely"));
	}
}
