/*
 * Runs the single control screen for a device reached over Bluetooth SPP: sliders, a colour picker
 * with RGB fields, playback buttons and an on/off switch each become a two-byte command id plus
 * parameter bytes. commandsendBytes wraps these in a 0x55 0xAA frame with a length byte and
 * checksum, and sendBytes hands the frame to SPPConnectorService. Colours go through a three-slot
 * LimitedQueue that SendRGBThread drains every 200 ms. SyncDataThread resends the values kept in
 * paraTable after a pause in user commands, judged from timeLastCom. The service reports back
 * through mHandler, which updates the status line, saves the connected address and passes read
 * bytes to parseBytes, while mReceiver handles bonding and A2DP broadcasts. commandParaInit must
 * run before any command is sent, because each commandSend* method other than commandSendAck looks
 * its id up in comTable.
 */
package com.telrelin.ledmusic;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.ankri.views.Switch;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends SherlockActivity {
	private static final String TAG = "LEDMusic";
	private static final boolean D = false;
	private String PREFS = "bluetoothlauncher";
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private EditText mOutEditText;
	private Button mSendButton;
	private String mConnectedDeviceName = null;
	private TextView illumin;
	private StringBuffer mOutStringBuffer;
	private BluetoothAdapter mBluetoothAdapter = null;
	BluetoothDevice mDevice = null;
	private OutputStream outStream = null;
	private SPPConnectorService mSPPControlService = null;
	private TextView num0;
	private TextView num1;
	private TextView num2;
	private TextView num3;
	private TextView num31;
	private TextView num99;
	private TextView volume;
	private TextView random;
	private TextView rhythm;
	private TextView statusConn;
	private int currRun;
	Intent a2dp_service;
	private SeekBar SeekBar1;
	private SeekBar SeekBar2;
	private SeekBar SeekBar3;
	private SeekBar SeekBar4;
	private Toast failToast;
	private TextView ModeView;
	private Switch sw_onoff;
	ProgressDialog myProgressDialog;

	protected static final int MOVE_TIME = 80;

	private ImageButton next_button;
	private ImageButton prev_button;
	private ImageButton play_button;
	private ImageButton bttf_button;
	private boolean playStat = false;
	private boolean BTStat = true;

	private View aboutView;
	private View controlView;
	private AlertDialog aboutAlert;
	private EditText edit_r;
	private EditText edit_g;
	private EditText edit_b;
	private ColorPickerView pickView;

	private static final int mAppId = 1;
	
	DialogInterface.OnClickListener dialogClickListener;
	public static final String ACTION_A2DP_CONNECTED = "com.telrelin.ledmusic.A2DP_CONNECTED";

	/**
	 * Frame start byte, written first by commandsendBytes and commandSendAck and required at
	 * buffer[offset] by parseBytes.
	 */
	private final byte HEAD = (byte) 0x55;
	/**
	 * Second byte of an outgoing command frame, also required in incoming frames by parseBytes;
	 * acknowledgement frames put 0xBB in this slot instead.
	 */
	private final byte REQ = (byte) 0xAA;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECT_STATE = 6;

	/**
	 * Last parameter recorded per command name. SyncDataThread reads VOLUME_SET, LED_ILLUMIN,
	 * LED_RGB and LED_RANDOM from it, so those keys must exist before that thread runs;
	 * commandParaInit puts them.
	 */
	Hashtable<String, Integer> paraTable = new Hashtable<String, Integer>();
	/**
	 * Command name to 16-bit command id, filled by commandParaInit; each commandSend* method
	 * splits the id into high and low bytes, e.g. 0x403 becomes 0x04, 0x03.
	 */
	Hashtable<String, Integer> comTable = new Hashtable<String, Integer>();
	/**
	 * Command id to the parameter value put at init time, keyed by the numeric id rather than the
	 * name.
	 */
	Hashtable<Integer, Integer> comparaTable = new Hashtable<Integer, Integer>();

	/**
	 * Holds at most three pending colours, newest last; the picker and the RGB field watchers add
	 * to it on the UI thread and SendRGBThread drains it.
	 */
	LimitedQueue<Integer> LQ;
	private long exitTime = 0;

	// Key names received from the BluetoothControl Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String CONNECT_STATE = "connect_state";
	
	private final Lock lock = new ReentrantLock();
	SendRGBThread mSendRGBThread;
	SyncDataThread mSyncDataThread;
	/**
	 * Last valid incoming frame as command id bytes, top bit cleared, followed by its parameters;
	 * set by parseBytes and cleared again by updateView.
	 */
	private byte[] commandBuffer;
	private boolean isLastComAcked = true;
	private boolean powerState = false;

	/**
	 * Address of the device chosen in the picker or restored from preferences; it is written back
	 * to preferences only when a connection is reported.
	 */
	String LastAddress = null;
	String LastAddrKey = "LastDeviceAddress";
	boolean isConnected = false;
	/**
	 * Text of an RGB field just before an edit, shared by all three watchers and used to undo a
	 * value above 255.
	 */
	String editer_str_before = "";
	/**
	 * False while the colour picker fills the RGB fields, so their watchers don't enqueue the
	 * in-between colours built from one new and two old channels.
	 */
	private boolean edit_listen = true;
	/**
	 * Bond changes for any device arrive here, and BOND_BONDED connects mDevice rather than the
	 * device in the intent; this is how a connect that needed pairing in onActivityResult
	 * completes.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state) {
				case BluetoothDevice.BOND_BONDED:
					connectSPP(mDevice);
					break;
				case BluetoothDevice.BOND_BONDING:
					setStatus(R.string.title_connecting);
					break;
				case BluetoothDevice.BOND_NONE:
					setStatus(R.string.title_not_connected);
					break;
				default:
					break;
				}
			} else if (ACTION_A2DP_CONNECTED.equals(action)) {
				Bundle remoteExtras = intent.getExtras();
				// Bundle.getInt yields 0 for a missing key, so only an explicit 1 counts as
				// connected and anything else marks the link as down.
				int A2dpConnected = remoteExtras.getInt("A2dpConnected");
				if (1 == A2dpConnected) {
					setStatus(getString(R.string.title_connected_to) + " \""
							+ mConnectedDeviceName + "\"");
					savePreferences(LastAddrKey, LastAddress);
					isConnected = true;
				} else {
					setStatus(R.string.title_not_connected);
					isConnected = false;
				}
			}
		}
	};
	/**
	 * Volume slider. Each progress change, including every step of a drag, updates the percent
	 * label and sends a timed volume command, and releasing the slider resends the final value.
	 * With max 32, progress 15 shows 15*100/32 = 46%.
	 */
	private SeekBar.OnSeekBarChangeListener sbLis1 = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			num0.setText(Integer.toString(progress * 100 / seekBar.getMax())
					+ "%");
			// The cast keeps the low 8 bits; volume tops out at 32, and commandSendMusicVolume
			// stores the byte back as 0..255 with & 0xFF.
			byte[] val = {(byte) progress};
			commandSendMusicVolume(true, val);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			byte[] val = {(byte) seekBar.getProgress()};
			commandSendMusicVolume(true, val);
		}
	};

	/**
	 * Brightness slider, same pattern as sbLis1 over 0..255; progress 127 shows 127*100/255 = 49%.
	 */
	private SeekBar.OnSeekBarChangeListener sbLis2 = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			num1.setText(Integer.toString(progress * 100 / seekBar.getMax())
					+ "%");
			byte[] val = {(byte) progress};
			commandSendLEDIllumin(true, val);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			byte[] val = {(byte) seekBar.getProgress()};
			commandSendLEDIllumin(true, val);
		}
	};

	/**
	 * Random-effect slider, same pattern; commandSendLEDRandom also records the value in paraTable
	 * for SyncDataThread.
	 */
	private SeekBar.OnSeekBarChangeListener sbLis3 = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			num2.setText(Integer.toString(progress * 100 / seekBar.getMax())
					+ "%");
			byte[] val = {(byte) progress};
			commandSendLEDRandom(true, val);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			byte[] val = { (byte) seekBar.getProgress()};
			commandSendLEDRandom(true, val);
		}
	};

	/**
	 * Rhythm slider, same pattern; commandSendLEDRhythm does not record its value in paraTable, so
	 * SyncDataThread does not resend it.
	 */
	private SeekBar.OnSeekBarChangeListener sbLis4 = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			num3.setText(Integer.toString(progress * 100 / seekBar.getMax())
					+ "%");
			byte[] val = { (byte) progress };
			commandSendLEDRhythm(true, val);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			byte[] val = { (byte) seekBar.getProgress()};
			commandSendLEDRhythm(true, val);
		}
	};

	/**
	 * Receives SPPConnectorService events on the looper of the thread that constructed the
	 * activity, so it updates views directly.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String connectedTo;
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Saving the address here, rather than when the user picks a device, means
				// ConnectBack only restores addresses that actually connected.
				case SPPConnectorService.STATE_CONNECTED:
					setStatus(getString(R.string.title_connected_to) + " \""
							+ mConnectedDeviceName + "\"");
					savePreferences(LastAddrKey, LastAddress);
					isConnected = true;
					break;
				case SPPConnectorService.STATE_CONNECTING:
					setStatus(R.string.title_connecting);
					break;
				// Listening and idle both count as not connected.
				case SPPConnectorService.STATE_LISTEN:
				case SPPConnectorService.STATE_NONE:
					setStatus(R.string.title_not_connected);
					isConnected = false;
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				SPPUtils.BytesToString(writeBuf);
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// arg1 is the number of valid bytes in readBuf; parseBytes only looks for a frame
				// that starts at index 0.
				parseBytes(readBuf, 0, msg.arg1);
				SPPUtils.BytesToString(readBuf, 0, msg.arg1);
				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				connectedTo = getResources().getString(
						R.string.title_connected_to);
				Toast.makeText(getApplicationContext(),
						connectedTo + mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();
				break;
			case MESSAGE_TOAST:
				// The TOAST extra holds a string resource id, not the text itself.
				String mToastMessage = getResources().getString(
						msg.getData().getInt(TOAST));
				Toast.makeText(getApplicationContext(), mToastMessage,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_CONNECT_STATE:
				String connectState = msg.getData().getString(CONNECT_STATE);
				// Only the exact string "false" changes the flag; any other value leaves
				// isConnected as it was.
				if ("false".equals(connectState)) {
					isConnected = false;
				}
				break;
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Applied before the layouts are inflated below, so the inflated views use this theme.
	    setTheme(R.style.ActionBarTheme);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		aboutView = inflater.inflate(R.layout.aboutview, null);
		controlView = inflater.inflate(R.layout.activity_main, null);
		// Keeps the display on while the control layout is on screen.
		controlView.setKeepScreenOn(true);
		setContentView(controlView);
		TypedArray array = getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground, android.R.attr.textColorPrimary });
		array.getColor(0, 0xFF00FF);
		array.recycle();
		// forces devices with a menu key to still show the overflow menu in the action bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				// Reads a hidden static field by name; if it is absent, the exception is swallowed
				// and the menu key keeps its normal behaviour.
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
			}
		}
		
		
		// Must run before the seek bars are set up. It puts 0x7f or 0 into paraTable, and the puts
		// below then overwrite volume, brightness, random and rhythm with the slider defaults.
		commandParaInit();
		// Starts the idle clock, so SyncDataThread's first resend window opens 5 s after creation.
		this.timeLastCom = System.currentTimeMillis();
		
		// Loads LastAddress, an empty string when nothing is saved, for ConnectBack in onResume.
		loadSavedPreferences();
		statusConn = (TextView) findViewById(R.id.statusConn);

		this.SeekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		// Progress is set before the listener is attached, so the defaults are shown without
		// sending a command. 15 is set while the max is still the default, and setMax(32) keeps it
		// because 15 < 32.
		this.SeekBar1.setProgress(15);
		this.paraTable.put(Name.VOLUME_SET, 15);
		this.SeekBar1.setMax(32);
		this.SeekBar1.setOnSeekBarChangeListener(this.sbLis1);

		this.SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
		this.SeekBar2.setMax(255);
		this.SeekBar2.setProgress(127);
		this.paraTable.put(Name.LED_ILLUMIN, 127);
		this.SeekBar2.setOnSeekBarChangeListener(this.sbLis2);

		this.SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
		this.SeekBar3.setMax(255);
		this.SeekBar3.setProgress(127);
		this.paraTable.put(Name.LED_RANDOM, 127);
		this.SeekBar3.setOnSeekBarChangeListener(this.sbLis3);

		this.SeekBar4 = (SeekBar) findViewById(R.id.seekBar4);
		this.SeekBar4.setMax(255);
		this.SeekBar4.setProgress(127);
		this.paraTable.put(Name.LED_RHYTHM, 127);
		this.SeekBar4.setOnSeekBarChangeListener(this.sbLis4);

		this.volume = (TextView) findViewById(R.id.txt_vol);
		this.num0 = (TextView) findViewById(R.id.txt_num0);
		this.num0.setText(Integer.toString(this.SeekBar1.getProgress() * 100
				/ this.SeekBar1.getMax())
				+ "%");

		this.illumin = (TextView) findViewById(R.id.txt_illumine);
		this.num1 = (TextView) findViewById(R.id.txt_num1);
		this.num1.setText(Integer.toString(this.SeekBar2.getProgress() * 100
				/ this.SeekBar2.getMax())
				+ "%");

		this.random = (TextView) findViewById(R.id.txt_random);
		this.num2 = (TextView) findViewById(R.id.txt_num2);
		this.num2.setText(Integer.toString(this.SeekBar3.getProgress() * 100
				/ this.SeekBar3.getMax())
				+ "%");

		this.rhythm = (TextView) findViewById(R.id.txt_rhythm);
		this.num3 = (TextView) findViewById(R.id.txt_num3);
		this.num3.setText(Integer.toString(this.SeekBar4.getProgress() * 100
				/ this.SeekBar4.getMax())
				+ "%");

		this.play_button = (ImageButton) findViewById(R.id.imgb_play_button);
		this.prev_button = (ImageButton) findViewById(R.id.imgb_prev_button);
		this.next_button = (ImageButton) findViewById(R.id.imgb_next_button);
		this.bttf_button = (ImageButton) findViewById(R.id.imgb_bttf_button);

		setViewable(false);

		// The picker writes all three fields with edit_listen false and then enqueues the full
		// colour once; e.g. 0xFF8000 gives r=255, g=128, b=0.
		pickView = (ColorPickerView) findViewById(R.id.cpv_v1);
		pickView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			public void onColorChanged(int color) {
				edit_listen = false;
				edit_r.setText(Integer.toString((color >> 16) & 0xFF));
				edit_g.setText(Integer.toString((color >> 8) & 0xFF));
				edit_b.setText(Integer.toString(color & 0xFF));
				edit_listen = true;

				LQ.add(Integer.valueOf(color));
			}
		});

		// With limit 3, colours that arrive faster than SendRGBThread takes them push the oldest
		// out, so the sender lags by at most three colours.
		this.LQ = new LimitedQueue<Integer>(3);
		
		edit_r = (EditText) findViewById(R.id.edit_r);
		InputFilter filter = new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end,
		                               Spanned dest, int dstart, int dend) {
		    	int filt = Integer.parseInt(source.toString());
		    	if(filt > 255)
		    		return "";	
		    	else
		    		return null;
		    }
		};
		edit_r.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Captured before every edit so the over-range branch below can put the previous
				// text back.
				editer_str_before = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edit_listen){
				try {
					// Reads the field itself rather than s; an empty or non-numeric field throws,
					// the exception is only logged and no colour is queued.
					int r = Integer.parseInt(edit_r.getText().toString());
					    if(r > 255)
					    {
					    	// Parsed only as a check that the saved text is a number; if it isn't,
					    	// the exception skips the restore.
					    	int  tmp = Integer.parseInt(editer_str_before);
					    	// This setText fires onTextChanged again with the old text, which is
					    	// at most 255, and that nested pass queues the restored colour.
					    	edit_r.setText(editer_str_before);
					    }
					    else{
					    	int g = Integer.parseInt(edit_g.getText().toString());
					    	int b = Integer.parseInt(edit_b.getText().toString());
					    	// Packs the channels as 0xRRGGBB, e.g. r=18, g=52, b=86 gives
					    	// 0x123456.
					    	LQ.add(Integer.valueOf(0x00ff0000 & (r<< 16) | (0x0000ff00 & (g<< 8)) | ( 0x000000ff & b)));
					    	}
					
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				}
			}
		});
		// Same watcher as edit_r, with green as the edited channel.
		edit_g = (EditText) findViewById(R.id.edit_g);
		edit_g.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				editer_str_before = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edit_listen){
				try {
					int g = Integer.parseInt(edit_g.getText().toString());
					    if(g > 255)
					    {
					    	int  tmp = Integer.parseInt(editer_str_before);
					    	edit_g.setText(editer_str_before);
					    }
					    else{
					    	int r = Integer.parseInt(edit_r.getText().toString());
					    	int b = Integer.parseInt(edit_b.getText().toString());
					    	LQ.add(Integer.valueOf(0x00ff0000 & (r<< 16) | (0x0000ff00 & (g<< 8)) | ( 0x000000ff & b)));
					    	}
					
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				}
			}
		});
		// Same watcher again, with blue as the edited channel.
		edit_b = (EditText) findViewById(R.id.edit_b);
		edit_b.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				editer_str_before = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(edit_listen){
				try {
					int b = Integer.parseInt(edit_b.getText().toString());
					    if(b > 255)
					    {
					    	int  tmp = Integer.parseInt(editer_str_before);
					    	edit_b.setText(editer_str_before);
					    }
					    else{
					    	int r = Integer.parseInt(edit_r.getText().toString());
					    	int g = Integer.parseInt(edit_g.getText().toString());
					    	LQ.add(Integer.valueOf(0x00ff0000 & (r<< 16) | (0x0000ff00 & (g<< 8)) | ( 0x000000ff & b)));
					    	}
					
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				}
			}
		});

		// Register for bond state changes and A2DP connection broadcasts
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter2.addAction(ACTION_A2DP_CONNECTED);
		// Registered for the whole life of the activity and unregistered in onDestroy, not just
		// while the screen is visible.
		registerReceiver(mReceiver, filter2);
		
		// Every button of the about dialog, the website one included, only dismisses it.
		dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					break;

				default:
					dialog.dismiss();
				}
			}
		};

		sw_onoff = (Switch) findViewById(R.id.switch_onoff); 
	    // Checked sends the parameter 0x01 and unchecked a zero byte, both as timed commands on
	    // the on/off id 0x805.
	    sw_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
	        public void onCheckedChanged(CompoundButton buttonView,  
	                boolean isChecked) { 
	            if(isChecked){
	            	byte[] para = { (byte)0x01};
	            	commandSendLEDOnoff(true, para);
	            }
	            else{
	            	byte[] para = new byte[1];
	            	commandSendLEDOnoff(true, para);
	            }
	        }  
	    });
	    
		myProgressDialog = new ProgressDialog(this);
		failToast = Toast.makeText(this, R.string.failedToConnect,
				Toast.LENGTH_SHORT);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The about view inflated at the top becomes the dialog body; the dialog is built once
		// here and shown from the menu.
		builder.setView(aboutView)
				.setCancelable(true)
				.setTitle(getResources().getString(R.string.app_name) + " "
						+ getResources().getString(R.string.appVersion))
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(
						getResources().getString(R.string.okButton),
						dialogClickListener)
				.setNeutralButton(
						getResources().getString(R.string.websiteButton),
						dialogClickListener);


		
		aboutAlert = builder.create();

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without an adapter the activity finishes; the button listeners below are attached
			// only when an adapter exists.
			Toast.makeText(this, R.string.no_bt_device, Toast.LENGTH_LONG)
					.show();
			finish();
		} else {

			play_button.setOnClickListener(new View.OnClickListener() {  
	            // 定义按钮被点击时的方法  
	            @Override  
	            public void onClick(View v) {  
	                // Both branches flip playStat, so clicks alternate between play, first, and
	                // pause.
	                if(playStat){
	                	playStat = !playStat;
	                }
	                else{
	                	playStat = true;
	                }
	                    selectPlay(playStat);
	            }  
	        });
	        
			play_button.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN: {
				        // The pressed look darkens the icon with a black overlay of alpha 0x55;
				        // returning false lets the click listener still run.
				        ImageView view = (ImageView) v;
				        //overlay is black with transparency of 0x55 (85)
				        view.getDrawable().setColorFilter(0x55000000,PorterDuff.Mode.SRC_ATOP);
				        view.invalidate();
				        break;
				    }
				    case MotionEvent.ACTION_UP:
				    case MotionEvent.ACTION_CANCEL: {
				        ImageView view = (ImageView) v;
				        //clear the overlay
				        view.getDrawable().clearColorFilter();
				        view.invalidate();
				        break;
				    }
					}
					
					return false;
				}
				
			});
			prev_button.setOnClickListener(new View.OnClickListener() {  
	            // 定义按钮被点击时的方法  
	            @Override  
	            public void onClick(View v) {  
	            	// A one-byte array is passed, but commandSendMusicPrev sends only the two
	            	// command id bytes.
	            	byte[] byt = new byte [1];
	            	commandSendMusicPrev(true,byt);

	            }  
	        });
	        
			prev_button.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN: {
				        ImageView view = (ImageView) v;
				        //overlay is black with transparency of 0x55 (85)
				        view.getDrawable().setColorFilter(0x55000000,PorterDuff.Mode.SRC_ATOP);
				        view.invalidate();
				        break;
				    }
				    case MotionEvent.ACTION_UP:
				    case MotionEvent.ACTION_CANCEL: {
				        ImageView view = (ImageView) v;
				        //clear the overlay
				        view.getDrawable().clearColorFilter();
				        view.invalidate();
				        break;
				    }
					}
					
					return false;
				}
				
			});
			next_button.setOnClickListener(new View.OnClickListener() {  
	            // 定义按钮被点击时的方法  
	            @Override  
	            public void onClick(View v) {  
	            	byte[] byt = new byte [1];
	            	commandSendMusicNext(true,byt);

	            }  
	        });
			
			next_button.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN: {
				        ImageView view = (ImageView) v;
				        //overlay is black with transparency of 0x55 (85)
				        view.getDrawable().setColorFilter(0x55000000,PorterDuff.Mode.SRC_ATOP);
				        view.invalidate();
				        break;
				    }
				    case MotionEvent.ACTION_UP:
				    case MotionEvent.ACTION_CANCEL: {
				        ImageView view = (ImageView) v;
				        //clear the overlay
				        view.getDrawable().clearColorFilter();
				        view.invalidate();
				        break;
				    }
					}
					
					return false;
				}
				
			});
			bttf_button.setOnClickListener(new View.OnClickListener() {  
	            // 定义按钮被点击时的方法  
	            @Override  
	            public void onClick(View v) {  
	            	// BTStat starts true, so the first click sets it false and selects the TF
	            	// source; later clicks alternate.
	            	if(BTStat){
	            		BTStat = !BTStat;
	            	}
	            	else{
	            		BTStat = true;
	            	}
	                    selectBTTF(BTStat);
	            }  
	        });
			
			bttf_button.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN: {
				        ImageView view = (ImageView) v;
				        //overlay is black with transparency of 0x55 (85)
				        view.getDrawable().setColorFilter(0x55000000,PorterDuff.Mode.SRC_ATOP);
				        view.invalidate();
				        break;
				    }
				    case MotionEvent.ACTION_UP:
				    case MotionEvent.ACTION_CANCEL: {
				        ImageView view = (ImageView) v;
				        //clear the overlay
				        view.getDrawable().clearColorFilter();
				        view.invalidate();
				        break;
				    }
					}
					
					return false;
				}
				
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer arrives in onActivityResult as REQUEST_ENABLE_BT, which does the setup
			// this branch skips.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// otherwise set up the command service
		else {
			// The service is created once and kept across stop and start; onDestroy stops it.
			if (mSPPControlService == null)
				setupControl();
		
			// cancel only clears the running flag, so the old thread ends after its current sleep
			// while the new one is already running.
			if (mSendRGBThread != null) {
				mSendRGBThread.cancel();
				mSendRGBThread = null;
			}

			mSendRGBThread = new SendRGBThread();
			mSendRGBThread.start();

			if (mSyncDataThread != null) {
				mSyncDataThread.cancel();
				mSyncDataThread = null;
			}

			mSyncDataThread = new SyncDataThread();
			mSyncDataThread.start();
		}
		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mSPPControlService != null) {
			// Only if the state is idle, do we know that we haven't
			// started already
			if (mSPPControlService.getState() == SPPConnectorService.STATE_NONE) {
				// Start the Bluetooth command services
				mSPPControlService.start();
			}
		}
		// Runs on every resume; ConnectBack itself skips the attempt while a connect is in
		// progress or done.
		ConnectBack();
	}

	/**
	 * Must run before sendBytes or connectSPP, which dereference mSPPControlService; mHandler
	 * receives the service's callbacks.
	 */
	private void setupControl() {
		// Initialize the BluetoothControlService to perform bluetooth
		// connections
		mSPPControlService = new SPPConnectorService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister broadcast listeners
		unregisterReceiver(mReceiver);
		// Stop the Bluetooth command services
		if (mSPPControlService != null)
			mSPPControlService.stop();
		// Only flags the threads; each stops at its next loop check, up to 200 ms later for the
		// colour sender and several seconds for the sync thread.
		if (mSendRGBThread != null)
			mSendRGBThread.cancel();
		if (mSyncDataThread != null)
			mSyncDataThread.cancel();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// on devices before API 11 the menu key opens the options menu
		boolean returnValue = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * Calls the hidden removeBond through reflection; any failure is ignored and the caller is not
	 * told.
	 */
	private void unbondDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/**
	 * Connects only to a bonded saved device, and only when the service is neither connecting nor
	 * connected, so repeated resumes do not start duplicate connections.
	 */
	private void ConnectBack() {
		// Empty or malformed saved addresses fail the length test, so nothing happens on a first
		// run.
		if (isValidMacAddress(LastAddress)) {

			mDevice = mBluetoothAdapter.getRemoteDevice(LastAddress);

			if (mDevice != null) {
				if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					if (mSPPControlService != null) {
						if (mSPPControlService.getState() != SPPConnectorService.STATE_CONNECTING
								&& mSPPControlService.getState() != SPPConnectorService.STATE_CONNECTED) {
							setStatus(R.string.title_connecting);
							connectSPP(mDevice);
						}
					}
				}
			}
		}
	}

	private void loadSavedPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The default "" keeps LastAddress non-null, which isValidMacAddress and the equals call
		// in onActivityResult depend on.
		LastAddress = sharedPreferences.getString(LastAddrKey, "");
	}

	/**
	 * Tests only the length: 17 characters, as in "00:11:22:33:44:55"; the characters themselves
	 * are not checked, and a null addr would throw.
	 */
	private boolean isValidMacAddress(String addr) {
		boolean isValid = false;
		if (addr.length() == 17) {
			isValid = true;
		}
		return isValid;
	}
	

	private void savePreferences(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes before returning, so the address is stored by the time the connected
		// status is shown.
		editor.commit();
	}

	private void ensureDiscoverable() {
		// Asks the user for 300 seconds of discoverability unless the adapter is already
		// connectable and discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Drops the bytes unless the service reports STATE_CONNECTED. This runs before the length
	 * check, so mSPPControlService must already be set up.
	 */
	private void sendBytes(byte[] byteArray) {

		// Check that we're actually connected before trying anything
		if (mSPPControlService.getState() != SPPConnectorService.STATE_CONNECTED) {
			return;
		}

		// Check that there's actually something to send
		if (byteArray.length > 0) {

			mSPPControlService.write(byteArray); // --->>> Send Bytes Here
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}

	/**
	 * Both overloads write the status TextView; this one resolves a string resource first.
	 */
	private final void setStatus(int resId) {
		statusConn.setText(getString(resId));
	}

	private final void setStatus(CharSequence subTitle) {
		statusConn.setText(subTitle);
	}

	private void setViewable(boolean viewable) {
	}

	/**
	 * Handles two results: the device picker, which leads to a connect or to pairing, and the
	 * enable-Bluetooth prompt, which starts the session onStart skipped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			// When BluetoothDeviceList returns with a device to connect
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// Choosing the device that is already connected does nothing; choosing another
				// address while connected goes on to connect to it.
				if (isConnected) {
					if (LastAddress.equals(address)) {
						break;
					}
				}

				LastAddress = address;
				// Get the BluetoothDevice object
				mDevice = mBluetoothAdapter.getRemoteDevice(address);
				setStatus(R.string.title_connecting);
				if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

					connectSPP(mDevice);
				} else {
					// createBond only starts pairing, and mReceiver calls connectSPP once
					// BOND_BONDED is broadcast; any exception here is ignored.
					try {
						createBond(mDevice);
					} catch (Exception e) {
					}
					// do nothing until bonded ( bond state listener connects )
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				// Bluetooth is now enabled, so set up a session and start the senders that
				// onStart skipped
				setupControl();
				if (mSendRGBThread != null)
					mSendRGBThread.cancel();
				mSendRGBThread = new SendRGBThread();
				mSendRGBThread.start();
				if (mSyncDataThread != null)
					mSyncDataThread.cancel();
				mSyncDataThread = new SyncDataThread();
				mSyncDataThread.start();

			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// If Bluetooth stays off, the activity closes.
				finish();
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Scan opens DeviceListActivity for a result, Settings opens the system Bluetooth settings and
	 * About shows the prebuilt dialog; other items return false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.set:
			Intent settingsIntent = new Intent(
					android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(settingsIntent);
			return true;
		case R.id.about:
			aboutAlert.show();
			return true;
		}
		// The item was not handled here
		return false;
	}

	/**
	 * Starts pairing through the hidden createBond method via reflection and returns its boolean
	 * result.
	 */
	protected boolean execPairing(BluetoothDevice dev, String pinCode)
			throws Exception {
		Method m = dev.getClass().getMethod("createBond");
		boolean result = (Boolean) m.invoke(dev);
		return result;
	}

	/**
	 * Stores the device address in the PREFS file under the key String.valueOf(mAppId), i.e. "1",
	 * then starts A2dpConnectorService with the same id as the extra "ID".
	 */
	private void connectA2dp(BluetoothDevice dev) {
		SharedPreferences settings = getSharedPreferences(PREFS,
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor prefEditor = settings.edit();
		String ws = String.valueOf(mAppId);
		prefEditor.putString(ws, dev.getAddress());
		prefEditor.commit();
		a2dp_service = new Intent(this, A2dpConnectorService.class);
		a2dp_service.putExtra("ID", mAppId);
		startService(a2dp_service);
	}

	/**
	 * Any exception from connect is swallowed; progress is reported only through mHandler state
	 * messages.
	 */
	private void connectSPP(BluetoothDevice device) {

		try {
			mSPPControlService.connect(device);
		} catch (Exception e) {
		}

	}

	/*
	 * Starts pairing with the device through the hidden createBond method.
	 */
	public boolean createBond(BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btDevice.getClass()
				.getMethod("createBond");
		// Unboxing throws if invoke returns null; the callers catch Exception.
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
	
	private void updateView(){
		// Rebuilds the id from the two bytes parseBytes stored with the top bit cleared: 0x08 and
		// 0x04 give 0x800 + 4 = 2052, which is 0x804, the LED_RHYTHM id in comTable.
		int commandId = ((this.commandBuffer[0]<< 8) & 0x0000ff00) + this.commandBuffer[1];
		switch(commandId){
			case 2052:
				setViewable(false);
				break;
			default:
				break;
				
		}
		// The buffer is dropped after each frame, so commandBuffer holds a frame only during this
		// call.
		this.ClearCommandBuffer();
	}

	/**
	 * Builds 0x55, 0xAA, parameter count, id bytes, parameters, checksum, where the checksum makes
	 * the bytes from the count onward sum to 0 mod 256. Example, volume 15: com_buf 04 03 0F,
	 * count 1, sum 1+4+3+15 = 23, checksum 256-23 = 233 (0xE9), frame 55 AA 01 04 03 0F E9.
	 */
	private void commandsendBytes(byte[] com_buf) {
		// com_buf holds two id bytes and then the parameters, so its length minus 2 is the
		// parameter count.
		byte len = (byte) ((com_buf.length - 2) & 255);
		byte[] byteArray = { HEAD, REQ, len };
		byte[] sum = new byte[1];
		byteArray = SPPUtils.appendToByteArray(byteArray, com_buf);
		for (int i = 2; i < byteArray.length; i++) {
			// Byte addition wraps, so the running sum stays mod 256.
			sum[0] += byteArray[i];
		}
		sum[0] = (byte) (256 - sum[0]);
		byteArray = SPPUtils.appendToByteArray(byteArray, sum);
		sendBytes(byteArray);
	}

	private void commandSend(byte[] buf) {
		// Stamping the time marks user activity; SyncDataThread only resends between 5 and 15 s
		// after this stamp.
		this.timeLastCom = System.currentTimeMillis();
		commandsendBytes(buf);
	}
	
	/**
	 * Used by SyncDataThread so its own resends don't count as user activity.
	 */
	private void commandSendwoTime(byte[] buf) {
		commandsendBytes(buf);
	}
	
	/**
	 * Acknowledgement frame: 0x55, 0xBB, command id byte and ack value, with no length or
	 * checksum.
	 */
	private void commandSendAck(byte com_id, byte ack) {
		byte[] byteArray = { HEAD, (byte) 0xBB, com_id, ack };
		sendBytes(byteArray);
	}
	
    /**
     * VOLUME_SET, VOLUME_GET and the LED names get paraTable and comparaTable entries; the
     * playback ids get only a comTable entry.
     */
    private void commandParaInit(){
    	this.comTable.put(Name.VOLUME_SET, 0x403);	
    	this.paraTable.put(Name.VOLUME_SET, 0x7f);
    	this.comparaTable.put(this.comTable.get(Name.VOLUME_SET), this.paraTable.get(Name.VOLUME_SET));
    	
    	this.comTable.put(Name.VOLUME_GET, 0x404);
    	this.paraTable.put(Name.VOLUME_GET, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.VOLUME_GET), this.paraTable.get(Name.VOLUME_GET));
    	
    	this.comTable.put(Name.MUSIC_PLAY, 0x301);
    	this.comTable.put(Name.MUSIC_PAUSE, 0x302);
    	this.comTable.put(Name.MUSIC_NEXT, 0x304);
        this.comTable.put(Name.MUSIC_PREV, 0x305);
        this.comTable.put(Name.MUSIC_BT, 0x306);
        this.comTable.put(Name.MUSIC_TF, 0x307);
        
        this.comTable.put(Name.LED_ILLUMIN, 0x801);   	
    	this.paraTable.put(Name.LED_ILLUMIN, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.LED_ILLUMIN), this.paraTable.get(Name.LED_ILLUMIN));
    	
        this.comTable.put(Name.LED_RGB, 0x802);   	
    	this.paraTable.put(Name.LED_RGB, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.LED_RGB), this.paraTable.get(Name.LED_RGB));
    	
        this.comTable.put(Name.LED_RANDOM, 0x803);   	
    	this.paraTable.put(Name.LED_RANDOM, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.LED_RANDOM), this.paraTable.get(Name.LED_RANDOM));
    	
        this.comTable.put(Name.LED_RHYTHM, 0x804);   	
    	this.paraTable.put(Name.LED_RHYTHM, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.LED_RHYTHM), this.paraTable.get(Name.LED_RHYTHM));
    	
        this.comTable.put(Name.LED_ONOFF, 0x805);   	
    	this.paraTable.put(Name.LED_ONOFF, 0x0);
    	this.comparaTable.put(this.comTable.get(Name.LED_ONOFF), this.paraTable.get(Name.LED_ONOFF));
    }
    
    /**
     * Hashtable.get returns null for an unknown name, so intValue then throws
     * NullPointerException.
     */
    private int commandGet(String str){
    	return this.comTable.get(str).intValue();
    }
    
    /**
     * Same lookup against paraTable, failing the same way on an unknown name.
     */
    private int paraGet(String str){
    	return this.paraTable.get(str).intValue();
    }
    
	/**
	 * Appends the parameters to the split id and records para[0] in paraTable before sending; time
	 * picks whether the send counts as user activity.
	 */
	private void commandSendMusicVolume(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.VOLUME_SET);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		// & 0xFF undoes sign extension, so the byte 0x80 is stored as 128 rather than -128.
		this.paraTable.put(Name.VOLUME_SET, para[0] & 0xFF);
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	/**
	 * para is accepted but not appended, so play goes out with a parameter count of 0.
	 */
	private void commandSendMusicPlay(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.MUSIC_PLAY);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	private void commandSendMusicPause(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.MUSIC_PAUSE);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}

    private void commandSendMusicNext(boolean time,  byte[] para){
    	int commandId = this.comTable.get(Name.MUSIC_NEXT);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if(time){
			commandSend(com1);
		}
		else{
			commandSendwoTime(com1);
		}
	}

    
	private void commandSendMusicPrev(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.MUSIC_PREV);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	/**
	 * Same shape as commandSendMusicVolume, for the brightness id 0x801.
	 */
	private void commandSendLEDIllumin(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.LED_ILLUMIN);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		this.paraTable.put(Name.LED_ILLUMIN, para[0] & 0xFF);
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	/**
	 * Needs three parameter bytes; paraTable stores them as 0xRRGGBB, e.g. FF 80 00 becomes
	 * 0xFF8000, which SyncDataThread splits back into bytes.
	 */
	private void commandSendLEDRGB(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.LED_RGB);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		this.paraTable.put(Name.LED_RGB, (para[0] & 0xFF) << 16 | (para[1] & 0xFF) << 8 | (para[2] & 0xFF));
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	private void commandSendLEDRandom(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.LED_RANDOM);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		this.paraTable.put(Name.LED_RANDOM, para[0] & 0xFF);
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	/**
	 * Sends the value without recording it in paraTable.
	 */
	private void commandSendLEDRhythm(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.LED_RHYTHM);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	/**
	 * Sends one byte, 1 for on or 0 for off, without recording it.
	 */
	private void commandSendLEDOnoff(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.LED_ONOFF);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		com1 = SPPUtils.appendToByteArray(com1, para);
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	private void commandSendBT(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.MUSIC_BT);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}
	
	private void commandSendTF(boolean time, byte[] para) {
		int commandId = this.comTable.get(Name.MUSIC_TF);
		byte[] com1 = {(byte) (commandId >> 8 & 0xFF), (byte) (commandId & 0xFF)};
		if (time) {
			commandSend(com1);
		} else {
			commandSendwoTime(com1);
		}
	}

	/**
	 * true sends the play id 0x301 and false the pause id 0x302; the one-byte array goes into
	 * neither frame.
	 */
	private void selectPlay(boolean bool) {
		byte[] byt = new byte[1];
		if (bool) {
			commandSendMusicPlay(true, byt);
		} else {
			commandSendMusicPause(true, byt);
		}
	}

	/**
	 * true sends id 0x306 and false 0x307; neither frame carries a parameter.
	 */
	private void selectBTTF(boolean bool) {
		byte[] byt = new byte[1];
		if (bool) {
			commandSendBT(true, byt);
		} else {
			commandSendTF(true, byt);
		}
	}

	/**
	 * Sends one queued colour every 200 ms at most, which throttles the flood of colour-picker
	 * events down to a few writes per second. Exceptions are swallowed so the loop keeps running
	 * until cancel.
	 */
	private class SendRGBThread extends Thread {
		/**
		 * Kept as a field but only meaningful within a single loop pass.
		 */
		Integer queuedColor = null;
		private volatile boolean running = true;

		public SendRGBThread() {
		}

		public void run() {

			// Each pass sends at most one colour, so under a steady stream of picker events about
			// five colour frames a second go out.
			while (running) {
				try {
					// poll returns null on an empty queue, so idle passes send nothing and just
					// sleep.
					queuedColor = LQ.poll();
					if (queuedColor != null) {
						
						int color = queuedColor;
						// Color.red, green and blue take bits 16-23, 8-15 and 0-7, the same layout
						// the picker and the watchers pack.
						int r=Color.red(color);
						  int g=Color.green(color);
						  int b=Color.blue(color);
						byte[] buf = { (byte) r,(byte) g,(byte) b };

						// A timed send, so colour changes reset the idle clock that SyncDataThread
						// reads.
						commandSendLEDRGB(true, buf);
					}
  
				} catch (Exception e) {

				}
				try {
					sleep(200);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * volatile makes the false visible to the loop, which ends after its current 200 ms sleep.
		 */
		public void cancel() {
			running = false;
		}
	}


	
	/**
	 * Bounded FIFO: add appends and then drops from the head until size is at most limit, so the
	 * oldest entries go first. Only add and poll are synchronized here; the other LinkedList
	 * methods are not.
	 */
	public class LimitedQueue<E> extends LinkedList<E> {

		private static final long serialVersionUID = 7793664938964635091L;
		private final int limit;

		public LimitedQueue(int limit) {
			this.limit = limit;
		}

		@Override
		public synchronized E poll() {
			return super.poll();
		}

		@Override
		public synchronized boolean add(E o) {
			super.add(o);
			// With limit 3 and queue [a, b, c], add(d) leaves [b, c, d].
			while (size() > limit) {
				super.remove();
			}
			// Returns true even when the new element pushed an older one out.
			return true;
		}
	}
	/**
	 * Time of the last timed command, written on the UI thread and by SendRGBThread and read by
	 * SyncDataThread; first set in onCreate.
	 */
	long timeLastCom;
	
	/**
	 * Resends volume, brightness, colour and random from paraTable, 500 ms apart, when the last
	 * timed command is between 5 and 15 s old, then sleeps 5 s. A slider released at t=0 is resent
	 * at the first check after 5 s, possibly once more before 15 s, and then not again until new
	 * activity.
	 */
	private class SyncDataThread extends Thread {
		long time = 0;
		private volatile boolean running = true;

		public SyncDataThread() {
		}

		public void run() {

			while (running) {
				
				time =  System.currentTimeMillis() - timeLastCom;
				
				if( (time > 5000) && ( time < 15000)) {
					int val1 = paraTable.get(Name.VOLUME_SET).intValue();
					byte[] para1 = { (byte) (val1 & 0xFF) };
					// Untimed send, so this resend does not move timeLastCom.
					commandSendMusicVolume(false, para1);			
					try {
						sleep(500);
					} catch (Exception e) {
					}				
					
					int val2 = paraTable.get(Name.LED_ILLUMIN).intValue();
					byte[] para2 = { (byte) (val2 & 0xFF) };
					commandSendLEDIllumin(false, para2);			
					try {
						sleep(500);
					} catch (Exception e) {
					}
					
					// LED_RGB stays 0 until a colour has been sent, so until then the resend
					// carries 00 00 00.
					int val3 = paraTable.get(Name.LED_RGB).intValue();
					byte[] para3 = { (byte) ((val3>> 16) & 0xFF), (byte) ((val3>> 8) & 0xFF), (byte) (val3 & 0xFF) };
					commandSendLEDRGB(false, para3);			
					try {
						sleep(500);
					} catch (Exception e) {
					}
					
					int val4 = paraTable.get(Name.LED_RANDOM).intValue();
					byte[] para4 = { (byte) (val4 & 0xFF) };
					commandSendLEDRandom(false, para4);			
					try {
						sleep(500);
					} catch (Exception e) {
					}
				}
					
				try {
					// 5 s between checks, plus 2 s of sleeps on passes that resend, so at most two
					// resend passes fit in the 10 s window: a first pass after 5 s, the next after
					// 12 s, the third after 19 s falls outside.
					sleep(5000);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Clears the volatile flag; the loop exits after its current sleep, which can last up to 5
		 * s.
		 */
		public void cancel() {
			running = false;
		}
	}

	/**
	 * String keys shared by comTable and paraTable; each value equals its constant's name.
	 */
	public class Name {
		public static final  String VOLUME_SET = "VOLUME_SET";
		public static final  String VOLUME_GET = "VOLUME_GET";
		
		public static final  String MUSIC_PLAY = "MUSIC_PLAY";
		public static final  String MUSIC_PAUSE ="MUSIC_PAUSE";
		public static final  String MUSIC_NEXT ="MUSIC_NEXT";
		public static final  String MUSIC_PREV ="MUSIC_PREV";
		public static final  String MUSIC_BT ="MUSIC_BT";
		public static final  String MUSIC_TF ="MUSIC_TF";
		
		public static final  String LED_ILLUMIN ="LED_ILLUMIN";
		public static final  String LED_RGB ="LED_RGB";
		public static final  String LED_RANDOM ="LED_RANDOM";
		public static final  String LED_RHYTHM ="LED_RHYTHM";
		public static final  String LED_ONOFF ="LED_ONOFF";
		
	}
	
    /**
     * Checks one frame at buffer[offset]: 0x55, 0xAA, length n, id high byte with the top bit set,
     * id low byte, n parameters, checksum. Example: 55 AA 00 88 04 74 has n = 0, sum 0+0x88+0x04 =
     * 140, 256-140 = 116 = 0x74, so it matches and commandBuffer becomes {0x08, 0x04}.
     */
    private void parseBytes(byte[] buffer, int offset, int count) {
    	// At least 6 bytes are needed even with no parameters, and byte 3 must have its top bit
    	// set.
    	if (count - offset >= 6 && buffer[offset] == HEAD
                && buffer[offset + 1] == REQ && ((buffer[offset + 3]&0x80) == 0x80) ) {
    		// Parameter length
    		int temp1;
    		int len = buffer[offset + 2] & 0xFF;
    		byte cmdFrame[] = new byte[len + 2];

    		// The id is kept with the top bit cleared, so 0x88 becomes 0x08.
    		byte cmdTemp[] = { (byte) (buffer[offset + 3]&0x7f), buffer[offset + 4] };
    		byte checkSum[] = new byte[1];
    		System.arraycopy(cmdTemp, 0, cmdFrame, 0, 2);
    		// A frame whose parameters are not all in this buffer is ignored, not kept for the
    		// next read.
    		if (count - offset - 6 >= len) {
    			for (temp1 = 0; temp1 < len + 3; temp1++) {
    				// Sums the length byte, both raw id bytes and the n parameters; after the loop
    				// temp1 is n+3, so the checksum is read at offset+n+5.
    				checkSum[0] += buffer[offset + 2 + temp1];
    			}

    			checkSum[0] = (byte) (256 - checkSum[0]);
    			// On a checksum mismatch the frame is dropped without any message.
    			if (checkSum[0] == buffer[offset + 2 + temp1]) {
    				System.arraycopy(buffer, offset + 5, cmdFrame, 2 , len);
    				this.commandBuffer = cmdFrame;
    				if (this.commandBuffer == null)
    					this.ClearCommandBuffer();
    				else
    				{
    					// updateView reads commandBuffer and clears it when done.
    					this.updateView();
    				}
    			}
    		}
    	}

    }
	private void ClearCommandBuffer() {
		this.commandBuffer = null;
	}

	private void updateModeView(int num){
	
	}
	
	  /**
	   * Scans every running service for A2dpConnectorService by class name and returns true on the
	   * first match.
	   */
	  private boolean isA2dpServiceRunning() {
	    	ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	         for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	             if (A2dpConnectorService.class.getName().equals(service.service.getClassName())) {
	                 return true;
	             }
	         }
	         return false;
	    }
	 /**
	  * Stops the service through the a2dp_service intent when it is found running; returns false
	  * either way.
	  */
	 private boolean stopA2dpService() {
	    	ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	         for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	             if (A2dpConnectorService.class.getName().equals(service.service.getClassName())) {
	                 stopService(a2dp_service);
	             }
	         }
	         return false;
	    }	
}
