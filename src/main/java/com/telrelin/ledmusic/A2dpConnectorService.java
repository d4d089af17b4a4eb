/*
 * Connects the A2DP profile to a saved speaker address and broadcasts whether the link ended up
 * connected. onStartCommand looks up the address, registers mReceiver and asks for the A2DP proxy.
 * mProfileListener then reports a link that already exists, or starts a connection by reflection,
 * or reports failure. Once a connection has started, mReceiver waits for the device to reach
 * connected or disconnected and reports that. Every report stops the service, and onDestroy undoes
 * only the registrations that were actually made.
 */
package com.telrelin.ledmusic;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started with extra "ID", connects A2DP to the address saved under that ID in the
 * "bluetoothlauncher" preferences and reports the outcome to the app with an
 * ACTION_A2DP_CONNECTED broadcast: A2dpConnected 1 when connected, 0 when not. It stops itself
 * once it has reported.
 */
public class A2dpConnectorService extends Service {
	private static final String PREFS = "bluetoothlauncher";
	private BluetoothDevice mDevice;
	private BluetoothA2dp mA2dp;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			// mDevice cannot be null here, because the receiver is registered only after it is
			// set; other devices and the in-between connecting and disconnecting states are
			// ignored.
			if (mDevice.equals(device)
					&& (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)) {
				report(state == BluetoothProfile.STATE_CONNECTED);
			}
		}
	};

	private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			mA2dp = (BluetoothA2dp) proxy;
			if (mA2dp.getConnectionState(mDevice) == BluetoothProfile.STATE_CONNECTED) {
				report(true);
				return;
			}
			boolean started = false;
			try {
				// connect is hidden from apps, so it is called by name
				started = (Boolean) BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class)
						.invoke(mA2dp, mDevice);
			} catch (Exception e) {
				Logger.except(e);
			}
			// Otherwise the answer comes with ACTION_CONNECTION_STATE_CHANGED
			if (!started)
				report(false);
		}

		public void onServiceDisconnected(int profile) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The int extra becomes the preference key: ID 1 reads key "1", and a missing extra reads
		// key "0".
		String id = String.valueOf(intent.getIntExtra("ID", 0));
		String address = getSharedPreferences(PREFS, MODE_PRIVATE).getString(id, "");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An empty or malformed saved address stops here, so getRemoteDevice, which rejects
		// invalid addresses, never gets one.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			report(false);
			return START_NOT_STICKY;
		}
		this.mDevice = adapter.getRemoteDevice(address);
		// The receiver is registered before the proxy is requested, so a state change that follows
		// the reflective connect call cannot be missed.
		registerReceiver(this.mReceiver, new IntentFilter(
				BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
		adapter.getProfileProxy(this, this.mProfileListener, BluetoothProfile.A2DP);
		return START_NOT_STICKY;
	}

	private void report(boolean connected) {
		Intent intent = new Intent(MainActivity.ACTION_A2DP_CONNECTED);
		intent.putExtra("A2dpConnected", connected ? 1 : 0);
		sendBroadcast(intent);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mDevice is set only on the path that registers the receiver, so it tells whether there
		// is anything to unregister.
		if (this.mDevice != null)
			unregisterReceiver(this.mReceiver);
		if (this.mA2dp != null)
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, this.mA2dp);
	}
}
