// The start: does the game's part and no more. Run from the project folder:
//   mvn -q test -Dtest=Example -Drequests=src/test/resources/requests.txt
// The first line of the requests file is merged into the config, each further line is one request.
package com.elmefen.sdk.q360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class Example {

	/** The game's reply Handler on the main looper: keeps each reply it gets. */
	static class Replies extends Handler {
		final List<Message> got = new ArrayList<>();
		/**
		 * Index of the first kept reply that next has not yet returned.
		 */
		int read = 0;

		Replies() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so a copy is kept instead of msg
			// itself.
			got.add(Message.obtain(msg));
		}

		/** Idles the main looper until a reply not read yet comes, ms at most; null if none comes. */
		Message next(long ms) throws InterruptedException {
			// Robolectric's main looper runs posted messages only when it is idled, so this loop
			// idles it every 10 ms until a new reply arrives or the time runs out.
			for (long end = System.currentTimeMillis() + ms; got.size() == read && System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Each reply is returned once, in arrival order; extra replies stay in got for later
			// calls.
			return got.size() > read ? got.get(read++) : null;
		}
	}

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port, and url() then reports it.
		PayServer server = new PayServer(0);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Sdk.getSdk().act = act;
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("requests")));
		JSONObject settings = new JSONObject(lines.get(0));
		// api_url is put first, so a key of the same name on the settings line overrides it.
		service.pthis.config.put("api_url", server.url());
		for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
			String key = keys.next();
			service.pthis.config.put(key, settings.get(key));
		}
		// This subclass prints each reply as it is handled, besides keeping it.
		Replies replies = new Replies() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("reply " + msg.what + " " + msg.obj);
			}
		};
		// Set before the plug-in is built, so that replies it sends unasked, such as on auto
		// login, reach this handler.
		service.client = replies;
		IPlugin plugin = new Q360Plugin();
		System.out.println("getInfo " + plugin.getInfo());
		for (String request : lines.subList(1, lines.size())) {
			System.out.println("request " + request);
			plugin.exec(request, replies);
			// Waits up to 5 s for one reply per request; a request that gets no reply moves on
			// after the timeout.
			replies.next(5000);
		}
		// Shows whether an exit_game request finished the activity.
		System.out.println("activity finishing: " + act.isFinishing());
		server.stop();
	}
}
