/*
 * Robolectric tests that drive tracking from MainActivity's input to TracerActivity and the saved
 * history, against the local backend. track() types a number and clicks, then builds the tracer
 * from the started intent; events() waits for the tracer's list and flattens it. Checks read the
 * app's SharedPreferences: "sp" counts the saved queries, "sp0", "sp1" and so on hold one each,
 * and "auto_history" holds the comma-ended lists behind the input hint.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.utrack.utils.RefreshableView;
import com.lanvaria.utrack.utils.xmlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

public class TrackTest extends AppTestCase {

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The tracer's query runs off the main thread, so callers wait with events() or waitFor before
	 * checking its results.
	 */
	private static TracerActivity track(MainActivity main, String typed) {
		((EditText) main.findViewById(R.id.editText1)).setText(typed);
		main.findViewById(R.id.track).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(TracerActivity.class, intent).setup().get();
	}

	/** Waits until the tracer's list shows its events; returns them as "time|description" rows. */
	private static String events(TracerActivity tracer) throws InterruptedException {
		ListView list = (ListView) tracer.findViewById(R.id.listview);
		// The adapter appears after the reply has been handled, so waiting for it is what
		// synchronises with the background fetch.
		ListAdapter adapter = waitFor(list::getAdapter);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.tv_time)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.tv_description)).getText()).append('\n');
		}
		return rows.toString();
	}

	private int trackRequests() {
		// Only paths under /history/ count, so version, client key or feedback requests logged
		// alongside don't move the number.
		return (int) backend.requests.stream().filter(r -> r.startsWith("/history/")).count();
	}

	@Test
	public void trackingListsTheEventsAndRecordsTheNumber() throws Exception {
		MainActivity main = home();
		assertEquals("2026-12-10 09:12|Accepted at Shenzhen post office\n"
				+ "2026-12-11 18:40|Departed Shenzhen sorting centre\n"
				+ "2026-12-13 07:05|Arrived at Frankfurt hub\n", events(track(main, "EA100000001CN")));
		// A first track fills slot 0 and size becomes 1; the query date is stored like 'Dec
		// 13,2026', which the pattern checks.
		assertEquals(1, prefs("sp").getInt("size", 0));
		assertEquals("EA100000001CN", prefs("sp0").getString("trackNumber", null));
		assertTrue(prefs("sp0").getString("info", "").contains("Arrived at Frankfurt hub"));
		assertTrue(prefs("sp0").getString("queryTime", "").matches("[A-Z][a-z]{2} \\d{1,2},\\d{4}"));
		// auto_history keeps comma-ended parallel lists: tracknumber holds the numbers, number how
		// often each was tracked.
		assertEquals("EA100000001CN,", prefs("auto_history").getString("tracknumber", null));
		assertEquals("1,", prefs("auto_history").getString("number", null));

		// Tracking the same number again reuses its slot, so size stays 1, while its count goes
		// from 1 to 2.
		events(track(main, "EA100000001CN"));
		assertEquals(1, prefs("sp").getInt("size", 0));
		assertEquals("2,", prefs("auto_history").getString("number", null));
	}

	@Test
	public void emptyInputUnknownNumberAndNoBackendEachToast() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.track).performClick();
		assertEquals("You haven't inputted any contents yet.", toastText());
		assertNull(shadowOf(main).getNextStartedActivity());

		TracerActivity unknown = track(main, "XX000000000CN");
		waitFor(unknown::isFinishing);
		assertEquals("No tracking data exists temporarily.", toastText());

		// Stopping the server makes the same known number fail to connect, which gets a different
		// toast.
		backend.stop();
		TracerActivity offline = track(main, "EA100000001CN");
		waitFor(offline::isFinishing);
		assertEquals("Network error.", toastText());
	}

	@Test
	public void statusFourRemovesTheSavedSlot() throws Exception {
		// Three saved slots; tracking the middle number removes its slot, moves sp2's number down
		// to sp1, deletes sp2.xml and takes size from 3 to 2.
		String[] numbers = {"EA100000001CN", "EA100000004CN", "EA100000002CN"};
		for (int i = 0; i < numbers.length; i++) {
			prefs("sp" + i).edit().putString("trackNumber", numbers[i]).putString("info", "{}")
					.putString("queryTime", "Dec 1,2026").commit();
		}
		prefs("sp").edit().putInt("size", 3).commit();
		events(track(home(), "EA100000004CN"));
		File dir = new File(app.getFilesDir().getParent(), "shared_prefs");
		assertEquals(2, prefs("sp").getInt("size", 0));
		assertEquals("EA100000001CN", xmlUtils.xmljiexi(new File(dir, "sp0.xml"), "trackNumber"));
		assertEquals("EA100000002CN", xmlUtils.xmljiexi(new File(dir, "sp1.xml"), "trackNumber"));
		assertFalse(new File(dir, "sp2.xml").exists());
		events(track(home(), "EA100000002CN"));
		assertEquals(2, prefs("sp").getInt("size", 0));
	}

	@Test
	public void suggestionIsTheMostTrackedThenTheLatestMatch() throws Exception {
		// For 'EA1' only the first two entries match, so XY1's higher count, 5, never wins; counts
		// 1 against 2 pick EA100000002CN.
		prefs("auto_history").edit().putString("tracknumber", "EA100000001CN,EA100000002CN,XY1,")
				.putString("number", "1,2,5,").putString("times", "7,5,9,").commit();
		MainActivity main = home();
		EditText input = (EditText) main.findViewById(R.id.editText1);
		TextView hint = (TextView) main.findViewById(R.id.tv_hint);
		input.setText("EA1");
		assertEquals("EA100000002CN", hint.getText().toString());
		input.setText("Q");
		assertEquals("", hint.getText().toString());

		// With counts tied at 2 the hint becomes EA100000001CN, the earlier entry and the one with
		// the larger times value, 7 against 5.
		prefs("auto_history").edit().putString("number", "2,2,5,").commit();
		input.setText("EA1");
		assertEquals("EA100000001CN", hint.getText().toString());
		// The click sends the full hinted number as trackNO, not the typed 'EA1'.
		main.findViewById(R.id.track).performClick();
		assertEquals("EA100000001CN", shadowOf(main).getNextStartedActivity().getStringExtra("trackNO"));
	}

	@Test
	public void historyListsSavedNumbersAndReopensThemOffline() throws Exception {
		home().findViewById(R.id.tab_history).performClick();
		assertEquals("no tracking data", toastText());

		// a saved query file with empty fields gets no row
		prefs("sp0").edit().putString("trackNumber", "").putString("queryTime", "").commit();
		prefs("sp").edit().putInt("size", 1).commit();
		// size was 1, so this track is saved in sp1, and the history's row 0 is therefore sp1's.
		events(track(home(), "EA100000002CN"));
		MainActivity main = home();
		main.findViewById(R.id.tab_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.ll_history);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("EA100000002CN", ((TextView) row.findViewById(R.id.tv_trackno)).getText().toString());
		assertEquals(prefs("sp1").getString("queryTime", null),
				((TextView) row.findViewById(R.id.tv_querytime)).getText().toString());

		// Reopening passes the slot name as spX and shows the stored info, so no request is made.
		int requests = backend.requests.size();
		shadowOf(list).performItemClick(0);
		Intent reopen = shadowOf(main).getNextStartedActivity();
		assertEquals("sp1", reopen.getStringExtra("spX"));
		TracerActivity tracer = Robolectric.buildActivity(TracerActivity.class, reopen).setup().get();
		assertEquals("2026-12-08 10:30|Accepted at Guangzhou post office\n"
				+ "2026-12-14 16:20|Out for delivery in Lyon\n", events(tracer));
		assertEquals(requests, backend.requests.size());
	}

	private static void pull(RefreshableView view) throws InterruptedException {
		// Drags from y 10 to 400 and releases; returning only once the header is idle again means
		// each pull's refresh has ended.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		TextView header = (TextView) view.getChildAt(0);
		assertEquals("Refreshing…", header.getText().toString());
		waitFor(() -> header.getText().toString().equals("Pull down to refresh"));
	}

	@Test
	public void pullRefetchesOnlyFiveSecondsAfterTheLastPull() throws Exception {
		TracerActivity tracer = track(home(), "EA100000001CN");
		events(tracer);
		RefreshableView view = (RefreshableView) tracer.findViewById(R.id.refreshable_tracerview);
		int requests = trackRequests();

		pull(view);
		assertEquals(requests, trackRequests());

		// idleFor also advances the clock; two seconds after the last pull is too soon, so the
		// tracer toasts instead of refetching.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pull(view);
		assertEquals("It is the latest record.", toastText());
		assertEquals(requests, trackRequests());

		// Five more seconds passes the interval; the refetch is asynchronous, so its request is
		// awaited rather than asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		pull(view);
		waitFor(() -> trackRequests() == requests + 1);
	}
}
