/*
 * Runs the controls migration on the game directory before launch and prints counts of updates,
 * preserved values and blocked targets when a migration ran. Any exception is caught and reported
 * on stderr, so a failure never stops startup.
 */
package net.talnodor.clientexperience;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/** Migrates controls before the game starts. */
public final class PreLaunch implements PreLaunchEntrypoint {
	@Override
	public void onPreLaunch() {
		try {
			var result = KeyMigration.migrate(FabricLoader.getInstance().getGameDir());
			if (result != null)
				System.out.println("[Talnodor client] v2.2 controls: " + result.changes().size() + " updates, "
					+ result.preserved().size() + " custom/ambiguous values preserved, "
					+ result.blocked().size() + " occupied targets left unbound. Backup and details: config/talnodor-client");
		} catch (Exception exception) {
			System.err.println("[Talnodor client] Controls migration skipped safely: " + exception);
		}
	}
}
