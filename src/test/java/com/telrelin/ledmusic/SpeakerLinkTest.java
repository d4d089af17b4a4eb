/*
 * Robolectric tests that drive MainActivity through its widgets while the Speaker shadows record
 * its Bluetooth sockets, then compare the status text and the hex text the app wrote to the
 * speaker. Speaker.connected already drains the bytes sent during reconnect, so each sent() check
 * sees only what the test's own actions wrote.
 */
package com.telrelin.ledmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Speaker.Device.class, Speaker.Adapter.class })
public class SpeakerLinkTest {
	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void volumeSliderSendsVolume() throws Exception {
		MainActivity a = Speaker.connected();
		((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(20);
		assertEquals("62%", text(a, R.id.txt_num0));
		// sent() consumes what it reads, so it shows every frame written since the last read,
		// space separated and in write order.
		assertEquals("55 AA 01 04 03 14 E4", Speaker.sent());
	}

	@Test
	public void ledSlidersSendTheirCommands() throws Exception {
		MainActivity a = Speaker.connected();
		((SeekBar) a.findViewById(R.id.seekBar2)).setProgress(200);
		((SeekBar) a.findViewById(R.id.seekBar3)).setProgress(50);
		((SeekBar) a.findViewById(R.id.seekBar4)).setProgress(255);
		assertEquals("78% 19% 100%", text(a, R.id.txt_num1) + " " + text(a, R.id.txt_num2) + " "
				+ text(a, R.id.txt_num3));
		assertEquals("55 AA 01 08 01 C8 2E 55 AA 01 08 03 32 C2 55 AA 01 08 04 FF F4", Speaker.sent());
	}

	@Test
	public void ledSwitchSendsOnThenOff() throws Exception {
		MainActivity a = Speaker.connected();
		TextView ledSwitch = (TextView) a.findViewById(R.id.switch_onoff);
		// Each click toggles the switch, so two clicks should give the on frame followed by the
		// off frame.
		ledSwitch.performClick();
		ledSwitch.performClick();
		assertEquals("55 AA 01 08 05 01 F1 55 AA 01 08 05 00 F2", Speaker.sent());
	}

	@Test
	public void musicButtonsSendTheirCommands() throws Exception {
		MainActivity a = Speaker.connected();
		int[] presses = { R.id.imgb_play_button, R.id.imgb_play_button, R.id.imgb_prev_button,
				R.id.imgb_next_button, R.id.imgb_bttf_button, R.id.imgb_bttf_button };
		for (int id : presses)
			a.findViewById(id).performClick();
		assertEquals("55 AA 00 03 01 FC 55 AA 00 03 02 FB 55 AA 00 03 05 F8 55 AA 00 03 04 F9"
				+ " 55 AA 00 03 07 F6 55 AA 00 03 06 F7", Speaker.sent());
	}

	@Test
	public void failedConnectionToastsAndShowsNotConnected() throws Exception {
		Speaker.pair(true);
		// This is set after pair, which clears it, and before the activity is built, so the socket
		// created on resume is already closed and its connect fails.
		Speaker.Device.connectException = new IOException("refused");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Speaker.awaitStatus(a, "Not connected");
		assertEquals(a.getString(R.string.failedToConnect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakerConnectingInWhileListeningIsConnected() throws Exception {
		// Nothing is saved here, so the activity makes no outgoing connection and only listens.
		BluetoothDevice speaker = Speaker.pair(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server socket exists because the Adapter shadow recorded it when the activity
		// started listening during setup.
		shadowOf(Speaker.Adapter.serverSocket).deviceConnected(speaker);
		Speaker.awaitStatus(a, "Connected to \"" + Speaker.NAME + "\"");
	}
}
