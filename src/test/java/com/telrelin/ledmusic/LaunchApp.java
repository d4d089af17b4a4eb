package com.telrelin.ledmusic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: Bluetooth on, one paired speaker saved as the last
 * device, MainActivity created, started and resumed so that it reconnects. Prints the status line
 * and writes the screen to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(speaker).setName("LED Speaker");
		shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
		// Saved before the activity is built, so its resume finds the speaker and reconnects.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("LastDeviceAddress", speaker.getAddress()).commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.statusConn);
		// Polls for up to 5 s, idling the main looper so posted handler messages run. The status
		// is printed either way.
		long end = System.currentTimeMillis() + 5000;
		while (!status.getText().toString().startsWith("Connected") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Status: " + status.getText());

		View decor = activity.getWindow().getDecorView();
		// The decor size follows the w360dp-h720dp qualifier on this class.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target must already exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png");
	}
}
