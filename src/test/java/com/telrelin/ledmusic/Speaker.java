package com.telrelin.ledmusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The speaker for the tests: shadows that keep the sockets the app opens, so that a test reads
 * what the app sent and plays the speaker's side.
 */
public class Speaker {
	/**
	 * The fixed address pair() pairs and saves, and that connected() expects the app to reconnect
	 * to.
	 */
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "LED Speaker";

	/** The last socket the app opened to a device; connectException makes its connect fail. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		/**
		 * Static, so it outlives a test; pair() clears both fields before each use.
		 */
		static BluetoothSocket socket;
		static IOException connectException;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Kept so that sent() reads what the app writes to this socket.
			socket = super.createRfcommSocketToServiceRecord(uuid);
			// The shadow throws the exception from connect() on a socket that is closed
			if (connectException != null) {
				((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(connectException);
				socket.close();
			}
			return socket;
		}
	}

	/** The last server socket the app listens on. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
				throws IOException {
			serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
			return serverSocket;
		}
	}

	/** Bluetooth on and the speaker paired; saved as the last device when save is true. */
	static BluetoothDevice pair(boolean save) {
		// Clears what an earlier test left behind, so its connectException cannot fail this test's
		// connection.
		Device.socket = null;
		Device.connectException = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice speaker = adapter.getRemoteDevice(ADDRESS);
		shadowOf(speaker).setName(NAME);
		shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
		if (save)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("LastDeviceAddress", ADDRESS).commit();
		return speaker;
	}

	/** MainActivity started with the paired speaker saved, so that it reconnects on resume. */
	static MainActivity connected() throws Exception {
		pair(true);
		// setup() runs create, start and resume, and resume reconnects to the saved address.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitStatus(activity, "Connected to \"" + NAME + "\"");
		// Drains what the app sent while connecting, so a test's sent() gives only the bytes its
		// own actions sent.
		sent();
		return activity;
	}

	static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.statusConn)).getText().toString();
	}

	static void awaitStatus(final MainActivity activity, final String status) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return status.equals(status(activity));
			}
		});
	}

	/** Runs the main looper until the condition holds, for up to 5 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// Fails only once the condition is still false after 5 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Runs tasks posted to the main thread, such as status updates from the connection
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The bytes the app has sent to the speaker so far, as hex text. */
	static String sent() throws IOException {
		// Reading drains the sink, so each call returns only bytes written since the last one.
		InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(Device.socket)).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return SPPUtils.BytesToString(bytes);
	}

	/** Waits for the app to send the given frames, then returns all it sent. */
	static String sentWithin(String frames, long millis) throws Exception {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + millis;
		// Returns what arrived even on timeout; the caller's assertion decides.
		while (!all.toString().contains(frames) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			String more = sent();
			if (more.length() > 0)
				all.append(all.length() > 0 ? " " : "").append(more);
		}
		return all.toString();
	}
}
