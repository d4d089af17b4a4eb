/*
 * Shows a list of Bluetooth devices and returns the address of the chosen one to the caller.
 * onCreate fills the list with bonded devices, registers mReceiver and starts discovery. mReceiver
 * appends each unbonded device that discovery finds. A tap cancels discovery and finishes with the
 * address cut from the tapped entry, and onDestroy stops discovery and unregisters the receiver.
 */
package com.telrelin.ledmusic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a discovery finds, each as its name and address. Tapping one
 * returns its address under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices were already listed in onCreate, so only other devices are added
				// here. An unbonded device that is reported more than once is added each time, and
				// a device without a name shows as "null".
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		this.mDevicesArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		ListView devicesView = (ListView) findViewById(R.id.devices);
		devicesView.setAdapter(this.mDevicesArrayAdapter);
		devicesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Discovery is cancelled here as well as in onDestroy, so it has stopped by the
				// time the caller receives the result.
				mBtAdapter.cancelDiscovery();
				// The address is the last 17 characters of the entry
				String info = mDevicesArrayAdapter.getItem(position);
				Intent intent = new Intent();
				// Every entry ends in a 17-character address such as 66:77:88:99:AA:BB, so the cut
				// works whatever the name holds.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
		// missed.
		registerReceiver(this.mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : this.mBtAdapter.getBondedDevices()) {
			this.mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		this.mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mBtAdapter.cancelDiscovery();
		unregisterReceiver(this.mReceiver);
	}
}
