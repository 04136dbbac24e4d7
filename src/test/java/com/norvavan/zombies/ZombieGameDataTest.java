/*
 * Checks that ZombieGameData uploads the first line of each saved game file, prefixed with the
 * IMEI and a fixed separator, and posts nothing while the files are absent.
 */
package com.norvavan.zombies;

import static org.junit.Assert.assertEquals;

import com.norvavan.datasdk.utils.ExternalStorage;

import example.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZombieGameDataTest {
	private final GameServer server = new GameServer();
	@Rule
	public final ExternalResource serving = Env.serving(server);

	@Test
	public void savedFilesFirstLinesAreUploadedAndMissingOnesNot() throws Exception {
		Env.device(Env.CMCC_IMSI, true);
		ZombieGameData data = new ZombieGameData(Env.app(), Env.IMEI);
		// There are no saved files yet, so these three calls post nothing, which the single body
		// per path found later confirms.
		data.GetZombieData();
		data.GetZombieGun();
		data.GetZombieSkill();
		ExternalStorage files = new ExternalStorage(Env.app());
		// Only level=7 is expected from this two-line file.
		files.Write("level=7\nscore=9", "Pd00000.dat");
		files.Write("gun=3", "Pg000.dat");
		files.Write("skill=2", "Sk.dat");
		data = new ZombieGameData(Env.app(), Env.IMEI);
		data.GetZombieData();
		data.GetZombieGun();
		data.GetZombieSkill();
		String[][] sent = { { "zombiedata", "level=7" }, { "zombiegun", "gun=3" }, { "zombieskill", "skill=2" } };
		for (String[] s : sent) {
			Env.await(server, s[0], 1);
		}
		// The sleep lets any late duplicate post arrive before the counts are checked.
		Thread.sleep(300);
		for (String[] s : sent) {
			assertEquals(1, server.bodies(s[0]).size());
			assertEquals(Env.IMEI + "========" + s[1], Env.decode(server.bodies(s[0]).get(0)));
		}
	}
}
