/*
 * Rewrites key bindings in the game's options text using rules read from a bundled JSON resource.
 * For each rule, transform either resets the binding to the rule's target or leaves it unbound
 * when another binding already holds that key. migrate performs a one-time run: it reads
 * options.txt, transforms it, may add a resource pack through enableE19, backs up the original,
 * checks the file is unchanged, swaps in the new text and writes a completion record that makes
 * later runs return null. Every step returns a Result holding the new text plus lists of changes,
 * preserved values and blocked targets.
 */
package net.talnodor.clientexperience;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KeyMigration {
	private static final String UNKNOWN = "key.keyboard.unknown";
	/**
	 * The binding id as it appears before the colon in options.txt, the key to set, the values the
	 * binding may currently hold and still be replaced, and a reason that transform never reads.
	 */
	public record Rule(String id, String target, String[] from, String reason) {}
	public record Result(String text, List<String> changes, List<String> preserved, List<String> blocked) {}
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private KeyMigration() {}
	public static List<Rule> rules() throws IOException {
		try (InputStream input = KeyMigration.class.getResourceAsStream("/talnodor-key-migration-2.2.json")) {
			// A missing resource raises IOException rather than yielding an empty rule list.
			if (input == null) throw new IOException("Missing migration rules");
			try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
				return Arrays.asList(GSON.fromJson(reader, Rule[].class));
			}
		}
	}
	/**
	 * Bindings whose id starts with either prefix are skipped when transform looks for an existing
	 * owner of a target key, so they never block a rule.
	 */
	private static boolean global(String id) {return !id.startsWith("key_key.jei.") && !id.startsWith("key_key.craftingtweaks.");}
	public static Result transform(String text, List<Rule> rules) {
		String separator = text.contains("\r\n") ? "\r\n" : "\n";
		boolean trailing = text.endsWith("\n");
		// Splitting with limit -1 keeps trailing empty strings, so "a\nb\n" gives [a, b, ""]; the
		// final empty entry is dropped here and the newline is restored on join.
		ArrayList<String> lines = new ArrayList<>(Arrays.asList(text.split("\\R", -1)));
		if (trailing) lines.remove(lines.size() - 1);
		Map<String, String> values = new LinkedHashMap<>();
		Map<String, Integer> line = new LinkedHashMap<>();
		Set<String> duplicates = new LinkedHashSet<>();
		// Only lines that start with key_ and contain a colon count as bindings, with the id
		// ending at the first colon. A repeated id is marked duplicate, and values and line keep
		// its last occurrence.
		for (int i = 0; i < lines.size(); i++) {
			String item = lines.get(i);
			if (!item.startsWith("key_")) continue;
			int separatorIndex = item.indexOf(':');
			if (separatorIndex < 0) continue;
			String id = item.substring(0, separatorIndex);
			if (values.put(id, item.substring(separatorIndex + 1)) != null) duplicates.add(id);
			line.put(id, i);
		}
		List<Rule> eligible = new ArrayList<>();
		List<String> preserved = new ArrayList<>();
		// A rule applies when its binding is absent or holds one of its from values. Duplicated
		// bindings are never edited, and a custom value equal to the target is neither changed nor
		// reported.
		for (Rule rule : rules) {
			String current = values.get(rule.id());
			if (duplicates.contains(rule.id())) preserved.add(rule.id() + ": duplicate lines; manual review required");
			else if (current == null || Arrays.asList(rule.from()).contains(current)) eligible.add(rule);
			else if (!rule.target().equals(current)) preserved.add(rule.id() + ": kept custom " + current);
		}
		// Clearing every eligible binding first keeps their old keys from counting as owners
		// below. Targets assigned by earlier rules are seen by later ones, so list order decides
		// which of two rules with the same target gets it.
		for (Rule rule : eligible) values.put(rule.id(), UNKNOWN);
		List<String> changes = new ArrayList<>(), blocked = new ArrayList<>();
		for (Rule rule : eligible) {
			String target = rule.target();
			// UNKNOWN targets skip the owner search because many bindings may share that value.
			if (!UNKNOWN.equals(target)) for (Map.Entry<String, String> item : values.entrySet())
				if (!item.getKey().equals(rule.id()) && global(item.getKey()) && target.equals(item.getValue())) {
					blocked.add(rule.id() + ": target " + target + " already belongs to " + item.getKey() + "; left unbound");
					target = UNKNOWN;
					break;
				}
			values.put(rule.id(), target);
			String replacement = rule.id() + ":" + target;
			// Absent bindings are appended at the end; existing lines are replaced in place and
			// logged only when the text actually differs.
			Integer index = line.get(rule.id());
			if (index == null) {lines.add(replacement); changes.add("Added " + replacement);}
			else if (!replacement.equals(lines.get(index))) {
				changes.add(lines.get(index) + " -> " + replacement);
				lines.set(index, replacement);
			}
		}
		return new Result(String.join(separator, lines) + (trailing ? separator : ""), changes, preserved, blocked);
	}
	public static Result migrate(Path gameDirectory) throws IOException {
		Path options = gameDirectory.resolve("options.txt"), directory = gameDirectory.resolve("config/talnodor-client"),
			complete = directory.resolve("key-migration-2.2-complete.json");
		// Any of these conditions returns null without touching any file; the symbolic-link check
		// is separate because isRegularFile follows links.
		if (Files.exists(complete) || !Files.isRegularFile(options) || Files.isSymbolicLink(options)) return null;
		// Files over 2 MiB (2,097,152 bytes) are rejected before being read.
		if (Files.size(options) > 2_097_152) throw new IOException("Options file is unexpectedly large; skipped");
		byte[] original = Files.readAllBytes(options);
		Result result = transform(new String(original, StandardCharsets.UTF_8), rules());
		if (Files.isRegularFile(gameDirectory.resolve("resourcepacks/E19 Cobblemon Minimap Icons.zip")))
			result = enableE19(result);
		Files.createDirectories(directory);
		Path backup = directory.resolve("options-before-2.2.txt");
		// An existing backup is never overwritten, so it keeps the options from the earliest run
		// that reached this point.
		if (!Files.exists(backup)) Files.write(backup, original, StandardOpenOption.CREATE_NEW);
		// Another process may have changed options while migration was being prepared.
		if (!Arrays.equals(original, Files.readAllBytes(options)))
			throw new IOException("Options changed while preparing migration; skipped");
		// When there are no changes, options.txt is left as is, but the completion record is still
		// written.
		if (!result.changes().isEmpty()) {
			Path temporary = directory.resolve("options-2.2.tmp");
			Files.writeString(temporary, result.text(), StandardCharsets.UTF_8);
			Files.move(temporary, options, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		// CREATE_NEW fails if the record already exists; its presence is what the first check uses
		// to skip later runs.
		Files.writeString(complete, GSON.toJson(result), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
		return result;
	}

	// Adds the E19 pack to resourcePacks and retains the user's other packs
	// in their existing relative order.
	public static Result enableE19(Result previous) {
		String pack = "file/E19 Cobblemon Minimap Icons.zip";
		String separator = previous.text().contains("\r\n") ? "\r\n" : "\n";
		List<String> lines = new ArrayList<>(Arrays.asList(previous.text().split("\\R", -1)));
		ArrayList<String> changes = new ArrayList<>(previous.changes());
		ArrayList<String> blocked = new ArrayList<>(previous.blocked());
		int packLine = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("resourcePacks:")) {
				// Two resourcePacks lines stop the edit, and the text is returned unchanged with a
				// blocked note.
				if (packLine >= 0) {
					blocked.add("E19 pack: duplicate resourcePacks lines; preserved for manual review");
					return new Result(previous.text(), changes, previous.preserved(), blocked);
				}
				packLine = i;
			}
		}
		try {
			// Without a resourcePacks line the list starts empty. Otherwise the text after the
			// prefix must parse as a JSON array, and any failure falls into the catch below.
			JsonArray packs = packLine < 0 ? new JsonArray() :
				JsonParser.parseString(lines.get(packLine).substring("resourcePacks:".length())).getAsJsonArray();
			for (JsonElement element : packs)
				if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && pack.equals(element.getAsString()))
					return previous;
			packs.add(pack);
			String replacement = "resourcePacks:" + new Gson().toJson(packs);
			if (packLine >= 0) lines.set(packLine, replacement);
			else if (!lines.isEmpty() && lines.getLast().isEmpty()) lines.add(lines.size() - 1, replacement);
			else lines.add(replacement);
			changes.add("Enabled E19 Cobblemon Minimap Icons; retained other selected packs and their order");
			return new Result(String.join(separator, lines), changes, previous.preserved(), blocked);
		} catch (Exception ignored) {
			blocked.add("E19 pack: malformed resourcePacks JSON preserved for manual review");
			return new Result(previous.text(), changes, previous.preserved(), blocked);
		}
	}
}
