/*
 * Robolectric tests, run with the Speaker shadows, of finding and connecting to the speaker. They
 * cover the device list returning a tapped address, the Connect menu connecting and saving the
 * address under LastDeviceAddress, and waiting for bonding before connecting. They also cover
 * reconnecting at start, and A2dpConnectorService reporting the A2DP state through MainActivity's
 * status line. pick drives the menu and answers the started DeviceListActivity with a result, so
 * no list is ever shown.
 */
package com.telrelin.ledmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Speaker.Device.class, Speaker.Adapter.class })
public class ConnectTest {
	private static final String CONNECTED = "Connected to \"" + Speaker.NAME + "\"";

	/** Picks the address from the Connect menu as DeviceListActivity would return it. */
	private static void pick(MainActivity a, String address) {
		shadowOf(a).clickMenuItem(R.id.connect_scan);
		// The Connect item must start DeviceListActivity for a result; the test then supplies that
		// result itself.
		Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		shadowOf(a).receiveResult(list, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
	}

	@Test
	public void deviceListShowsPairedAndFoundDevicesAndReturnsTheTappedOne() {
		BluetoothDevice paired = Speaker.pair(false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only the speaker is bonded, so it is listed from getBondedDevices, and Other is listed
		// only through ACTION_FOUND.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Other");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// The broadcast is delivered on the main looper, which is idled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView view = (ListView) list.findViewById(R.id.devices);
		// Each entry is the name, a newline and the address, with bonded devices first.
		assertEquals(Speaker.NAME + "\n" + Speaker.ADDRESS, view.getItemAtPosition(0));
		assertEquals("Other\n66:77:88:99:AA:BB", view.getItemAtPosition(1));
		// Discovery runs from onCreate until the tap cancels it.
		assertTrue(adapter.isDiscovering());
		shadowOf(view).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void connectMenuConnectsToPickedSpeakerAndSavesIt() throws Exception {
		Speaker.pair(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		pick(a, Speaker.ADDRESS);
		Speaker.awaitStatus(a, CONNECTED);
		// A successful connect stores the address in the default preferences.
		assertEquals(Speaker.ADDRESS, PreferenceManager.getDefaultSharedPreferences(a)
				.getString("LastDeviceAddress", null));

		// Picking the connected speaker again leaves the link as it is
		BluetoothSocket socket = Speaker.Device.socket;
		pick(a, Speaker.ADDRESS);
		assertEquals(CONNECTED, Speaker.status(a));
		assertSame(socket, Speaker.Device.socket);
	}

	@Test
	public void unpairedSpeakerConnectsOnceBonded() throws Exception {
		BluetoothDevice speaker = Speaker.pair(false);
		// With BOND_NONE the pick only shows the connecting title, and the status does not reach
		// connected until the bond-state broadcast below.
		shadowOf(speaker).setBondState(BluetoothDevice.BOND_NONE);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		pick(a, Speaker.ADDRESS);
		assertEquals(a.getString(R.string.title_connecting), Speaker.status(a));

		shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		Speaker.awaitStatus(a, CONNECTED);
	}

	@Test
	public void resumeReconnectsToSavedSpeaker() throws Exception {
		// pair(true) is enough for the launch to connect without a pick.
		Speaker.pair(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Speaker.awaitStatus(a, CONNECTED);
	}

	@Test
	public void a2dpServiceReportsTheSpeakersA2dpState() throws Exception {
		MainActivity a = Speaker.connected();
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		// The shadow adapter hands this proxy to the getProfileProxy call in A2dpConnectorService.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		// Key "1" is the key the service reads for extra ID 1, through String.valueOf.
		a.getSharedPreferences("bluetoothlauncher", Context.MODE_PRIVATE).edit()
				.putString("1", Speaker.ADDRESS).commit();
		Intent start = new Intent(a, A2dpConnectorService.class).putExtra("ID", 1);

		// No A2DP link, and none can be started here
		Robolectric.buildService(A2dpConnectorService.class, start).create().startCommand(0, 1);
		// The service's failure report appears as "Not connected" in MainActivity's status line.
		Speaker.awaitStatus(a, "Not connected");

		// Once the shadow proxy reports the speaker as connected, the service reports success
		// without calling connect.
		shadowOf(a2dp).addDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Speaker.ADDRESS),
				BluetoothProfile.STATE_CONNECTED);
		// A new service instance is built and started with its own start id, 2.
		Robolectric.buildService(A2dpConnectorService.class, start).create().startCommand(0, 2);
		Speaker.awaitStatus(a, CONNECTED);
	}
}
