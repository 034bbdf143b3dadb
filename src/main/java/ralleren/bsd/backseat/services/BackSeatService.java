package ralleren.bsd.backseat.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.ReceiverManager;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BackSeatService extends Service {
	Messenger serviceMessenger; // This is the service Messenger

	List<CallbackResponseListener> callbackResponseListenersList = new CopyOnWriteArrayList<CallbackResponseListener>(); // List of CallbackResponseListener
	private int serverPort; // Port that server is running on.
	private DatagramSocket socket; // UDP socket
	private boolean isNetworkReachable;

	private Thread msgReceiverThread; // This thread will carry the job of reading UDP messages
	private Thread msgSenderThread; // This thread will carry the job of sending UDP messages

	public static Boolean serviceRunning = false; // This is for checking if the service is running
	private WifiManager wifiManager;
	static Context mContext;

	protected final static Map<Long, DatagramPacket> msg_list = new ConcurrentHashMap<Long, DatagramPacket>(); // Queue of messages to be sent to server
	private boolean isConnected = false; // Check if server is connected Or not
	private TimerTask checkDIMStatusTimerTask;
	private Timer checkDIMStatusScheduler = new Timer();

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
			restartServiceIntent.setPackage(getPackageName());
			PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
			super.onTaskRemoved(rootIntent);
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:onTaskRemoved] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			mContext = getApplicationContext();
			serverPort = 4442;
			serviceMessenger = new Messenger(new MessageHandler());
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:onCreate] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
	}

	/**
	 * This method will open the BackSeat socket on port 4442 (UDP)
	 * and start the receiver and sender threads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceRunning = true;
		if(wifiManager == null) {
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					this.setName("onServiceStart");
					if (connectToServer()) {
						isConnected = true;
						if (msgReceiverThread == null) {
							msgReceiverThread = new Thread(null, receiver_Runnable, "msg_reciver_thread");
						}
						if (msgSenderThread == null) {
							msgSenderThread = new Thread(null, sender_Runnable, "msg_sender_thread");
						}

						if (!msgReceiverThread.isAlive()) {
							msgReceiverThread.start();
						}

						if (!msgSenderThread.isAlive()) {
							msgSenderThread.start();
						}

						// Now find and connect to the existing WiFi network.
						if (!AppSharedPreferences.getWifiName(mContext).isEmpty()) {
							findFrontSeatWifiAndConnect();
						}
					} else {
						isConnected = false;
					}
				} catch (Exception e) {
					String error = "[Exception in BackSeatService:onStartCommand] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
					Log.d("Backseat", error);
				}
			}
		}.start();
		return START_STICKY;
	}

	private BroadcastReceiver wifiFinderReceiver = null;

	private void findFrontSeatWifiAndConnect() {

		try {
			if (wifiManager == null) {
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			}

			wifiManager.setWifiEnabled(true);
			wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
			wifiManager.startScan();

			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			if (wifiFinderReceiver == null) {
				wifiFinderReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {

						String networkSSID = "\"" + AppSharedPreferences.getWifiName(context) + "\"";
						String networkPass = "\"" + AppSharedPreferences.getWifiPassword(context) + "\"";
						String unquotedSSID = networkSSID.replace("\"", "");

						if (!unquotedSSID.isEmpty()) {
							if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

								if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

									if (StaticDeclarations.GLOBAL_CONTEXT != null) {
										((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).requestMultiplePermissionsAndContinue();
									} else {
										Log.d("Backseat", "BackSeatService please allow ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
									}
									return;
								}
								for (ScanResult result : wifiManager.getScanResults()) {
									String connected_wifi_ssid = wifiManager.getConnectionInfo().getSSID();
									if (result.SSID.equalsIgnoreCase(networkSSID.replace("\"", "")) && !connected_wifi_ssid.equalsIgnoreCase(networkSSID)) {
										WifiConfiguration conf = new WifiConfiguration();
										conf.SSID = networkSSID;
										conf.preSharedKey = networkPass;
										conf.status = WifiConfiguration.Status.ENABLED;
										conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
										conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

										wifiManager.setWifiEnabled(true);
										int id = wifiManager.addNetwork(conf);

										if (id == -1) {
											id = getExistingNetworkId(conf.SSID);
										}
										wifiManager.disconnect();
										wifiManager.enableNetwork(id, true);
										wifiManager.reconnect();
									}
								}
							} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
								try {
									NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
									NetworkInfo.DetailedState state = networkInfo.getDetailedState();
									String extraInfo = networkInfo.getExtraInfo();

									if (extraInfo.equalsIgnoreCase(networkSSID) && state.toString().equals("CONNECTED")) {
										if (StaticDeclarations.wifiLock == null || !StaticDeclarations.wifiLock.isHeld()) {
											StaticDeclarations.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, networkSSID);
											StaticDeclarations.wifiLock.acquire();
										}
									}
								} catch (Exception ex) {
									String error = "[Exception in BackSeatService:findFrontSeatWifiAndConnect:NETWORK_STATE_CHANGED_ACTION] \n[" + ex.getLocalizedMessage() + "]";
									StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
								}
							}
						}
					}
				};
			}
			ReceiverManager.init(this).registerReceiver(wifiFinderReceiver, filter);
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:findFrontSeatWifiAndConnect] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
		}
	}

	private int getExistingNetworkId(String SSID) {
		try {
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			if (configuredNetworks != null) {
				for (WifiConfiguration existingConfig : configuredNetworks) {
					if (existingConfig.SSID.equals(SSID)) {
						return existingConfig.networkId;
					}
				}
			}
		} catch (Exception ex) {
			String error = "[Exception in BackSeatService:getExistingNetworkId] \n[" + ex.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
		return -1;
	}

	/**
	 * This method will open the UDP socket; returns true on success, and false otherwise.
	 */
	public boolean connectToServer() {
		try {
			if (socket == null) {
				socket = new DatagramSocket(serverPort);
			}

			isNetworkReachable = true;
			return true;
		} catch (Exception ex) {
			String error = "[Exception in BackSeatService:connectToServer] \n[" + ex.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
		return false;
	}

	/**
	 * This method will return true if network is connected.
	 */
	public boolean isNetworkConnected() {
		try {
			if (StaticDeclarations.connectivityManager == null) {
				StaticDeclarations.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			if (StaticDeclarations.connectivityManager != null) {
				if (StaticDeclarations.connectivityManager.getActiveNetworkInfo() != null)
					if (StaticDeclarations.connectivityManager.getActiveNetworkInfo().isConnected()) {
						return true;
					}
			}
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:isNetworkConnected] \n[" + e.getLocalizedMessage() + "]";
			Log.d("Backseat", error);
		}
		return false;
	}

	/**
	 * This method will deliver the message to the server
	 * It will place the message in msg_list queue.
	 */
	public void sendMessageToFrontSeat(String messageToSend) {
		try {
			JSONObject jsonObject = new JSONObject(messageToSend);
			jsonObject.put("AckType", 0);
			jsonObject.put("MsgTag", jsonObject.getInt("MessageType") == 3009 ? Long.MIN_VALUE : System.nanoTime());
			jsonObject.put("vehicleNumber", AppSharedPreferences.getVehicleNo(mContext));

			String msg_str = jsonObject.toString() + '\u0004';
			byte[] msg_bytes = msg_str.getBytes();
			DatagramPacket msg = null;
			if (AppConstants.ITC_DIM_ADDRESS != null) {
				msg = new DatagramPacket(msg_bytes, msg_bytes.length, AppConstants.ITC_DIM_ADDRESS, serverPort);

				synchronized (msg_list) {
					msg_list.put(jsonObject.getLong("MsgTag"), msg);
					msg_list.notifyAll();
				}
				StaticFunctions.WriteinLogFile((messageToSend.contains("statusMsg")) ? "BannerStatus" : "PimToDim", "MessageToDIM: " + messageToSend + "\n");
			}
		} catch (Exception ex) {
			String error = "[Exception in BackSeatService:sendMessageToFrontSeat] \n[" + ex.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
	}

	/**
	 * This method will clear the msg_list queue.
	 */
	public void clearMsgQueues() {
		try {
			synchronized (msg_list) {
				msg_list.clear();
				msg_list.notifyAll();
			}
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:clearMsgQueues] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
	}

	private String packetRcvd;
	/**
	 * Runnable that will constantly read the messages from the server and send it for further processing.
	 * It will make decision based on the message type.
	 */
	private final Runnable receiver_Runnable = new Runnable() {
		@Override
		public void run() {
			Thread.currentThread().setName("Receiver_Backseat");
			while (!Thread.interrupted()) {
				try {
					byte[] buffer = new byte[2048];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					packet.setLength(2048);
					socket.receive(packet);

					Log.d("Bytes from DIM", new String(packet.getData()).substring(0, packet.getLength()));
					packetRcvd = MessageReader.getMessage(packet);
					if (packetRcvd != null) {
						JSONObject jsonObj = new JSONObject(packetRcvd);

						if (jsonObj.getInt("MessageType") == 100) {
							InetAddress[] ipAddresses = null;
							try {
								ipAddresses = InetAddress.getAllByName(jsonObj.getString("ipAddress"));
								if (ipAddresses.length > 0 && jsonObj.has("vehicleNumber") && jsonObj.getString("vehicleNumber").equalsIgnoreCase(AppSharedPreferences.getVehicleNo(mContext))) {
									AppConstants.ITC_DIM_ADDRESS = ipAddresses[0];
									StaticDeclarations.IS_DIM_APP_RUNNING = true;
									if (checkDIMStatusTimerTask != null) {
										checkDIMStatusTimerTask.cancel();
										checkDIMStatusScheduler.purge();
									}
									// Without a new IP message within 25 seconds the DIM is treated as gone
									checkDIMStatusTimerTask = new TimerTask() {
										@Override
										public void run() {
											StaticDeclarations.IS_DIM_APP_RUNNING = false;
											if (wifiManager == null) {
												wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											}
											wifiManager.setWifiEnabled(false);
										}
									};
									checkDIMStatusScheduler.schedule(checkDIMStatusTimerTask, 25000);
									AppSharedPreferences.setServerAddress(mContext, AppConstants.ITC_DIM_ADDRESS);
									if (jsonObj.has("DIM_IMEI")) {
										StaticDeclarations.DIM_IMEI = jsonObj.getString("DIM_IMEI");
										AppSharedPreferences.setDeviceID(mContext, StaticDeclarations.DIM_IMEI);
									}
									if (jsonObj.has("currentLatitude")) {
										try {// add the current location coming from DIM
											if (StaticDeclarations.GLOBAL_CONTEXT != null) {
												((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLatitude = jsonObj.getDouble("currentLatitude");
												((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLongitude = jsonObj.getDouble("currentLongitude");
												((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentAddress = jsonObj.getString("deviceLocation");
												((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLocation.setLatitude(((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLatitude);
												((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLocation.setLongitude(((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).currentLongitude);
											}
										} catch (Exception e) {
											String error = "[Exception in BackSeatService:receiver_Runnable:IP_TO_BACKSEAT:currentLatitude] \n[" + e.getLocalizedMessage() + "]";
											StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
										}
									}
									if (jsonObj.has("driverID")) {
										StaticDeclarations.DRIVER_ID = jsonObj.getString("driverID");
										AppSharedPreferences.setDriverID(mContext, StaticDeclarations.DRIVER_ID);
									}
									if (jsonObj.has("isDriverLogin")) {
										StaticDeclarations.IS_DRIVER_LOGIN = jsonObj.getBoolean("isDriverLogin");
									}
									if (jsonObj.has("currencySymbol")) {
										StaticDeclarations.CURRENCY_SYMBOL = jsonObj.getString("currencySymbol");
									}
									if (jsonObj.has("dimLanguage")) {
										StaticDeclarations.dimLanguage = jsonObj.getString("dimLanguage");
									}
									if (jsonObj.has("vehicleAffiliate") && !jsonObj.getString("vehicleAffiliate").equals("0")) {
										StaticDeclarations.vehicleAffiliate = jsonObj.getString("vehicleAffiliate");
										AppSharedPreferences.setAffiliateID(mContext, StaticDeclarations.vehicleAffiliate);
									}
									if (AppConstants.ITC_DIM_ADDRESS != null) {
										JSONObject reply = new JSONObject();
										reply.put("MessageType", 100);
										reply.put("ipAddress", StaticFunctions.getWifiApIpAddress());
										reply.put("vehicleNumber", AppSharedPreferences.getVehicleNo(mContext));
										String msg_str = reply.toString() + '\u0004';
										byte[] msg_bytes = msg_str.getBytes();
										DatagramPacket ackMsg = new DatagramPacket(msg_bytes, msg_bytes.length, AppConstants.ITC_DIM_ADDRESS, serverPort);
										synchronized (msg_list) {
											msg_list.put(Long.MIN_VALUE + 1, ackMsg); // Long.MIN_VALUE is the quit message's
											msg_list.notifyAll();
										}
									}
								}
							} catch (Exception ex) {
								String error = "[Exception in BackSeatService:receiver_Runnable:IP_TO_BACKSEAT] \n[" + ex.getLocalizedMessage() + "]";
								StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
								Log.d("Backseat", error);
							}
						} else if (jsonObj.getInt("AckType") == 0) {
							try {
								if (AppConstants.ITC_DIM_ADDRESS != null) {
									jsonObj.put("AckType", 2);
									String msg_str = jsonObj.toString() + '\u0004';
									byte[] msg_bytes = msg_str.getBytes();
									DatagramPacket ackMsg = new DatagramPacket(msg_bytes, msg_bytes.length, AppConstants.ITC_DIM_ADDRESS, serverPort);
									synchronized (msg_list) {
										msg_list.put((System.nanoTime() - 9000000000L), ackMsg);
										msg_list.notifyAll();
									}
								}

								if (callbackResponseListenersList.size() > 0) {
									for (CallbackResponseListener listener : callbackResponseListenersList) {
										listener.callbackResponseReceived(jsonObj.getInt("MessageType"), jsonObj, 1);
									}
								} else if (StaticDeclarations.GLOBAL_CONTEXT != null) {
									((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).callbackResponseReceived(jsonObj.getInt("MessageType"), jsonObj, 1);
								}
							} catch (Exception ex) {
								String error = "[Exception in BackSeatService:receiver_Runnable:NEW] \n[" + ex.getLocalizedMessage() + "]";
								StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
								Log.d("Backseat", error);
							}
						} else if (jsonObj.getInt("AckType") == 2) {
							try {
								synchronized (msg_list) {
									for (Map.Entry<Long, DatagramPacket> entry : msg_list.entrySet()) {
										if (jsonObj.getLong("MsgTag") == entry.getKey()) {
											msg_list.remove(entry.getKey());
										}
									}
									msg_list.notifyAll();
								}
							} catch (Exception ex) {
								String error = "[Exception in BackSeatService:receiver_Runnable:DACK] \n[" + ex.getLocalizedMessage() + "]";
								StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
								Log.d("Backseat", error);
							}
						}
					}
				} catch (Exception e) {

					String error = "[Exception in BackSeatService:receiver_Runnable] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
					Log.d("Backseat", error);
				}
			}
		}
	};

	private boolean network_exception = false;

	/**
	 * Runnable that will constantly deliver the messages to server from msg_list queue
	 */
	private final Runnable sender_Runnable = new Runnable() {
		@Override
		public void run() {
			long prev_key_sent = 0L;
			long tx_time = 0L;
			while (!Thread.interrupted()) {
				try {
					if (isNetworkConnected()) {
						synchronized (msg_list) {
							if (!msg_list.isEmpty()) {
								Long key = Collections.min(msg_list.keySet());
								// Resend the same message only after 2 seconds
								if (key != prev_key_sent || ((System.currentTimeMillis() - tx_time) > 2000)) {
									DatagramPacket msg = msg_list.get(key);

									socket.send(msg);
									prev_key_sent = key;
									tx_time = System.currentTimeMillis();

									if (network_exception || !isNetworkReachable) {
										network_exception = false;
										isNetworkReachable = true;
									}

									JSONObject jsonObject = new JSONObject(new String(msg.getData()));
									Log.d("Bytes to DIM", jsonObject.toString());

									if (jsonObject.has("AckType") && jsonObject.getInt("AckType") == 2 || jsonObject.getInt("MessageType") == 100 || jsonObject.getInt("MessageType") == 3016)
										msg_list.remove(key);
								}
								msg_list.notifyAll();
								msg_list.wait(300);
							}
						}
					} else {
						if (isNetworkReachable) {
							AppConstants.ITC_DIM_ADDRESS = null;
							isNetworkReachable = false;
						}
					}
				} catch (Exception e) {
					String error = "[Exception in BackSeatService:sender_Runnable] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
					Log.d("Backseat", error);
				}
			}
		}
	};

	/**
	 * Reads the message text from an incoming UDP packet
	 */
	public static class MessageReader {

		static int bytesRead;
		static String rcvdString;
		protected static Map<String, String> msg_tag = new HashMap<String, String>();
		static String[] msgArray;
		static String messageReceived;
		int messageId;

		public static String getMessage(DatagramPacket packet) {
			try {
				bytesRead = packet.getLength();
				byte[] readBytes = new byte[bytesRead];
				System.arraycopy(packet.getData(), 0, readBytes, 0, bytesRead);

				messageReceived = "";
				rcvdString = new String(readBytes);
				msgArray = rcvdString.split(Character.toString('\u0004'));
				messageReceived = msgArray[0];
				rcvdString = null;
			} catch (Exception e) {
				String error = "[Exception in BackSeatService:MessageReader:getMessage] \n[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
				Log.d("Backseat", error);
			}
			return messageReceived;
		}
	}

	/**
	 * This class will handle Messages from various activities.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			try {
				switch (message.what) {
					case 3000:
					case 3001:
					case 3002:
					case 3003:
					case 3004:
					case 3005:
					case 3006:
					case 3007:
					case 3008:
						sendMessageToFrontSeat((String) message.obj);
						break;
					case 3009:
						sendMessageToFrontSeat((String) message.obj);
						((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).quitAppTimerCall(700);
						break;
					case 2009:
					case 3011:
					case 3012:
					case 3013:
					case 3015:
					case 3016:
					case 3017:
					case 3018:
						sendMessageToFrontSeat((String) message.obj);
						break;
					case 200002:
						if (callbackResponseListenersList.contains(message.obj)) {
							callbackResponseListenersList.remove(message.obj);
						}
						callbackResponseListenersList.add((CallbackResponseListener) message.obj);
						break;
					case 200003:
						if (callbackResponseListenersList.contains(message.obj)) {
							callbackResponseListenersList.remove(message.obj);
						}
						break;

					case 200004:
						findFrontSeatWifiAndConnect();
						break;
				}
			} catch (Exception e) {
				String error = "[Exception in BackSeatService:MessageHandler:handleMessage] \n[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
				Log.d("Backseat", error);
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			serviceRunning = false;
			clearMsgQueues();
			if (msgReceiverThread != null)
				msgReceiverThread.interrupt();
			if (msgSenderThread != null)
				msgSenderThread.interrupt();
			if (socket != null)
				socket.close(); // ends socket.receive, which an interrupt does not, and frees port 4442
			checkDIMStatusScheduler.cancel();
			ReceiverManager.init(this).unregisterReceiver(wifiFinderReceiver);
			super.onDestroy();
		} catch (Exception e) {
			String error = "[Exception in BackSeatService:onDestroy] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("BackSeatService", error + "\n");
			Log.d("Backseat", error);
		}
	}
}
