/*
 * Hosts a Cocos2d-x GL view and links its native game code (through the Natives calls) to Android
 * services: a USB HID connection to a mainboard, lock-pattern screens, dialogs, media and browser
 * launches, and the Wi-Fi level. Native callbacks arrive through the EventListener methods, and
 * many of them post a Message to handler so the work runs on the UI thread. The USB fields
 * (device, intf, endpoints, connection, packetSize) are shared by the broadcast receiver, the
 * device-setup methods, a polling timer task and the send methods. The permission request comes
 * from autoSelectHIDDevice or showListOfDevices, its broadcast makes setDevice open the endpoints,
 * and only then does the poller read packets and pass their first four bytes to Natives.sendParam.
 */
package kr.co.pelrelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class MC14 extends Cocos2dxActivity implements Natives.EventListener                     
{
	/**
	 * One action string serves both the PendingIntent given to requestPermission and the
	 * receiver's filter, so the permission result comes back to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.google.android.HID.action.USB_PERMISSION";	
	
	/**
	 * Runs the polling task scheduled by setupReceiver; onDestroy cancels it.
	 */
	private Timer myTimer = new Timer();	
	/**
	 * Bound to the looper of the thread that constructs the activity; the poller posts its packet
	 * handling here so Toasts and the viewer are updated off the timer thread.
	 */
	private final Handler uiHandler = new Handler();
	private UsbManager mUsbManager;
	private UsbDevice device;
	private UsbInterface intf;
	/**
	 * endPointRead, connection and packetSize are volatile because the timer thread reads them
	 * while setDevice assigns them from the receiver.
	 */
	private volatile UsbEndpoint endPointRead;
	private UsbEndpoint endPointWrite;
	private volatile UsbDeviceConnection connection;	
	private volatile int packetSize;	
	private char[] m_Pattern = null;   

	/**
	 * View type numbers reported by native code through setViewType; only VIEW_LOCK and
	 * VIEW_DASHBOARD are tested there.
	 */
	private final int VIEW_NONE = 0;
	private final int VIEW_DASHBOARD = 1;
	private final int VIEW_SPEED = 2;
	private final int VIEW_MODE = 3;
	private final int VIEW_CONTROL = 4;
	private final int VIEW_BRAKE = 5;
	private final int VIEW_LIGHT = 6;
	private final int VIEW_LOCK = 7;
	private final int VIEW_SETTING = 8;
	
	/**
	 * Static so the static loadingProgress can post to it; created in onCreate.
	 */
	static Cocos2dxHandler mHandler;    
    /**
     * Non-cancellable spinner built in onCreate and shown or dismissed by loadingProgress.
     */
    static ProgressDialog progressDialog = null;
	private static Cocos2dxGLSurfaceView mGLView = null;
	 private static Context context;
	 
    /**
     * Latest instance, used as the Context for Toasts and intents from inner classes and for
     * startWebBrowser.
     */
    private static Activity me = null;

	/**
	 * Debug level, clamped to 0..5 by showDebugInfo(int); 0 shows nothing, 1, 3, 4 and 5 show
	 * every packet, and 2 shows only packets whose second byte is 0x50..0x69.
	 */
	private static int showDebugInfo = 0;	
	/**
	 * setViewType keeps the previous and current view types here to detect entering and leaving
	 * the lock view.
	 */
	private static int m_nPrevViewType = 0;
	private static int m_nViewType = 0;	
	private static int m_nSendFailCnt = 0;
	/**
	 * Time in epoch milliseconds of the last packet the poller handled.
	 */
	private static long m_lReceiveTime = 0;
	/**
	 * Set only when a compare-pattern screen returns RESULT_OK; cleared on every activity result
	 * and on entering the lock view, and read when the lock view gives way to the dashboard.
	 */
	private static boolean bChangeLock = false;
	/**
	 * When false, the system back key goes to the default handling instead of the exit dialog; set
	 * by isBackButton.
	 */
	private static boolean bBackButton = true;

	static
	{
		// Loaded in the static initializer so the native library is in place before any method of
		// this class runs.
		System.loadLibrary("game");
	}
	
	/**
	 * Built in onCreate on the UI thread; it maps the MSG_ codes to UI actions.
	 */
	private Handler handler;
	private SharedPreferences sharedPreferences;
	private String receiveDataFormat, settingsDelimiter;
	private EditText log_txt;
	private Button btnSelectHIDDevice;
	private RadioButton radioButton;
	private EditText edtxtHidInput; 
	private Button btnSend;
	private Button btnClear;
	/**
	 * Written before each received hex byte; set by setDelimiter in onStart, and left unchanged
	 * when the preference matches none of the three known values.
	 */
	private String delimiter;
	/**
	 * Preference keys and values read in onStart and setDelimiter.
	 */
	private static final String DELIMITER = "delimiter";
	private static final String NEW_LINE = "\n";
	private static final String SPACE = " ";
	private static final String HEXADECIMAL = "hexadecimal";
	private static final String TEXT = "text";
	private static final String RECEIVE_DATA_FORMAT = "receiveDataFormat";
	private static final String DELIMITER_NONE = "none";  
	private static final String DELIMITER_NEW_LINE = "newLine";
	private static final String INTEGER = "integer";
	private static final String BINARY = "binary";
	private static final String DELIMITER_SPACE = "space";
	private static final String MESSAGE_CONNECT_YOUR_USB_HID_DEVICE = "Please connect your USB HID device";
	private static final String MESSAGE_SELECT_YOUR_USB_HID_DEVICE = "Please select your USB HID device";
	/**
	 * Request codes that onActivityResult uses to tell pattern creation from pattern comparison.
	 */
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * Cancelled in onDestroy together with myTimer.
	 */
	Timer timercb3sec = new Timer();
	Timer timercb1sec = new Timer();
	private TimerTask TimerCb3SecTask;
	private TimerTask TimerCb1SecTask;
	/**
	 * Vendor and product IDs that autoSelectHIDDevice matches against attached devices.
	 */
	private final int MC14_MAINBOARD_VID = 1155; 	   
	private final int MC14_MAINBOARD_PID = 22352; 

	/**
	 * Message codes handled by handler; each wrapper method near the end posts one of them.
	 */
	private final int MSG_SHOW_AUDIOPLAYER = 0;
	private final int MSG_SHOW_LISTOFDEVICES = 1;
	private final int MSG_SET_SETTINGPARAM = 2;
	private final int MSG_SET_SETTINGPARAMEX = 3;
	private final int MSG_SHOW_WEBBROWSER = 4;
	private final int MSG_SHOW_MESSAGE = 5;
	private final int MSG_EXIT_APP = 6;
	private final int MSG_CREATE_PASSWORD = 7;
	private final int MSG_SHOW_MESSAGEBOX = 8;
	private final int MSG_SHOW_VIDEOPLAYER = 9;
	private final int MSG_SEND_WIFILEVEL = 10;
	/**
	 * Set to true whenever a device is chosen, by the chooser or by autoSelectHIDDevice.
	 */
	private boolean bDeviceConnected = false;
	private boolean bDeviceConnecting = false;
	private boolean bDeviceConnectingFirst = true;
	private boolean bCheatDeviceDetach = false;
    /**
     * Broadcast PendingIntent carrying ACTION_USB_PERMISSION, passed to requestPermission so the
     * grant or denial reaches mUsbReceiver.
     */
    private PendingIntent mPermissionIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Static context and me are assigned first because the progress dialog, handler cases and
		// inner classes rely on them.
		super.onCreate(savedInstanceState); 
		context = getApplicationContext();    
		me = this;
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // progress 스타일 설정
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		setContentView(R.layout.activity_main);		

		// Created before loadingProgress can post a show request to it.
		mHandler = new Cocos2dxHandler(this);
		
		Cocos2dxHelper.init(this, this);
		mGLView = findViewById(R.id.game_gl_surfaceview);
		// The GLES 2 client version is set before the renderer is attached, as GLSurfaceView
		// requires.
		mGLView.setEGLContextClientVersion(2);
		mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
		
		// Registers this activity as the listener so native callbacks reach the EventListener
		// methods below.
		Natives.setListener(this);
		
		// Each case runs on the UI thread whatever thread posted the message, so dialogs, Toasts
		// and USB writes happen there.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case MSG_SHOW_AUDIOPLAYER:
						startMusicPlayer();
						break;
					case MSG_SHOW_LISTOFDEVICES:
							// msg.obj is the Boolean from callShowListOfDevices: true starts the
							// debug viewer and opens the device chooser, false stops the viewer.
							if((boolean)msg.obj == true )
							{
								MemoryStatusViewer.start(me);
								MemoryStatusViewer.setText("\n<Receive Log>\n");								
							    try {
									mLog("Initialized\n" + MESSAGE_SELECT_YOUR_USB_HID_DEVICE);
									// Rebuilds the permission intent and re-registers the
									// receiver; unregistering first keeps it from being registered
									// twice, and any exception is only logged.
									mPermissionIntent = PendingIntent.getBroadcast(me, 0, new Intent(ACTION_USB_PERMISSION), 0);
				
									IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
									filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
									filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
									unregisterReceiver(mUsbReceiver);
									registerReceiver(mUsbReceiver, filter);
									// Schedules another polling task on myTimer alongside the one
									// started in onCreate.
									setupReceiver();
									showListOfDevices();
								} catch (Exception e) {
									Log.e("Init", "Initialization error", e);
								}
							}
							else
							{
								MemoryStatusViewer.stop();
							}
						break;
					case MSG_SET_SETTINGPARAM:
						if(showDebugInfo > 0)
							MemoryStatusViewer.setText("case MSG_SET_SETTINGPARAMEX\n");
						sendSettingParam((String)msg.obj);
						break;
					case MSG_SET_SETTINGPARAMEX:
						if(showDebugInfo > 0)
							MemoryStatusViewer.setText("case MSG_SET_SETTINGPARAM\n");
						// msg.obj is the int[4] built by setSettingParamEx, unpacked in order.
						int [] receiveData = (int[])msg.obj;
						sendSettingParamEx(receiveData[0],receiveData[1],receiveData[2],receiveData[3]);
						break;
					case MSG_SHOW_WEBBROWSER:
						startWebBrowser();
						break;
					case MSG_SHOW_MESSAGE:
					    // msg.obj is an Integer code; only 1000 and 1001 show a Toast, and any
					    // other code does nothing.
					    int nMsgIndex = (Integer)msg.obj;
					    switch(nMsgIndex)
					    {
					    	case 1000:
										Toast toast = Toast.makeText(me, "USB CONNECT ERROR(1000)", Toast.LENGTH_LONG);
										toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150); // 위치지정
										toast.show();
										break;
					    	case 1001:
										Toast toastError1001 = Toast.makeText(me, "USB CONNECT ERROR(1001)", Toast.LENGTH_LONG);
										toastError1001.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150); // 위치지정
										toastError1001.show();
										break;
					    }
						break;
					case MSG_EXIT_APP:
						exitApp();
						break;
					case MSG_CREATE_PASSWORD:
						callCreatePasswordView();
						break;
					case MSG_SHOW_MESSAGEBOX:
							// msg.obj picks the English (true) or Korean (false) lock message; in
							// both dialogs the positive button sends 0xAA,3,1,4 and the negative
							// button only logs.
							if((boolean)msg.obj == true )
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(MC14.this);
								alertDialog.setPositiveButton(R.string.app_exit_button0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
								Log.i(getResources().getString(R.string.app_name), "OK" ); 
								// The null string argument is not used by setSettingParamEx; only
								// the four ints are sent.
								setSettingParamEx(null,0xAA,3,1,4);
								}});
								alertDialog.setNegativeButton(R.string.app_exit_button1, new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int which) { 
								Log.i(getResources().getString(R.string.app_name), "Cancel" );}});
								alertDialog.setTitle(R.string.app_name);
								alertDialog.setMessage(R.string.app_lock_english);
								alertDialog.show();
							}
							else
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(MC14.this);
								alertDialog.setPositiveButton(R.string.app_exit_button0, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { 
										Log.i( getResources().getString(R.string.app_name), "\u022e\ufffd\ufffd " ); 
										setSettingParamEx(null,0xAA,3,1,4);
										}});
								alertDialog.setNegativeButton(R.string.app_exit_button1, new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int which) { 
									Log.i( getResources().getString(R.string.app_name), "\ufffd\ufffd\ufffd " );}});
								alertDialog.setTitle(R.string.app_name);
								alertDialog.setMessage(R.string.app_lock_korean);
								alertDialog.show();
							}
						break;
					case MSG_SHOW_VIDEOPLAYER:
						startVideoPlayer((Boolean)msg.obj);
						break;
					case MSG_SEND_WIFILEVEL:
						// Passes the 0..4 level computed in getWifiLevel to native code.
						Natives.setWifiLevel((Integer)msg.obj);
						break;
				}
			}
		};
		// The permission intent and receiver are set up before autoSelectHIDDevice, which needs
		// the intent for requestPermission and the receiver to catch the answer.
		mPermissionIntent = PendingIntent.getBroadcast(me, 0, new Intent(ACTION_USB_PERMISSION), 0);
		
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		// Starts polling every 1 ms; each run does nothing until setDevice has given it a
		// connection and a read endpoint.
		setupReceiver();
		
		autoSelectHIDDevice();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, 
			Intent data) {			
		
		// Cleared on every result, so only a compare screen that returns RESULT_OK leaves it true.
		bChangeLock = false;
		switch (requestCode) {
			case REQ_CREATE_PATTERN: {
						if(resultCode == RESULT_OK)
						{
							char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
							// Each pattern char is narrowed to a byte, keeping its low 8 bits.
							byte[] bybuffer = new byte[pattern.length];
							
							for(int i = 0;i < pattern.length;i++)
                            {
								bybuffer[i] = (byte)pattern[i];
                            }
							// The stored password is cleared before the new one is saved, then
							// 0xAA,3,0,3 is sent to the device.
							Natives.clearPassword();
							Natives.savePassword(bybuffer);
							setSettingParamEx(null,0xAA,3,0,3);
						}
					break;
			}
			case REQ_ENTER_PATTERN: {
			       switch (resultCode) {
					case RESULT_OK:
					        // Read later by setViewType when the lock view gives way to the
					        // dashboard.
					        bChangeLock = true;
					        break;
				}
				data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
				break;
			}
		}
	}
	
	public void startMusicPlayer()
	{
		// Starts an implicit intent with the music player action.
		Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
        startActivity(intent);
	}

	/**
	 * Launches the gallery package's launch intent; on ActivityNotFoundException it shows an
	 * English (bLanguage true) or Korean message dialog, and any other exception is only logged.
	 */
	public void startVideoPlayer(boolean bLanguage)
	{
		try
		 {
		   String videoPlayer = "com.android.gallery3d";
		   Intent intent = getPackageManager().getLaunchIntentForPackage(videoPlayer);
		   me.startActivity(intent);
		    } catch (ActivityNotFoundException e) {
		     Log.e("startVideoPlayer", "NotFound", e);  
		     if(bLanguage)
		     {
			     	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		    		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) { 
		    		Log.i(getResources().getString(R.string.app_name), "OK" ); 
		    		}});
		    	
					 alertDialog.setTitle(R.string.app_name);
					 alertDialog.setMessage(R.string.app_video_english);
					 alertDialog.show();
		     }
		     else
		     {
			     AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				 alertDialog.setPositiveButton("\u022e\ufffd\ufffd", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) { 
					 Log.i(getResources().getString(R.string.app_name), "\u022e\ufffd\ufffd" ); 
					 }});
			
						 alertDialog.setTitle(R.string.app_name);
						 alertDialog.setMessage(R.string.app_video_korean);
						 alertDialog.show();
		     }
		   } catch (Exception e) {
		    Log.e("startVideoPlayer", "", e);    
		   }	    
	}
	
	public void startWebBrowser()
	{
		Uri uri = Uri.parse("http://google.com");
		  Intent it = new Intent(Intent.ACTION_VIEW,uri);
		  // Started through me, so nothing happens before onCreate has set it.
		  if(me != null)
			  me.startActivity(it);
	}
	
	public void endApp()
	{
		 // Only writes a log line.
		 Log.d("", "end app!!!!!!!");
	}
	
	/**
	 * Asks for confirmation; Yes moves the task to the back, finishes the activity and ends the
	 * process with System.exit(0), while No only logs.
	 */
	public void exitApp()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton(R.string.app_exit_button0, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) { Log.i( getResources().
		getString(R.string.app_name), "Yes" ); 
		moveTaskToBack(true);
		finish();
		System.exit(0);
		}});
		alertDialog.setNegativeButton(R.string.app_exit_button1, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) { 
		Log.i( getResources().getString(R.string.app_name), "No" );}});
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(R.string.app_exit);
		alertDialog.show();
	}
	
	private void setupReceiver() {		
		// A Timer runs its tasks on one thread, so each blocking read finishes before the next run
		// starts; the parsing is posted to uiHandler.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (connection != null) {
						if (endPointRead != null) {
						    // A fresh buffer per read lets the posted Runnable keep its bytes
						    // while the next read fills another one.
						    final byte[] buffer = new byte[packetSize];											    
							// Blocks up to 300 ms for one packet of the endpoint's maximum size;
							// the result is the byte count, or negative on failure or timeout.
							final int status = connection.bulkTransfer(endPointRead, buffer, packetSize, 300);							
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									 // Negative results forward nothing to native code.
									 if(status >= 0)
									 {
										 StringBuilder stringBuilder = new StringBuilder();
										 // nType 1: header 0x55 followed by 0x21 ~ 0x2F
									 	int nType = 0;
									 	// Type 1 packets have their debug Toast shown at top
									 	// centre.
									 	if(((buffer[0] == 0x55)) && ((buffer[1]>=0x21) && (buffer[1]<=0x2F)))
									 	{
									 		nType = 1;
									 	}
										 for(int i = 0;i < status;i++)
										 {
											 // Integer.toHexString sign-extends a byte, so 0x0A
											 // prints as "a" but (byte)0xAA prints as "ffffffaa".
											 stringBuilder.append(delimiter).append(Integer.toHexString(buffer[i]));
										 }										 
										 stringBuilder.append("\nreceived " + status +" bytes");
										 String strMsg = stringBuilder.toString();
										 if(showDebugInfo > 0)
										 {
											 switch(showDebugInfo)
											 {
											 	case 1:
											 	case 3:
											 	case 4:
											 	case 5:
													Toast toast = Toast.makeText(me, "ReceiveLog>>  "+strMsg, Toast.LENGTH_LONG);
													if(nType == 1)
													{
														toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150); // 위치지정
														toast.show();
													}
													else
													{
														toast.setGravity(Gravity.RIGHT|Gravity.TOP, 0, 150); // 위치지정
														MemoryStatusViewer.setText("received "+strMsg);
													}
													break;
											 	case 2:
													// buffer[1] is a signed byte, so only values
													// 0x50..0x69 pass this range test.
													if(buffer[1] >= 0x50 && buffer[1] <= 0x69)
													{
														Toast toast2 = Toast.makeText(me, "ReceiveLog>>  "+strMsg, Toast.LENGTH_LONG);
														if(nType == 1)
														{
															toast2.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150); // 위치지정
															toast2.show();
														}
														else
														{
															toast2.setGravity(Gravity.RIGHT|Gravity.TOP, 0, 150); // 위치지정
															MemoryStatusViewer.setText("received "+strMsg);
														}														
													}
													break;
													
											 }
										 }										 
										 // Masking turns signed bytes into 0..255, e.g. -86
										 // becomes 170 (0xAA); bytes past status remain zero from
										 // the new buffer, so a 2-byte packet sends 0 for data2
										 // and data3.
										 int data0 = (buffer[0] & 0xFF);
										 int data1 = (buffer[1] & 0xFF);
										 int data2 = (buffer[2] & 0xFF);
										 int data3 = (buffer[3] & 0xFF);
										 
										 Natives.sendParam(data0,data1,data2,data3);
										 
										 m_lReceiveTime = new Date().getTime();

										// If the USB state has been cleared meanwhile, a new scan
										// for the mainboard starts.
										if ((connection == null) || (intf == null))
										{
											System.out.println("USB CONNECT = NULL !!!!!");
												autoSelectHIDDevice();
										}
								 }
							} });
						}
					} 
				} catch (Exception e) {
					// Exceptions end only this run; the timer keeps polling.
					mLog("Exception: " + e.getLocalizedMessage());
					Log.w("setupReceiver", e);
				}						
			}
		}, 0, 1);
	}
	
	/**
	 * Sends the UTF-8 bytes of the string in one bulk transfer with a 250 ms timeout. Nothing is
	 * sent when no device, connection, write endpoint or permission is present, or when the string
	 * is empty.
	 */
	public void sendSettingParam(String strSettingParam)
	{
		if(showDebugInfo > 0)
			MemoryStatusViewer.setText("sendSettingParam00000\n");
		if (device != null && connection != null && endPointWrite != null && mUsbManager.hasPermission(device)) 
		{ 
			if (!strSettingParam.isEmpty()) 
			{
				 if(showDebugInfo > 0)
					 MemoryStatusViewer.setText("sendSettingParam11111\n");
				 // For example "AB" encodes to the two bytes 0x41 0x42.
				 byte[] out = strSettingParam.getBytes(Charset.forName("UTF-8"));
				 if(showDebugInfo > 0)
					 MemoryStatusViewer.setText("sendSettingParam22222\n");
				 // The returned byte count, negative on failure, is only logged.
				 int status = connection.bulkTransfer(endPointWrite, out, out.length, 250);
				mLog("sended " + status + " bytes");
				if(showDebugInfo > 0 && out.length >= 4)
				{
					// This debug Toast reads out[0]..out[3], so it is shown only for a string that
					// encodes to at least four bytes.
					Toast toast = Toast.makeText(me, "Send Param status>>  "+status+" >>  " + String.format("%02X ", out[0]) + " " + String.format("%02X ", out[1])+ " " + String.format("%02X ", out[2]) + " " + String.format("%02X ", out[3]), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.LEFT|Gravity.TOP, 0, 150); // 위치지정  
					toast.show();
				}
				if(showDebugInfo > 0)
					MemoryStatusViewer.setText("sendSettingParam33333\n");
				return;
			}
		}	
	}
	
	/**
	 * Writes the low 8 bits of each argument as one 4-byte bulk transfer, e.g. 0xAA,3,1,4 becomes
	 * AA 03 01 04 and 0x1AA becomes AA. It returns the transfer result, or 0 when the device,
	 * connection, write endpoint or permission is missing.
	 */
	public int sendSettingParamEx(int byParam0,int byParam1,int byParam2,int byParam3)
	{	
		if(showDebugInfo > 0)
			MemoryStatusViewer.setText("sendSettingParam00000\n");
		int status = 0;
		if (device != null && connection != null && endPointWrite != null && mUsbManager.hasPermission(device)) 
		{ 
				 if(showDebugInfo > 0)
					 MemoryStatusViewer.setText("sendSettingParam11111\n");
				 ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				 outStream.write(byParam0);
				 outStream.write(byParam1);
				 outStream.write(byParam2);
				 outStream.write(byParam3);
				 byte[] out = outStream.toByteArray();
						
				 if(showDebugInfo > 0)
					 MemoryStatusViewer.setText("sendSettingParam22222\n");
				 status = connection.bulkTransfer(endPointWrite, out, out.length, 250);
				 mLog("sendSettingParamEx sended " + status + " bytes");
				 if(showDebugInfo > 0)
				 {
					 // The debug Toast is skipped when the second byte is 0; level 2 also limits
					 // it to second bytes 0x50..0x69.
					 if(byParam1 != 0)
					 {
						 switch(showDebugInfo)
						 {
							case 1:
							case 3:
							case 4:
							case 5:
								
								Toast toast = Toast.makeText(me, "Send Param status>>  "+status+" >>  " + String.format("%02X ", out[0]) + " " + String.format("%02X ", out[1])+ " " + String.format("%02X ", out[2]) + " " + String.format("%02X ", out[3]), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.LEFT|Gravity.TOP, 0, 150); // 위치지정  
								toast.show();
							 	break;
							case 2:
								if((byParam1 >= 0x50) && (byParam1 <= 0x69))
								{
									Toast toast2 = Toast.makeText(me, "Send Param status>>  "+status+" >>  " + String.format("%02X ", out[0]) + " " + String.format("%02X ", out[1])+ " " + String.format("%02X ", out[2]) + " " + String.format("%02X ", out[3]), Toast.LENGTH_LONG);
									toast2.setGravity(Gravity.LEFT|Gravity.TOP, 0, 150); // 위치지정  
									toast2.show();
								}
								break;
						 }
					 }
				 }
				 if(showDebugInfo > 0)
					 MemoryStatusViewer.setText("sendSettingParam33333\n");
		}	
		return status;
	}
	/**
	 * Drops and closes the current connection, then lists every attached device in a dialog;
	 * picking one requests permission, and the granted broadcast makes setDevice open it.
	 */
	void showListOfDevices()
	{
		device = null;
		mUsbManager = null;
		intf = null;
		endPointRead = null;
		endPointWrite = null;
		
		if (connection != null) connection.close();
		connection = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);				
		if(mUsbManager.getDeviceList().size() == 0)
			builder.setTitle(MESSAGE_CONNECT_YOUR_USB_HID_DEVICE);
		else
			builder.setTitle(MESSAGE_SELECT_YOUR_USB_HID_DEVICE);		
		List<CharSequence> list = new LinkedList<CharSequence>();
		// The loop variable hides the field, so the field stays null until an item is chosen.
		for (UsbDevice device : mUsbManager.getDeviceList().values()) { 
			list.add("devID:" + device.getDeviceId() + " VID:" + Integer.toString(device.getVendorId()) + " PID:" + Integer.toString(device.getProductId()) + " " + device.getDeviceName());
		}
		CharSequence[] devicesName = new CharSequence[mUsbManager.getDeviceList().size()];
    	list.toArray(devicesName);
    	builder.setItems(devicesName, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {				
				// The chosen index is looked up again in a fresh values() array, so it matches the
				// listed item only while the device list is unchanged.
				device = (UsbDevice)mUsbManager.getDeviceList().values().toArray()[item];			
        		bDeviceConnected = true; 
		    	MemoryStatusViewer.setText("showListOfDevices>> device = ");
				mUsbManager.requestPermission(device, mPermissionIntent);
			}    	
    	});
    	builder.setCancelable(true);
		builder.show();
	}
	
	/**
	 * Scans attached devices for the mainboard VID 1155 / PID 22352 and requests permission for
	 * the first match. Like showListOfDevices, it closes and drops any current connection first.
	 */
	void autoSelectHIDDevice()
	{
		device = null;
		mUsbManager = null;
		intf = null;
		endPointRead = null;
		endPointWrite = null;
		
		if (connection != null) connection.close();
		connection = null;
		
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);				
		
    	if(mUsbManager.getDeviceList().size() > 0)
    	{
    		int i = 0;
    		for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) { 
				
    			if((usbDevice.getVendorId() == MC14_MAINBOARD_VID) && (usbDevice.getProductId() == MC14_MAINBOARD_PID))
    			{
    				   bDeviceConnected = true; 
				    	   // i counts the same iteration, so the fresh array at i is the matching
				    	   // usbDevice while the list is unchanged.
				    	   device = (UsbDevice)mUsbManager.getDeviceList().values().toArray()[i];
					    	MemoryStatusViewer.setText("showListOfDevices>> device = "+device);
					    	mLog("showListOfDevices>> device = "+device);
					       // The answer arrives later as an ACTION_USB_PERMISSION broadcast to
					       // mUsbReceiver.
					       mUsbManager.requestPermission(device, mPermissionIntent);
					    	bDeviceConnecting = false;
					    	
					    	return;
    			}
	    		i++;
	    	}
    	}
    	bDeviceConnecting = false;
	}
	
	/**
	 * Opens the given device without a permission check and claims interface 0, forcing the kernel
	 * driver off. Endpoint 1 becomes the write endpoint if it points OUT, and endpoint 0 the read
	 * endpoint with its packet size if it points IN.
	 */
	private void setDeviceEx(UsbDevice device) 
	 {
		 mLog("setDeviceEx device0 device");
		 mLog("setDeviceEx device1 device= ");
	     if (device != null) 
	     {
	        mLog("Selected device2 VID:" + Integer.toHexString(device.getVendorId())+" PID:" +
	        Integer.toHexString(device.getProductId()));
	        
	        connection = mUsbManager.openDevice(device);
	        // intf is assigned even when openDevice fails; the poller and senders still check
	        // connection before using it.
	        intf = device.getInterface(0);          
	        if (connection == null) {
	        	mLog("(unable to establish connection)\n");
	        }
	        else {
	        	connection.claimInterface(intf, true);
	        }
	        // Each endpoint lookup has its own try, so a missing endpoint 1 still lets endpoint 0
	        // be set up.
	        try {
	        	if (intf.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
	        		endPointWrite = intf.getEndpoint(1);
	        	}
	        }catch(Exception e){Log.e("endPointWrite", "Device have no endPointWrite", e);}

	        try {
	        	if (UsbConstants.USB_DIR_IN == intf.getEndpoint(0).getDirection()) {
	        		endPointRead = intf.getEndpoint(0);
	        		packetSize = endPointRead.getMaxPacketSize();
	        	}
	        }catch(Exception e){Log.e("endPointWrite", "Device have no endPointRead", e);}
	        mLog("setDeviceEx device3 endPointWrite= ");
	     } 
	    } 
	
	/**
	 * Takes the device from the broadcast and opens it only when EXTRA_PERMISSION_GRANTED is true;
	 * the device field is replaced even when permission was denied.
	 */
	private void setDevice(Intent intent) {
		mLog("setDevice device0 device");
		device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		mLog("setDevice device1 device= ");
	     // Attach broadcasts carry no grant flag, so the default false makes them skip opening
	     // here.
	     if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
	     {
	        mLog("Selected device2 VID:" + Integer.toHexString(device.getVendorId())+" PID:" +
	        Integer.toHexString(device.getProductId()));
	        
	        connection = mUsbManager.openDevice(device);
	        intf = device.getInterface(0);          
	        if (connection == null) {
	        	mLog("(unable to establish connection)\n");
	        }
	        else {
	        	connection.claimInterface(intf, true);
	        }
	        try {
	        	if (intf.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
	        		endPointWrite = intf.getEndpoint(1);
	        	}
	        }catch(Exception e){Log.e("endPointWrite", "Device have no endPointWrite", e);}

	        try {
	        	if (UsbConstants.USB_DIR_IN == intf.getEndpoint(0).getDirection()) {
	        		endPointRead = intf.getEndpoint(0);
	        		packetSize = endPointRead.getMaxPacketSize();
	        	}
	        }catch(Exception e){Log.e("endPointWrite", "Device have no endPointRead", e);}
	        mLog("setDevice device3 endPointWrite= ");
	     } 
	    } 
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();		
			mLog("mUsbReceiver onReceive "+action);
			System.out.println("mUsbReceiver onReceive "+action);
		    // Permission results open the device; attach events carry no permission flag, so
		    // they scan for the mainboard again and ask its permission.
		    if (ACTION_USB_PERMISSION.equals(action)) 
		    {         	
		       synchronized (this) 
		       {
		    	   setDevice(intent);
		       }
		    }
		    if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
		    {
		    	synchronized (this)  
		    	{
			    	setDevice(intent);
			    	// Resets all USB fields, closes any connection and asks permission for the
			    	// mainboard if it is attached.
			    	autoSelectHIDDevice();
		    	}
		    	// After autoSelectHIDDevice, device is non-null only if the mainboard was found.
		    	if (device == null) 
		    	{
		    	mLog("device connected");
		    	}
		    }
		    if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
		    {
		    	// Only the claimed interface is released; connection and endpoint fields keep
		    	// their values until the next autoSelectHIDDevice or showListOfDevices resets
		    	// them.
		    	if (device != null) 
		    	{
		    		device = null;
		    		if (connection != null)
		    			connection.releaseInterface(intf);	  
		    	}
		    	mLog("device disconnected");
		    }
		    
		}
	};
	
	@Override
	protected void onStart() {
	        super.onStart();
	        // Preferences are read again at each start, so changes take effect when the activity
	        // returns.
	        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	        receiveDataFormat = sharedPreferences.getString(RECEIVE_DATA_FORMAT, TEXT);
	        setDelimiter();
	}
	private void setDelimiter(){
            // Defaults to the newline delimiter when no preference is stored.
            settingsDelimiter = sharedPreferences.getString(DELIMITER, DELIMITER_NEW_LINE);
            if(settingsDelimiter.equals(DELIMITER_NONE))
                    delimiter = "";  else if(settingsDelimiter.equals(DELIMITER_NEW_LINE))
                    delimiter = NEW_LINE;  else if(settingsDelimiter.equals(DELIMITER_SPACE))
                    delimiter = SPACE;
	}
	
	private void mLog(String s)
	{
		// Writes to the on-screen viewer and to standard output.
		MemoryStatusViewer.setText(s);
		System.out.println(s);
	}

	private void mLogC(String s)
	{
		// Appends and moves the cursor to the end so the newest text stays in view.
		log_txt.append(s);
		log_txt.setSelection(log_txt.getText().length());
	}

	@Override
	public void getWifiLevel(int nResult)
	{
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		int state = wifi.getWifiState();

		int wifiLevel = 0;
		if(state == WifiManager.WIFI_STATE_ENABLED)
		{
			List<ScanResult>scanResultList = wifi.getScanResults();

			for(ScanResult result:scanResultList)
			{
				if(result.BSSID.equals(wifi.getConnectionInfo().getBSSID()))
				{
					// calculateSignalLevel maps the RSSI into 5 buckets, 0..4, so the percentage is
					// that bucket over the top one. For example, a bucket of 3 gives 75 and level 3.
					int level = wifi.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
					int percentage = (100*level)/4;
					// A bucket of 0 gives 0 percent, matches no branch and leaves wifiLevel at 0.
					if(percentage >= 100 )
					{
						wifiLevel = 4;
					}else if(percentage >= 75 )
					{
						wifiLevel = 3;
					}else if(percentage >= 50 )
					{
						wifiLevel = 2;
					}else if(percentage >= 25 )
					{
						wifiLevel = 1;
					}
				}
			}
		}

		System.out.println("wifi signal state:"+wifiLevel);

		// Posted so native code receives the level on the UI thread.
		Message msg = new Message();
		msg.what = MSG_SEND_WIFILEVEL;
		msg.obj = wifiLevel;
		handler.sendMessage(msg);
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKeyEvent = false;
		// The flags must equal one of the two values exactly, so a back event with any other flag
		// mix goes to the default handling; the action is not tested, so down and up events of one
		// press both reach exitApp.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& ((event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM) || (event.getFlags() == (KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY)))
				&& bBackButton) {
			exitApp();
			dispatchKeyEvent = true;
        } else {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        }

        return dispatchKeyEvent;
    }

	@Override
    protected void onResume() {
            super.onResume();
    }
    
    protected void onPause() {
            super.onPause();
    }

    @Override
    protected void onDestroy() {
            // The receiver is unregistered and every timer cancelled before the activity is
            // destroyed, which stops the polling.
            unregisterReceiver(mUsbReceiver);
            myTimer.cancel();
            timercb3sec.cancel();
            timercb1sec.cancel();
            super.onDestroy();
    }
	
	public void showDebugInfo(int nFlag) {
		System.out.println("MC14 showDebugInfo start flag " + nFlag);
		// Out-of-range values are clamped, e.g. 7 becomes 5 and -2 becomes 0.
		showDebugInfo = nFlag;
		if(showDebugInfo < 0) showDebugInfo = 0;
		if(showDebugInfo > 5) showDebugInfo = 5;

		System.out.println("MC14 showDebugInfo end");
	}
	
	public void callCreatePasswordView() {
    	// The result returns to onActivityResult under REQ_CREATE_PATTERN.
    	Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
		startActivityForResult(intent, REQ_CREATE_PATTERN);
    }
	
	//Natives.EventListener
	public void setViewType(int nViewType) {
    	System.out.println("MC14 setViewType start nViewType " + nViewType);

		m_nPrevViewType = m_nViewType;
		m_nViewType = nViewType;
		if(m_nPrevViewType == VIEW_LOCK && m_nViewType == VIEW_DASHBOARD) {
			if(bChangeLock)
				setSettingParamEx(null, 0xAA,3,0,3);
		} else if(m_nPrevViewType != VIEW_LOCK && m_nViewType == VIEW_LOCK) {

			// Filled by the native side; 256 bytes is the buffer it receives.
			byte[] bytesPassword = new byte[256];

			bChangeLock = false;

			int nStatus = Natives.checkPassword(bytesPassword);
			switch (nStatus)
			{
				case -1:
					callCreatePasswordView();
					break;

				case 0:
				case 1:
					Natives.getPassword(bytesPassword);

					String pwStr = new String(bytesPassword);
					// new String uses the platform charset; stripping every non-alphanumeric char
					// also drops the trailing zero bytes, so "1234" followed by zeros gives length
					// 4.
					pwStr = pwStr.replaceAll("[^a-zA-Z0-9]", "");
					byte[] byteArrayPassword = pwStr.getBytes();

					char[] byPattern = new char[byteArrayPassword.length];
					for(int i = 0;i < byteArrayPassword.length;i++)
					{
						byPattern[i] = (char)bytesPassword[i];
					}

					Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
					intent.putExtra(LockPatternActivity.EXTRA_PATTERN, byPattern);

					startActivityForResult(intent, REQ_ENTER_PATTERN);
					break;
				default:
					break;
			}
		}
	}

	public void callShowListOfDevices(boolean bFlag) {
		// Each of these wrappers posts its argument to handler so the action runs on the UI
		// thread; for the audio, password, browser and exit messages the handler ignores msg.obj.
		Message msg = new Message();
		msg.what = MSG_SHOW_LISTOFDEVICES;
		msg.obj = bFlag;
		handler.sendMessage(msg);
	}
	
	public void callShowMessageBox(boolean bFlag) {
		Message msg = new Message();
		msg.what = MSG_SHOW_MESSAGEBOX;
		msg.obj = bFlag;
		handler.sendMessage(msg);
	}

	public void showVideoPlayer(boolean bLanguage) {
        Message msg = new Message();
        msg.what = MSG_SHOW_VIDEOPLAYER;
        msg.obj = bLanguage;
		handler.sendMessage(msg);
	}
	
	public void showAudioPlayer(boolean bFlag) {
        Message msg = new Message();
        msg.what = MSG_SHOW_AUDIOPLAYER;
        msg.obj = bFlag;
		handler.sendMessage(msg);		
	}
	
	public void createPassword(boolean bFlag) {
		Message msg = new Message();
		msg.what = MSG_CREATE_PASSWORD;
		msg.obj = bFlag;
		handler.sendMessage(msg);		
	}
	
	public void showWebBrowser(boolean bFlag) {
        Message msg = new Message();
        msg.what = MSG_SHOW_WEBBROWSER;
        msg.obj = bFlag;
		handler.sendMessage(msg);
	}
	
	public void exitApp(boolean bFlag) {
        Message msg = new Message();
        msg.what = MSG_EXIT_APP;
        msg.obj = bFlag;
		handler.sendMessage(msg);
	}
	
	public void setSettingParam(String strSettingParam) {
        Message msg = new Message();
        msg.what = MSG_SET_SETTINGPARAM;
        msg.obj = strSettingParam;
		handler.sendMessage(msg);
	}
	public static int convert(int value) {
    // Reads the decimal digits as hexadecimal, e.g. 25 becomes 0x25 = 37 and -10 becomes -16;
    // decimal digits are all valid hex, so it does not throw.
    return Integer.valueOf(String.valueOf(value), 16); 
	}
	@Override
	public void setSettingParamEx(String strSettingParam,int byParam0,int byParam1,int byParam2,int byParam3) {
		Log.e("Hanbit", "setSettingParamEx!!");
        Message msg = new Message();
        msg.what = MSG_SET_SETTINGPARAMEX;
        int sData[] = new int[4];
        sData[0] = byParam0;
        sData[1] = byParam1;
        sData[2] = byParam2;
        sData[3] = byParam3;
        msg.obj = sData;
		handler.sendMessage(msg);		
		Log.e("Hanbit", "setSettingParamEx END!!");
	}

	public static void loadingProgress(String str) {
		boolean bFlag = false;

		// Only "true" or "TRUE" count as true, so "True" dismisses the dialog; the single |
		// evaluates both tests.
		if(str.contentEquals("true")|str.contentEquals("TRUE"))
			bFlag = true;
			
		if(bFlag) {
			if(progressDialog != null) {
		        // The show request is posted to mHandler, which shows the dialog on the thread
		        // that handler belongs to.
		        Thread t = new Thread(new Runnable() {
		            public void run() {		            	
		                mHandler.post(new Runnable() {
		                        public void run() {		                        	
		                        	progressDialog.show();
		                        }
		                });                                
		            }
		        });
		        t.start();	    		        
		    } 
		} else {
			progressDialog.dismiss();
		}
	}

	public static void isBackButton(String str) {
		// Parsed the same way as loadingProgress: only "true" or "TRUE" enable the exit dialog on
		// back.
		bBackButton = str.contentEquals("true") | str.contentEquals("TRUE");
	}

}
