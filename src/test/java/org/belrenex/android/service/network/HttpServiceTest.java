/*
 * Checks that HttpService raises a ServiceException with the service_na message when no server
 * answers, when the server answers with an error, or when no network is active. It also checks
 * that successful requests still go through between error answers on the same instance.
 */
package org.belrenex.android.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import dictionaryserver.DictionaryServer;

import org.belrenex.android.AppHost;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.service.ServiceException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

	private static void assertUnavailable(HttpService http, String path) {
		try {
			// The stream is closed at once. An IOException from that close is rethrown unchecked
			// so that it fails the test rather than counting as unavailable.
			http.getStream(path, AppHost.app()).close();
			fail(path + " was answered");
		} catch (ServiceException e) {
			assertEquals(R.string.service_na, e.getMessageResId());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void noServerAnErrorStatusOrNoNetworkIsServiceUnavailable() throws Exception {
		HttpService http = new HttpService(AppHost.app());
		// No server has been started yet, so the connection fails.
		assertUnavailable(http, "/ts/none");

		DictionaryServer server = AppHost.startServer();
		try {
			http.getStream("/session/nobody/secret", AppHost.app()).close();
			// error answers give their pooled connections back, so later requests still get one
			for (int i = 0; i < 3; i++) {
				assertUnavailable(http, "/nothing");
			}
			http.getStream("/session/nobody/secret", AppHost.app()).close();
			ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, even a path the running server answers is reported
			// unavailable.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			assertUnavailable(http, "/session/nobody/secret");
		} finally {
			server.stop();
		}
	}
}
