/*
 * Drives MainActivity's navigation: opening the drawer, choosing feedback, returning home, and
 * switching to history from the bottom tab.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;

public class NavigationTest extends AppTestCase {

	private static void idle() {
		// One second of virtual time lets posted fragment transactions and drawer animation steps
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void drawerFeedbackAndBackToHome() {
		MainActivity main = home();
		DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		main.findViewById(R.id.ib_threebar).performClick();
		idle();
		// computeScroll drives the drawer's settle step, so it can reach the open state while the
		// looper is paused.
		drawerLayout.computeScroll();
		drawerLayout.computeScroll();
		idle();
		assertTrue(drawerLayout.isDrawerOpen(drawer));

		shadowOf(drawer).performItemClick(2);
		idle();
		assertTrue(main.findViewById(R.id.et_feedback).isShown());
		// selectItem marks the chosen drawer row as checked.
		assertEquals(2, drawer.getCheckedItemPosition());

		main.findViewById(R.id.ib_back).performClick();
		idle();
		// The feedback page is gone, and the home page from the bottom of the back stack shows
		// again with row 0 checked.
		assertNull(main.findViewById(R.id.et_feedback));
		assertTrue(main.findViewById(R.id.editText1).isShown());
		assertEquals(0, drawer.getCheckedItemPosition());
	}

	@Test
	public void historyTabShowsHistory() {
		MainActivity main = home();
		main.findViewById(R.id.tab_history).performClick();
		idle();
		assertTrue(main.findViewById(R.id.ll_history).isShown());
		// History replaced home, so the home input is no longer in the view tree.
		assertNull(main.findViewById(R.id.editText1));
	}
}
