package net.bellarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the app as a user does: start, tab, taps; against the backend stand-in. */
public final class Screens {

	private Screens() {
	}

	/**
	 * Atomic because the selector is called on whichever thread makes the request, downloads
	 * included.
	 */
	private static final AtomicInteger uiThreadRequests = new AtomicInteger();

	static {
		// every HTTP request asks the proxy selector first, on the thread that makes it
		final ProxySelector jvmProxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The null check keeps the selector from failing on requests made when there is no
				// main looper.
				if (Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread())
					uiThreadRequests.incrementAndGet();
				return jvmProxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				jvmProxies.connectFailed(uri, sa, e);
			}
		});
	}

	/** The HTTP requests made on the UI thread since start(): each one blocks the screen. */
	public static int uiThreadRequests() {
		return uiThreadRequests.get();
	}

	/** Starts the backend stand-in and the tab container. */
	public static Cg76Activity start() {
		backend.Backend.start();
		// Each test counts UI-thread requests from its own start.
		uiThreadRequests.set(0);
		return Robolectric.buildActivity(Cg76Activity.class).setup().get();
	}

	/** Opens the activity of the tab with that tag, from the tab's own intent. */
	public static Activity openTab(Cg76Activity app, String tag) {
		// The TabHost's shadow gives the tab's spec, and the spec's shadow gives its content
		// intent.
		Intent intent = shadowOf(shadowOf(app.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return open(intent);
	}

	/** Opens the activity that from started last. */
	public static Activity follow(Activity from) {
		// getNextStartedActivity consumes the intent, so each started activity can be followed
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started from " + from);
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) {
		try {
			// The intent must name its component; an implicit intent has none and throws
			// NullPointerException here.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the UI thread run its posted work, the 300 ms animations included. */
	public static void idle() {
		// 500 ms is more than the 300 ms animations take.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Runs the UI thread until the condition holds (downloads run on real threads), 20 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock time, because idle() moves only the looper's clock while downloads run on
		// real threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Gives the download threads time between two idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a view and lets its animation run. */
	public static void tap(View v) {
		v.performClick();
		idle();
	}

	/**
	 * Lays the list out tall enough for all its rows; the window lays it out again at its own size when the
	 * UI thread runs, so rows are read right after this.
	 */
	public static void layOut(ListView list) {
		// 480 px wide and up to 8000 px tall, so that every row is a laid-out child and getChildAt
		// finds it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 8000);
	}

	/** Taps row position of the list, as the user's finger does. */
	public static void tapRow(ListView list, int position) {
		layOut(list);
		// Children are counted from the first visible position, not from the adapter's start.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Taps the paging footer at position twice while its page hangs on a server that never answers, then
	 * lets the requests fail and points the app at the backend again; returns the pages asked for.
	 */
	public static int pagesAskedForFooterTappedTwice(ListView list, int position) throws Exception {
		List<Socket> requests = new ArrayList<Socket>();
		int pages = 0;
		try (ServerSocket silent = new ServerSocket(0)) {
			// The socket accepts connections but never answers, so each page request hangs.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			// accept() gives up after 1 s without a new request; the SocketTimeoutException is the
			// loop's only way out.
			silent.setSoTimeout(1000);
			tapRow(list, position);
			tapRow(list, position);
			while (true) {
				Socket request = silent.accept();
				requests.add(request);
				// A connection that sends no line within 1 s also ends the loop.
				request.setSoTimeout(1000);
				// pictures of the rows may ask too
				if (new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("json.php"))
					pages++;
			}
		} catch (SocketTimeoutException e) {
			// Closing the held connections makes the app's pending requests fail.
			for (Socket s : requests)
				s.close();
		} finally {
			// Puts the proxy back on the backend even when something else is thrown.
			backend.Backend.start();
		}
		Thread.sleep(200); // the failed requests hand back to the UI thread
		idle();
		return pages;
	}

	/** The texts that the list's rows show, one string a row. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A list without an adapter gives no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)));
		return rows;
	}

	/** The texts of the TextViews under v, joined by " | ". */
	public static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				// Empty texts add no separator: children "A", "" and "B" give "A | B".
				if (t.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		return sb.toString();
	}
}
