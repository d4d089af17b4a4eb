/*
 * Robolectric tests of MainActivity's screen, run without the Speaker shadows. They cover the
 * initial menu and status texts, the Bluetooth enable request and its refusal, the exit when there
 * is no Bluetooth, the settings and about menu items, and the Logger line format. launch switches
 * the shadow adapter on first, so the tests that use it get no enable request.
 */
package com.telrelin.ledmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private MainActivity launch() {
		// Enabling the adapter before the build keeps MainActivity from starting the enable
		// request.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void mainScreenShowsMenuLabelsAndStatus() {
		MainActivity a = launch();
		assertTrue(a.getSupportActionBar().isShowing());
		Menu menu = new RoboMenu(a);
		// The options menu is inflated into a RoboMenu so that its items can be inspected
		// directly.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Connect", menu.findItem(R.id.connect_scan).getTitle());
		// Connect must be one of exactly three menu items.
		assertEquals(3, menu.size());
		assertEquals("Not connected", text(a, R.id.statusConn));
		assertEquals("46%", text(a, R.id.txt_num0));
		assertEquals("49%", text(a, R.id.txt_num1));
		assertEquals("49%", text(a, R.id.txt_num2));
		assertEquals("49%", text(a, R.id.txt_num3));
	}

	@Test
	public void bluetoothOffAsksToEnableAndLeavesWhenRefused() {
		// The adapter is left off here, so setup starts the ACTION_REQUEST_ENABLE request.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noBluetoothToastsAndFinishes() {
		// With Bluetooth unsupported only create is run, because the activity is expected to
		// finish inside it.
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(a.getString(R.string.no_bt_device), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsMenuOpensBluetoothSettings() {
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.set);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutMenuShowsDialog() {
		MainActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The title is read through the shadow, because AlertDialog has no title getter.
		assertEquals("LED Music 1.0", shadowOf(dialog).getTitle().toString());
		assertEquals("Website", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void loggerWritesTaggedLineNamingItsCaller() {
		Logger.info("hello");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("ledmusic").get(0);
		// Under tag ledmusic, the bracket must name the caller's file, line and method rather than
		// Logger's own, and a colon and the message must follow it.
		assertTrue(item.msg, item.msg.matches("\\[.+, MainScreenTest\\.java:\\d+, loggerWritesTaggedLineNamingItsCaller\\]: hello"));
	}
}
