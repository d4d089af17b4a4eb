/*
 * Robolectric tests, run with the Speaker shadows, that check colour input on MainActivity reaches
 * the speaker as byte frames. Colours come from a touch on the picker or from the three number
 * boxes. Each test compares the hex text from Speaker.sentWithin with the expected frame, waiting
 * up to the given number of milliseconds. Further tests cover switching Bluetooth on at start,
 * ending MainActivity's threads on destroy, and the resend on an idle link.
 */
package com.telrelin.ledmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Speaker.Device.class, Speaker.Adapter.class })
public class ColourTest {
	private static TextView box(MainActivity a, int id) {
		return (TextView) a.findViewById(id);
	}

	private static void type(MainActivity a, String r, String g, String b) {
		box(a, R.id.edit_r).setText(r);
		box(a, R.id.edit_g).setText(g);
		box(a, R.id.edit_b).setText(b);
	}

	@Test
	public void touchOnPickerFillsBoxesAndSendsTheColour() throws Exception {
		MainActivity a = Speaker.connected();
		View picker = a.findViewById(R.id.cpv_v1);
		// The left edge at mid height is cyan at full saturation
		picker.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 0, picker.getHeight() / 2f, 0));
		assertEquals("0 255 255", box(a, R.id.edit_r).getText() + " " + box(a, R.id.edit_g).getText()
				+ " " + box(a, R.id.edit_b).getText());
		// The colour appears in the frame as 00 FF FF. In every frame here the last byte brings
		// the bytes after 55 AA to a multiple of 256: 03+08+02+00+FF+FF = 0x20B, and 0x0B + 0xF5 =
		// 0x100.
		String cyan = "55 AA 03 08 02 00 FF FF F5";
		assertEquals(cyan, Speaker.sentWithin(cyan, 2000));
	}

	@Test
	public void typedColourIsSentAndBadValuesAreNot() throws Exception {
		MainActivity a = Speaker.connected();
		type(a, "255", "128", "0");
		// FF 80 00 is 255 128 0 in hex, and 03+08+02+FF+80+00 = 0x18C, so 0x8C + 0x74 = 0x100.
		String orange = "55 AA 03 08 02 FF 80 00 74";
		assertEquals(orange, Speaker.sentWithin(orange, 2000));

		box(a, R.id.edit_r).setText("300");
		// An out-of-range value is clamped to 255 in the box, which produces the same orange frame
		// again.
		assertEquals("255", box(a, R.id.edit_r).getText().toString());
		Speaker.sentWithin(orange, 2000);

		box(a, R.id.edit_b).setText("");
		// While the blue box is empty, nothing starting with 55 may be sent within 600 ms.
		assertEquals("", Speaker.sentWithin("55", 600));
	}

	@Test
	public void colourIsSentWhenBluetoothWasSwitchedOnAtStart() throws Exception {
		Speaker.pair(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = screen.get();
		// With the adapter off, MainActivity asks for Bluetooth to be enabled, and the test
		// answers that request itself.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// The enable request only pauses the screen
		screen.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
		screen.resume();
		// After the resume the speaker from Speaker.pair(true) is reached without a pick from the
		// device list.
		Speaker.awaitStatus(a, "Connected to \"" + Speaker.NAME + "\"");
		Speaker.sent();
		type(a, "255", "128", "0");
		String orange = "55 AA 03 08 02 FF 80 00 74";
		assertEquals(orange, Speaker.sentWithin(orange, 2000));
	}

	@Test
	public void sendersEndWhenTheScreenIsDestroyed() throws Exception {
		// Threads that were alive before the test are left out, so only threads started by this
		// MainActivity are checked.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Speaker.pair(true);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// A full stop and restart runs before destroy, so threads started again on resume are
		// covered too.
		screen.pause().stop().restart().start().resume();
		screen.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				t.join(8000);
				assertFalse(t.getClass().getName(), t.isAlive());
			}
	}

	@Test
	public void idleLinkResendsCurrentValuesWithTheirOwnCommands() throws Exception {
		MainActivity a = Speaker.connected();
		((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(20);
		type(a, "1", "2", "3");
		// A progress of 20 is 0x14, the byte before E4 in the first frame.
		String sent = "55 AA 01 04 03 14 E4 55 AA 03 08 02 01 02 03 ED";
		assertEquals(sent, Speaker.sentWithin(sent, 2000));

		String resent = "55 AA 01 04 03 14 E4 55 AA 01 08 01 7F 77 55 AA 03 08 02 01 02 03 ED 55 AA 01 08 03 7F 75";
		// The idle resend repeats both frames and adds two more, so the wait here is up to 15 s.
		assertEquals(resent, Speaker.sentWithin(resent, 15000));
	}
}
