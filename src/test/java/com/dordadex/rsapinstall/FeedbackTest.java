/*
 * Tests the feedback path. The SIM check after an install leaves one item in FeedbackStore's
 * pending list and starts FeedbackService. The service posts pending items to the backend URL
 * taken from the rsap.backend.url system property, and keeps an item pending when the backend
 * answers false. The list sizes are read from FeedbackStore's private fields by reflection.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class FeedbackTest extends DeviceTestCase {
	/**
	 * Size of the named private List field of the current store; for example, count("pending") is
	 * the number of items still to send.
	 */
	private static int count(String list) throws Exception {
		Field field = FeedbackStore.class.getDeclaredField(list);
		field.setAccessible(true);
		return ((List<?>) field.get(AppState.getFeedbackStore())).size();
	}

	@Test
	public void aCheckAfterAnInstallIsRecordedOnce() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		installOption(activity, 0);
		assertEquals(1, count("pending"));
		assertEquals(FeedbackService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// A retry check after the same install must not add a second item, so the pending count
		// stays at 1.
		click(activity, R.id.buttonRetry);
		settle(activity);
		assertEquals(1, count("pending"));
		// the items are stored, and come back at the next start
		AppState.getFeedbackStore().moveToResults(AppState.getFeedbackStore().getNextPending());
		// After the one item moves to results, a store loaded afresh has nothing pending, which
		// shows the move was written to storage.
		FeedbackStore loaded = new FeedbackStore();
		loaded.loadFeedback();
		assertNull(loaded.getNextPending());
	}

	@Test
	public void theServiceSendsPendingItemsUntilTheBackendRefusesOne() throws Exception {
		final List<String> bodies = new ArrayList<String>();
		// A one-element array, so the anonymous handler sees the value the test changes between
		// the two service runs.
		final String[] answer = { "false" };
		// Port 0 lets the system choose a free port, which is then put into the backend URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/index.php/feedback", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The \A delimiter makes next() return the whole request body as one token.
				bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
				exchange.sendResponseHeaders(200, answer[0].length());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer[0].getBytes("UTF-8"));
				}
			}
		});
		server.start();
		System.setProperty("rsap.backend.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php/");
		try {
			phone(SAMSUNG);
			start();
			// Marks the state as following an install and refreshes the store, which gives one
			// pending item without running an install.
			AppState.getInstallState().setAfterInstall(true);
			AppState.getFeedbackStore().refresh();
			FeedbackService service = Robolectric.buildService(FeedbackService.class).create().get();

			// A "false" answer counts as a refusal: the body arrives at the server, but the item
			// stays pending.
			service.onHandleIntent(null);
			assertEquals(1, bodies.size());
			assertEquals(1, count("pending"));

			// With "true" the same item moves from pending to sent, and its JSON names the
			// installed option as SEC_RIL:0.
			answer[0] = "true";
			service.onHandleIntent(null);
			assertEquals(0, count("pending"));
			assertEquals(1, count("sent"));
			assertTrue(bodies.get(1), bodies.get(1).contains("\"rilOption\":\"SEC_RIL:0\""));
		} finally {
			// Done in finally, so later tests never reach this server's URL, even after a failed
			// assertion.
			System.clearProperty("rsap.backend.url");
			server.stop(0);
		}
	}
}
