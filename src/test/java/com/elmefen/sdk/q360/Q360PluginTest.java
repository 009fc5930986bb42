/*
 * Robolectric tests of Q360Plugin against a local PayServer. setUp gives each test a fresh server
 * and activity, a config holding api_url and empty 360_params, and makes the Replies handler the
 * target for unasked replies. The helpers exec and reply send a request, wait for its Message and
 * check that the Message's what equals the JSON ret. Tests that list ShadowMatrix in @Config
 * replace Matrix.invokeActivity with a version that records the intent and answers with a chosen
 * string, which reaches cancel and failure paths. The other tests get Matrix's fixed answers: a
 * fresh token for sign-in, unpaid for payment, and leave for exit.
 */
package com.elmefen.sdk.q360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class Q360PluginTest {

	/** Stands for the player's answer in the 360 screens: each screen answers with {@link #answer}. */
	@Implements(Matrix.class)
	public static class ShadowMatrix {
		/**
		 * Set by each shadowed test before the plug-in opens a 360 screen.
		 */
		static String answer;
		/**
		 * The last intent passed in, kept so the test can inspect its extras.
		 */
		static Intent intent;

		@Implementation
		protected static void invokeActivity(Activity act, Intent intent, IDispatcherCallback callback) {
			ShadowMatrix.intent = intent;
			// Answers synchronously, inside the plug-in's own call to Matrix.
			callback.onFinished(answer);
		}
	}

	PayServer server;
	Activity act;
	/**
	 * Built fresh for every test, because JUnit creates one test instance per test method.
	 */
	Example.Replies replies = new Example.Replies();

	@Before
	public void setUp() throws Exception {
		server = new PayServer(0);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		Sdk.getSdk().act = act;
		// The whole config is replaced, so keys such as userId from an earlier test do not carry
		// over. 360_params must be present, because without it construction leaves 360_init at 0
		// (see start).
		service.pthis.config = new JSONObject().put("api_url", server.url()).put("360_params", "{}");
		service.client = replies;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sends one request with replies as the reply target, then waits up to 5 s for the answer.
	 */
	JSONObject exec(IPlugin plugin, String request) throws Exception {
		plugin.exec(request, replies);
		return reply();
	}

	JSONObject reply() throws Exception {
		Message msg = replies.next(5000);
		// When no reply comes, msg is null and this line fails the test with a
		// NullPointerException.
		JSONObject ret = new JSONObject((String) msg.obj);
		// The Message's what must equal the ret field inside its JSON text.
		assertEquals(ret.getInt("ret"), msg.what);
		return ret;
	}

	@Test
	public void start() throws Exception {
		IPlugin plugin = new Q360Plugin();
		// Construction alone sets 360_init to 1. The test then traces onDestroy setting it to 0,
		// onResume setting it back to 1, and a construction without 360_params leaving it at 0.
		assertEquals(1, service.pthis.config.getInt("360_init"));
		plugin.onDestroy("", null);
		assertEquals(0, service.pthis.config.getInt("360_init"));
		plugin.onResume("", null);
		assertEquals(1, service.pthis.config.getInt("360_init"));
		service.pthis.config.remove("360_params");
		new Q360Plugin();
		assertEquals(0, service.pthis.config.getInt("360_init"));
	}

	@Test
	public void autoLogin() throws Exception {
		// With auto_login, the constructor signs in unasked and the reply goes to service.client,
		// so reply() reads it without any exec.
		service.pthis.config.put("360_params", "{\"auto_login\":true}");
		new Q360Plugin();
		JSONObject ret = reply();
		assertEquals("login", ret.getString("method"));
		assertEquals(1, ret.getJSONObject("data").getInt("id"));
	}

	@Test
	public void getInfo() throws Exception {
		JSONObject info = new JSONObject(new Q360Plugin().getInfo());
		assertEquals("360", info.getString("name"));
		assertEquals("[\"pay\",\"login\",\"logout\",\"exit_game\",\"set_userinfo\",\"get_userinfo\"]", info.getJSONArray("support").toString());
	}

	@Test
	public void login() throws Exception {
		IPlugin plugin = new Q360Plugin();
		// Matrix gives the first sign-in a fresh token, so the server creates user 1 and the
		// plug-in stores userId 1 and login_plat 360.
		JSONObject ret = exec(plugin, "{\"method\":\"login\"}");
		assertEquals(0, ret.getInt("ret"));
		assertEquals(1, ret.getJSONObject("data").getInt("id"));
		assertEquals(1, service.pthis.config.getInt("userId"));
		assertEquals("360", service.pthis.config.getString("login_plat"));
		// a new sign-in would make a new user on the server
		assertEquals(1, exec(plugin, "{\"method\":\"login\"}").getJSONObject("data").getInt("id"));
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoo.gamecenter.sdk.matrix")
	public void loginIntentCarriesParams() throws Exception {
		// errno -1 from the sign-in screen comes back as the error cancel.
		ShadowMatrix.answer = "{\"errno\":-1}";
		service.pthis.config.put("360_params", "{\"screen\":false,\"offline_mode\":true,\"login_background\":\"assets://bg.png\"}");
		new Q360Plugin().exec("{\"method\":\"login\"}", replies);
		Intent intent = ShadowMatrix.intent;
		// 257 is the sign-in function code, the same code Matrix answers with a token.
		assertEquals(257, intent.getIntExtra("function_code", 0));
		assertFalse(intent.getBooleanExtra("screen_orientation", true));
		assertTrue(intent.getBooleanExtra("support_offline", false));
		assertTrue(intent.getStringExtra("ui_background_picture_in_assets").endsWith("bg.png"));
		assertNull(intent.getStringExtra("ui_background_pictrue"));
		assertEquals("cancel", reply().getString("error"));

		service.pthis.config.put("360_params", "{\"login_background\":\"bg.png\"}");
		new Q360Plugin().exec("{\"method\":\"login\"}", replies);
		intent = ShadowMatrix.intent;
		// When 360_params has no screen key, screen_orientation is true.
		assertTrue(intent.getBooleanExtra("screen_orientation", false));
		// A plain name is resolved against the files directory, matching Config.getFile, and the
		// assets extra stays unset.
		assertEquals(act.getFilesDir() + "/bg.png", intent.getStringExtra("ui_background_pictrue"));
		assertNull(intent.getStringExtra("ui_background_picture_in_assets"));
		assertEquals("cancel", reply().getString("error"));
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoo.gamecenter.sdk.matrix")
	public void loginFails() throws Exception {
		IPlugin plugin = new Q360Plugin();
		// Three failures each give ret -2: an empty token, an answer with no data, and a valid
		// token sent to a stopped server.
		ShadowMatrix.answer = "{\"errno\":0,\"data\":{\"access_token\":\"\"}}";
		assertEquals(-2, exec(plugin, "{\"method\":\"login\"}").getInt("ret"));
		ShadowMatrix.answer = "{\"errno\":0}";
		assertEquals(-2, exec(plugin, "{\"method\":\"login\"}").getInt("ret"));
		ShadowMatrix.answer = "{\"errno\":0,\"data\":{\"access_token\":\"t\"}}";
		server.stop();
		assertEquals(-2, exec(plugin, "{\"method\":\"login\"}").getInt("ret"));
	}

	@Test
	public void getUserinfo() throws Exception {
		IPlugin plugin = new Q360Plugin();
		JSONObject ret = exec(plugin, "{\"method\":\"get_userinfo\"}");
		// Before any login, get_userinfo is refused with not_login.
		assertEquals(-2, ret.getInt("ret"));
		assertEquals("not_login", ret.getString("error"));
		JSONObject user = exec(plugin, "{\"method\":\"login\"}").getJSONObject("data");
		ret = exec(plugin, "{\"method\":\"get_userinfo\"}");
		assertEquals(0, ret.getInt("ret"));
		assertEquals(user.toString(), ret.getJSONObject("data").toString());
		// get_userinfo reaches the server every time, so once the server is stopped the call fails
		// even after a login.
		server.stop();
		assertEquals(-2, exec(plugin, "{\"method\":\"get_userinfo\"}").getInt("ret"));
	}

	/**
	 * A full pay request; paidPay expects price 100 to arrive as the amount extra "100" and
	 * orderId o1 as app_order_id.
	 */
	static final String PAY = "{\"method\":\"pay\",\"orderId\":\"o1\",\"data\":{\"plat_id\":7,\"access_token\":\"t\",\"price\":100,"
		+ "\"item_name\":\"gems\",\"fee_id\":\"g100\",\"callbackurl\":\"http://localhost/notify\",\"appname\":\"a\",\"username\":\"u\",\"uid\":1}}";

	@Test
	public void pay() throws Exception {
		IPlugin plugin = new Q360Plugin();
		JSONObject ret = exec(plugin, PAY);
		assertEquals("pay_result", ret.getString("method"));
		assertEquals(-2, ret.getInt("ret"));
		// Matrix answers payment with error_code 1 (unpaid), which comes back as ret -2 with the
		// 360 answer under 360_data.
		assertEquals(1, ret.getJSONObject("360_data").getInt("error_code"));

		// A pay request without data still replies pay_result, with ret -2 and an error field.
		ret = exec(plugin, "{\"method\":\"pay\",\"orderId\":\"o2\"}");
		assertEquals("pay_result", ret.getString("method"));
		assertEquals(-2, ret.getInt("ret"));
		assertTrue(ret.has("error"));
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoo.gamecenter.sdk.matrix")
	public void paidPay() throws Exception {
		// error_code 0 is a paid answer and gives ret 0.
		ShadowMatrix.answer = "{\"error_code\":0}";
		JSONObject ret = exec(new Q360Plugin(), PAY);
		assertEquals("pay_result", ret.getString("method"));
		assertEquals(0, ret.getInt("ret"));
		Intent intent = ShadowMatrix.intent;
		assertEquals("100", intent.getStringExtra("amount"));
		assertEquals("o1", intent.getStringExtra("app_order_id"));
	}

	@Test
	public void exitGame() throws Exception {
		new Q360Plugin().exec("{\"method\":\"exit_game\"}", replies);
		// Matrix's exit answer (which 1) makes the plug-in finish the activity; the test reads no
		// reply.
		assertTrue(act.isFinishing());
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoo.gamecenter.sdk.matrix")
	public void exitGameCancelled() throws Exception {
		// which 0 means the player stays, so the plug-in replies cancel and the activity keeps
		// running.
		ShadowMatrix.answer = "{\"which\":0}";
		JSONObject ret = exec(new Q360Plugin(), "{\"method\":\"exit_game\"}");
		assertEquals("cancel", ret.getString("error"));
		assertFalse(act.isFinishing());
	}
}
