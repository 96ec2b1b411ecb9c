package org.belrenex.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.toast.MessageListener;
import org.belrenex.android.util.FileStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {
	private static final Uri COPYRIGHT = Uri.parse("content://org.belrenex.android.dictionary_en_id/copyright/1");
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();

	private static String session() {
		// Reads the current session id, which the file URL embeds and the renewal test compares.
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("SESSION_ID", null);
	}

	private static byte[] saved(String key) throws Exception {
		File file = FileStore.getFile(key, AppHost.app());
		// Waits for a non-empty file, since the file may exist before its content is written.
		assertTrue(AppHost.runUntil(() -> file.exists() && file.length() > 0, 10000));
		return Files.readAllBytes(file.toPath());
	}

	private static String copyright() {
		Cursor c = AppHost.app().getContentResolver().query(COPYRIGHT, new String[] { "copyright_info" }, null, null, null);
		String text = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return text;
	}

	@Test
	public void resourceDownloadIsSavedUnderTheUrisLastSegment() throws Exception {
		Bundle extras = new Bundle();
		extras.putLong("resId", 102);
		extras.putInt("resType", 0);
		extras.putInt("actionType", 4);
		AppHost.app().startService(ContentService.createIntent(AppHost.app(), "org.belrenex.android.ACTION_GET_RESOURCE",
				Uri.parse("content://org.belrenex.android.dictionary_en_id/resource/102"), extras));
		// The key is "102", the last segment of the resource URI.
		assertArrayEquals("book (noun): buku".getBytes(StandardCharsets.UTF_8), saved("102"));
	}

	@Test
	public void fileDownloadIsSavedUnderTheWholeUrl() throws Exception {
		// The URL is built from the same scheme, host and port resources that the service uses,
		// and it carries the current session. The whole URL then becomes the file key.
		String url = AppHost.app().getString(R.string.http_scheme) + "://" + AppHost.app().getString(R.string.http_host) + ":"
				+ AppHost.app().getString(R.string.http_port) + "/resource/" + session() + "/112/0";
		Bundle extras = new Bundle();
		extras.putInt("actionType", 5);
		AppHost.app().startService(ContentService.createIntent(AppHost.app(), "org.belrenex.android.ACTION_GET_FILE",
				Uri.parse(url), extras));
		assertArrayEquals("dog (noun): anjing".getBytes(StandardCharsets.UTF_8), saved(url));
	}

	@Test
	public void copyrightIsFetchedAndStored() {
		ResourceSync.fetchResource(COPYRIGHT, null);
		assertTrue(AppHost.runUntil(() -> copyright() != null, 10000));
		assertEquals("English-Indonesian dictionary, 237 entries", copyright());
	}

	@Test
	public void unknownSessionIsRenewedAndTheRequestRetried() {
		// A session id the server doesn't know. The fetch must still succeed, and the stored id
		// must change.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("SESSION_ID", "expired").commit();
		ResourceSync.fetchResource(COPYRIGHT, null);
		assertTrue(AppHost.runUntil(() -> copyright() != null, 10000));
		assertTrue(!"expired".equals(session()));
	}

	/** Fetches the URI and returns the message that its observer got. */
	private static String failureMessage(Uri uri) {
		AtomicReference<String> message = new AtomicReference<String>();
		// The local class is a ContentObserver, which fetchResource accepts, and a
		// MessageListener, which is how the failure text reaches the test. super(null) gives it no
		// handler.
		class Observer extends ContentObserver implements MessageListener {
			Observer() {
				super(null);
			}

			@Override
			public void onMessage(String msg) {
				message.set(msg);
			}
		}
		// The wait fails the test if no message arrives in ten seconds.
		ResourceSync.fetchResource(uri, new Observer());
		assertTrue(AppHost.runUntil(() -> message.get() != null, 10000));
		return message.get();
	}

	@Test
	public void serverErrorReachesTheObserverAsMessage() {
		assertEquals(AppHost.app().getString(R.string.operation_error_code),
				failureMessage(Uri.parse("content://org.belrenex.android.dictionary_en_id/copyright/2")));
		// once the service has ended, the failed transaction still holds the server's message
		ResourceSync.fetchResource(COPYRIGHT, null);
		assertTrue(AppHost.runUntil(() -> copyright() != null, 10000));
		Cursor c = DatabaseAccess.getInstance(AppHost.app()).getReadableDatabase().query("web_transaction", null,
				"state=1 and msg=?", new String[] { AppHost.app().getString(R.string.operation_error_code) }, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void aSessionTheServerKeepsRefusingIsReportedAfterOneRenewal() throws Exception {
		device.server().stop();
		// Binds a replacement server to the same host and port resources after the rule's server
		// has stopped. Login paths get code 0 with a new session, and every other path gets code
		// 1000.
		HttpServer refusing = HttpServer.create(new InetSocketAddress(AppHost.app().getString(R.string.http_host),
				Integer.parseInt(AppHost.app().getString(R.string.http_port))), 0);
		AtomicInteger logins = new AtomicInteger();
		refusing.createContext("/", exchange -> {
			boolean login = exchange.getRequestURI().getPath().startsWith("/session/");
			if (login) {
				logins.incrementAndGet();
			}
			byte[] body = (login ? "{\"operationCode\":0,\"sessionId\":\"s\"}" : "{\"operationCode\":1000}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			assertEquals(AppHost.app().getString(R.string.operation_error_code), failureMessage(COPYRIGHT));
			// Exactly one login: the refusal triggers one renewal, and a second refusal is then
			// reported as the error message.
			assertEquals(1, logins.get());
		} finally {
			// stop(0) frees the port at once so that the rule's server can serve on it again.
			refusing.stop(0);
			AppHost.serve(device.server());
		}
	}
}
