/*
 * Keeps one RFCOMM link on the Serial Port Profile UUID and reports its life to a Handler. start
 * listens with AcceptThread and connect dials out with ConnectThread; whichever gets a socket
 * hands it to connected, which starts ConnectedThread to read from it and write to it. The three
 * thread fields and mState are shared by these threads and are changed only while holding this
 * object's monitor. A thread that finds its field no longer pointing to it has been cancelled and
 * exits without reporting. A lost or failed link posts a toast and a connect-state message, then
 * falls back to listening.
 */
package com.telrelin.ledmusic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth SPP link to the speaker. It listens for a speaker connecting in, connects out to a
 * chosen device and, while connected, hands every read to the handler as MESSAGE_READ. Each state
 * change goes to the handler as MESSAGE_STATE_CHANGE with the state in arg1.
 */
public class SPPConnectorService {
	private static final String NAME = "LEDMusicSPP";
	// Serial Port Profile
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static final int STATE_NONE = 0;
	static final int STATE_LISTEN = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public SPPConnectorService(Context context, Handler handler) {
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mHandler = handler;
		this.mState = STATE_NONE;
	}

	/**
	 * Every change is posted with the new state in arg1, even when the state is the same as
	 * before.
	 */
	private synchronized void setState(int state) {
		this.mState = state;
		this.mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return this.mState;
	}

	/**
	 * Drops any connection under way and listens for an incoming SPP connection.
	 */
	public synchronized void start() {
		// An accept thread that is already running keeps listening; only the outgoing and
		// connected threads are dropped.
		cancelConnecting();
		if (this.mAcceptThread == null) {
			this.mAcceptThread = new AcceptThread();
			this.mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Opens an RFCOMM socket to the device off the UI thread.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// The accept thread is left running, so an incoming connection can still arrive while this
		// one is under way; AcceptThread also accepts in STATE_CONNECTING.
		cancelConnecting();
		this.mConnectThread = new ConnectThread(device);
		this.mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// ConnectThread clears its own field before calling, so this closes only other attempts
		// and never the socket being handed over.
		cancelConnecting();
		// Closing the server socket ends an AcceptThread still blocked in accept; when
		// AcceptThread itself is the caller, it returns right after.
		if (this.mAcceptThread != null) {
			this.mAcceptThread.cancel();
			this.mAcceptThread = null;
		}
		this.mConnectedThread = new ConnectedThread(socket);
		this.mConnectedThread.start();

		Message msg = this.mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		this.mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelConnecting();
		if (this.mAcceptThread != null) {
			this.mAcceptThread.cancel();
			this.mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Writes to the connected socket; nothing happens unless connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is fetched under the lock but written to outside it, so a slow write does not
		// hold up state changes or the other threads.
		synchronized (this) {
			if (this.mState != STATE_CONNECTED)
				return;
			r = this.mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * This method takes no lock of its own; all of its callers are synchronized methods, and it
	 * relies on their lock.
	 */
	private void cancelConnecting() {
		if (this.mConnectThread != null) {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}
		if (this.mConnectedThread != null) {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}
	}

	/**
	 * Tells the user why the link went down and listens again.
	 */
	private void connectionFailed() {
		Message msg = this.mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.TOAST, R.string.failedToConnect);
		msg.setData(bundle);
		this.mHandler.sendMessage(msg);

		msg = this.mHandler.obtainMessage(MainActivity.MESSAGE_CONNECT_STATE);
		bundle = new Bundle();
		bundle.putString(MainActivity.CONNECT_STATE, "false");
		msg.setData(bundle);
		this.mHandler.sendMessage(msg);

		// By now the failed thread has cleared its own field, so start does not cancel it and only
		// starts listening again.
		start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			try {
				// If this fails the server socket stays null, and run returns at once.
				this.mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Logger.except(e);
			}
		}

		public void run() {
			while (this.mmServerSocket != null) {
				BluetoothSocket socket;
				try {
					socket = this.mmServerSocket.accept();
				} catch (IOException e) {
					// cancel closes the server socket, which makes accept throw and ends the loop
					// here.
					break;
				}
				synchronized (SPPConnectorService.this) {
					// A socket accepted while the link is already connected or stopped is closed,
					// and the loop goes on listening.
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		public void cancel() {
			try {
				if (this.mmServerSocket != null)
					this.mmServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			this.mmDevice = device;
		}

		public void run() {
			// Discovery is stopped because it slows down RFCOMM connections.
			mAdapter.cancelDiscovery();
			try {
				this.mmSocket = this.mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				this.mmSocket.connect();
			} catch (IOException e) {
				Logger.except(e);
				cancel();
				synchronized (SPPConnectorService.this) {
					// A thread that was replaced was cancelled on purpose, so its failure is not
					// reported.
					if (mConnectThread != this)
						return;
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (SPPConnectorService.this) {
				if (mConnectThread != this) {
					cancel();
					return;
				}
				// The field is cleared before connected runs, so the cancelConnecting call inside
				// connected does not close the socket just opened.
				mConnectThread = null;
				connected(this.mmSocket, this.mmDevice);
			}
		}

		public void cancel() {
			try {
				if (this.mmSocket != null)
					this.mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			this.mmSocket = socket;
			try {
				this.mmInStream = socket.getInputStream();
				this.mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Logger.except(e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = this.mmInStream.read(buffer);
					// read returns -1 at end of stream; throwing here sends that case down the
					// same lost-link path as an IOException.
					if (bytes < 0)
						throw new IOException("link closed");
					// The buffer is cloned because the next read refills it, possibly before the
					// handler has run; arg1 tells how many of its 1024 bytes are valid.
					mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1,
							buffer.clone()).sendToTarget();
				} catch (IOException e) {
					synchronized (SPPConnectorService.this) {
						// cancel closes the socket and makes read throw; a thread that is no
						// longer in the field was cancelled and ends without reporting.
						if (mConnectedThread != this)
							return;
						mConnectedThread = null;
					}
					connectionFailed();
					return;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				this.mmOutStream.write(buffer);
				this.mmOutStream.flush();
				mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				// A failed write is only logged; it does not change mState.
				Logger.except(e);
			}
		}

		public void cancel() {
			try {
				this.mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
