/*
 * Drives the app under Robolectric for the tests. HostApplication empties the app's static
 * singletons when it attaches, and at teardown it waits for the async task pools and the services
 * it ran to finish. runUntil, run and advance pump the main looper and start any services the app
 * asked for. start, launch and next build activities from intents, and screen prints the visible
 * view tree as text. RegisteredDevice makes sure a server is running and the device holds a
 * session before each test body.
 */
package org.belrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric: it starts activities as the launcher and the system would,
 * runs the main looper, runs each service the app starts (Robolectric only records them) and waits
 * for the app's background threads. Each test process starts with the app's singletons unset, as a
 * new process would, and no work of an earlier test goes on beside it.
 */
public final class AppHost {
	/** The services that the host ran in this test. */
	private static final List<Service> services = new ArrayList<Service>();

	private AppHost() {
	}

	/** The application as the host creates it: the statics of an earlier run are gone first. */
	public static class HostApplication extends VocabApplication {
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			// Runs after super.attachBaseContext and before onCreate, so the new application
			// starts with these statics empty; each named class and field must exist, or reset
			// throws and attaching fails.
			reset("org.belrenex.android.provider.DatabaseAccess", "instance");
			reset("org.belrenex.android.util.Tracker", "instance");
			reset("org.belrenex.android.data.PurchaseNotifier", "observer");
			reset("org.belrenex.android.data.WebTransaction", "pendingTransactions");
			reset("org.belrenex.android.facebook.SessionEvents", "authListeners");
			reset("org.belrenex.android.facebook.SessionEvents", "logoutListeners");
			reset("com.android.vending.billing.MarketBilling", "owned");
		}

		/**
		 * Robolectric ends each test with this call. The test's async tasks and the services that
		 * the host ran end first: until the next application's onCreate, getInstance() still
		 * answers this one, so work of this test that went on would bind the singletons reset above
		 * to this test's database.
		 */
		@Override
		public void onTerminate() {
			// Waits up to 10 s for both async task pools to be idle and for every service the host
			// started to have called stopSelf; anything still running makes teardown throw
			// IllegalStateException.
			if (!poll(() -> idle("android.os.AsyncTask") && idle("android.support.v4.content.ModernAsyncTask")
					&& services.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()), 10000)) {
				throw new IllegalStateException("the test's background work did not end");
			}
			services.clear();
			super.onTerminate();
		}

		/** True when the class's pool of async tasks runs and holds none. */
		private static boolean idle(String className) {
			try {
				// THREAD_POOL_EXECUTOR is static, so get(null) reads it without an instance.
				Field field = Class.forName(className).getDeclaredField("THREAD_POOL_EXECUTOR");
				field.setAccessible(true);
				ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
				return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void reset(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			Object value = field.get(null);
			// Collections are cleared in place rather than set to null: the same object stays
			// referenced, and a static final field cannot be set through reflection.
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else if (value instanceof Collection) {
				((Collection<?>) value).clear();
			} else {
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the dictionary server stand-in where the app's settings point. */
	public static dictionaryserver.DictionaryServer startServer() {
		try {
			// The path is relative, so the tests must run with the project root as the working
			// directory.
			return serve(new dictionaryserver.DictionaryServer(new java.io.File("stubs/dictionaryserver/entries.tsv")));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts (again) the given server, with the state it has, where the app's settings point. */
	public static dictionaryserver.DictionaryServer serve(dictionaryserver.DictionaryServer server) {
		try {
			// Host and port come from the http_host and http_port string resources; a port string
			// that is not a number throws NumberFormatException.
			return server.start(app().getString(org.belrenex.android.dictionary_en_id.R.string.http_host),
					Integer.parseInt(app().getString(org.belrenex.android.dictionary_en_id.R.string.http_port)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers the device through the app's own first-start request, as Accept does, and waits
	 * for the sync cycle that the application started at its start to end.
	 */
	public static void registerDevice() {
		org.belrenex.android.data.ResourceSync.fetchResource(
				org.belrenex.android.provider.VocabUris.UserCredentialsUris.contentUri, null);
		// SESSION_ID is the key that SessionManager.login writes, so its presence shows the login
		// finished; the check also waits, for up to 10 s, for isDataLoaded.
		if (!runUntil(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(app())
				.contains("SESSION_ID") && VocabApplication.getInstance().isDataLoaded(), 10000)) {
			throw new IllegalStateException("registration did not finish");
		}
	}

	/** Test rule: the server stand-in runs and the device is registered on it for each test. */
	public static class RegisteredDevice extends org.junit.rules.ExternalResource {
		private dictionaryserver.DictionaryServer server;

		public dictionaryserver.DictionaryServer server() {
			return server;
		}

		@Override
		protected void before() {
			// The server starts first because registration sends its request to it.
			server = startServer();
			registerDevice();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	public static Application app() {
		return VocabApplication.getInstance();
	}

	/** Starts the launcher activity as the launcher does. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app(), "org.belrenex.android.activity.LaunchActivity");
		return start(intent);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// setup() takes the activity through create, start, post-create, resume and visible, as
		// the system does for a launch.
		return controller.setup().get();
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			// The intent must name a component; an implicit one throws NullPointerException here,
			// which next avoids by checking first.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that the given one asked for, or returns null. */
	public static Activity next(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each call moves on to the next
		// recorded start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/**
	 * Runs the main looper and the started services until the condition holds or the time is up;
	 * returns whether the condition held.
	 */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		return poll(() -> {
			// Each round idles the main looper before starting services, so services requested by
			// the messages just run are started in the same round.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	/** Checks every 20 ms until the check holds or the time is up; returns whether it held. */
	private static boolean poll(BooleanSupplier check, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The check comes before the deadline test, so a timeout of 0 still checks once, and
			// the final check can fall just after the deadline.
			if (check.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
		}
	}

	/** True when no web transaction of the app is left running. */
	public static boolean transactionsDone() {
		android.database.Cursor c = org.belrenex.android.provider.DatabaseAccess.getInstance(app())
				.getReadableDatabase().query("web_transaction", null, "state=?", new String[] { "0" }, null, null, null);
		boolean done = c.getCount() == 0;
		c.close();
		return done;
	}

	/** Runs everything for the given real time. */
	public static void run(long millis) {
		// The condition never holds, so this always spends the full time.
		runUntil(() -> false, millis);
	}

	/** Moves the app's clock on, running what falls due. */
	public static void advance(Duration duration) {
		// idleFor moves the looper's clock forward, so messages delayed by up to the duration run
		// without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		runStartedServices();
	}

	@SuppressWarnings("unchecked")
	private static void runStartedServices() {
		Intent intent;
		// Drains the queue in a loop because a service created here may start further services.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Each service is created and given startCommand with flags 0 and start id 1, then
				// kept for the onTerminate check.
				services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts the screen shows, one a line, list rows indented. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
		describe(activity.getWindow().getDecorView(), sb, "");
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb, String indent) {
		// GONE and INVISIBLE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView is tested before ViewGroup, which it extends, so rows come from the adapter
		// rather than from the laid-out children.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			sb.append(indent).append("list of ").append(count).append(" rows\n");
			// At most 12 rows are printed, each built fresh by getView with no recycled view; a
			// null adapter prints "list of 0 rows".
			for (int i = 0; i < Math.min(count, 12); i++) {
				describe(adapter.getView(i, null, (ViewGroup) view), sb, indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), sb, indent);
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText shows its hint instead; a Button, being a TextView, is printed in
			// parentheses, for example "(OK)".
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				sb.append(indent).append(view instanceof android.widget.Button ? "(" + shown + ")" : shown).append('\n');
			}
		}
	}
}
