/*
 * Covers the feedback page. Blank text is refused with a toast, a first send reaches the backend
 * with its text intact, and a second send on the same day is refused without another request.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.Map;

public class FeedbackTest extends AppTestCase {

	@Test
	public void sendsOnceADayAndRefusesBlankText() throws Exception {
		MainActivity main = home();
		// Drawer position 2 selects FeedbackFragment through MainActivity.selectItem, and idling
		// commits the transaction.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		EditText text = (EditText) main.findViewById(R.id.et_feedback);

		text.setText("");
		main.findViewById(R.id.ib_feedback).performClick();
		// The blank check answers at once, so the toast is read without waiting.
		assertEquals("Input content can not be blank.", toastText());

		// The accents and the ampersand check that the text survives form encoding and arrives
		// decoded.
		text.setText("Parcel arrived, très bien & thanks");
		main.findViewById(R.id.ib_feedback).performClick();
		// Sending runs in the background, so the test waits for the success toast.
		waitFor(() -> "Your feedback has been sent to us successfully.".equals(toastText()));
		Map<String, String> sent = backend.feedback.get(0);
		assertEquals("Parcel arrived, très bien & thanks", sent.get("content"));
		assertEquals("2", sent.get("source"));

		main.findViewById(R.id.ib_feedback).performClick();
		assertEquals("Today you have submitted.", toastText());
		// The refusal made no second request.
		assertEquals(1, backend.feedback.size());
	}
}
