/*
 * Tests the utilities on their own: DES encoding that round-trips, HttpRequest retries against a
 * GameServer started inside the test, and ExternalStorage reading, appending, deleting and
 * refusing oversized files.
 */
package com.norvavan.datasdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvavan.zombies.Env;

import example.GameServer;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void desDecodesWhatItEncodes() {
		String encoded = new EncodeDES().Encode("UserID=1&IMSI=46000".getBytes());
		assertEquals("UserID=1&IMSI=46000", Env.decode(encoded));
	}

	@Test
	public void postsRetryUntilA200ThreeTimesAtMost() throws Exception {
		GameServer server = new GameServer().start();
		try {
			String url = "http://g.gamesite.example/interface/user/login";
			// Two 500s and then a 200, so Post stops at its third attempt.
			server.failNext(2);
			new HttpRequest().Post(url, "a");
			assertEquals(3, Env.await(server, "login", 3).size());
			// Five failures outlast the three attempts, so PostThread adds exactly three posts for
			// a total of 6, and the sleep shows that no fourth follows.
			server.failNext(5);
			new HttpRequest().PostThread(url, "b");
			Env.await(server, "login", 6);
			Thread.sleep(800);
			assertEquals(6, server.bodies("login").size());

			// Two failures remain from failNext(5); clearing them lets PostSync get the notice
			// JSON back as its returned body.
			server.failNext(0);
			server.setNotice("T", "x", 1, "u", null);
			assertEquals("{\"title\":\"T\",\"text\":\"x\",\"type\":1,\"url\":\"u\"}",
					HttpRequest.PostSync("https://notice.example/interface/user/get_notice", "c"));
		} finally {
			server.stop();
		}
		// 200 bytes encode to a single line with no newline in it.
		assertFalse(new HttpRequest().EncodeData(new byte[200]).contains("\n"));
	}

	@Test
	public void externalStorageReadsWritesAppendsAndDropsLargeFiles() throws Exception {
		Env.device(Env.CMCC_IMSI, false);
		ExternalStorage files = new ExternalStorage(Env.app());
		assertTrue(files.Write("one\ntwo\n", "a.txt"));
		assertTrue(files.WriteAppend("three\n", "a.txt"));
		String[] lines = new ExternalStorage(Env.app()).Read("a.txt");
		// copyOf pads with null, so this also checks that Read yields nothing after the third
		// line.
		assertArrayEquals(new String[] { "one", "two", "three", null }, java.util.Arrays.copyOf(lines, 4));
		assertEquals("one", files.FileRead(new File(Env.app().getExternalFilesDir(null), "a.txt"))[0]);
		assertNull(files.FileRead(new File(Env.app().getExternalFilesDir(null), "missing.txt")));
		assertNull(files.Read("missing.txt"));
		files.Delete("a.txt");
		assertFalse(new File(Env.app().getExternalFilesDir(null), "a.txt").exists());

		File big = new File(Env.app().getExternalFilesDir(null), "big.txt");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// One byte over 1 MiB, for which Read returns null and deletes the file.
			f.setLength(1048577);
		}
		assertNull(new ExternalStorage(Env.app()).Read("big.txt"));
		assertFalse(big.exists());
	}
}
