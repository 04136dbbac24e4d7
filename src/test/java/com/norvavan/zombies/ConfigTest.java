/*
 * Checks the values read from the app's configuration and pay code tables, through both the game's
 * classes and the data SDK's own copies.
 */
package com.norvavan.zombies;

import static org.junit.Assert.assertEquals;

import com.norvavan.zombies.cmg.PayCodeXML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void appInfoAndChannelAreRead() {
		InitApp app = new InitApp(Env.app());
		assertEquals("YOUR_APP_ID", app.GetAppID());
		assertEquals("YOUR_CHANNEL_KEY", app.GetChannelKey());
		assertEquals("2200000001", app.Get_MM_ChannelID());
		com.norvavan.datasdk.InitApp sdk = new com.norvavan.datasdk.InitApp(Env.app());
		assertEquals("YOUR_WO_APP_ID", sdk.Get_WO_AppID());
		assertEquals("YOUR_MM_APP_KEY", sdk.getValueByKey("MM_AppKey"));
		assertEquals("2200000001", sdk.Get_MM_ChannelID());
	}

	@Test
	public void payCodesAreLookedUpByFeeAndGoodType() {
		PayCodeXML game = PayCodeXML.getInstance(Env.app());
		// Each lookup is keyed by fee and good type; fee 400 with type 2 gives pay code
		// 000000000002.
		assertEquals("000000000002", game.GetPayCode("400", "2"));
		assertEquals("2000", game.GetGoodNumber("200", "1"));
		assertEquals("6.00", game.GetPrice("600", "3"));
		com.norvavan.datasdk.PayCodeXML sdk = new com.norvavan.datasdk.PayCodeXML(Env.app(), "key");
		assertEquals("Unlock all guns", sdk.GetDescribe("600", "3"));
		assertEquals("5", sdk.GetGoodNumber("400", "2"));
		// Fee 400 with good type 3 has no entry, and the SDK answers with an empty string, not
		// null.
		assertEquals("", sdk.GetPayCode("400", "3"));
	}
}
