package org.evrazo.signagecontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MainActivity extends Activity {
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * for boolean values
	 */
	public static final int MESSAGE_OK = 0x1;
	public static final int MESSAGE_ERROR = 0x2;
	public static final int MESSAGE_CANCEL = 0x3;
	public static final int MESSAGE_UPDATE_VISIBILITY = 0x4;
	public static final int MESSAGE_SHOW_TOAST_MESSAGE = 100;
	public static final int MESSAGE_KILL_PLAYER = 10001;
	public static final int MESSAGE_START_PLAYER = 10002;

	private ServerSocket mServerSocket = null;
	private Context mContext;
	private Helper mHelper;
	private View mOverlayView;
	
	private volatile boolean shouldContinue = true;
	
	private static volatile boolean isPinging = true;
	private static int countRestartPlayer = 0;

	private String currentMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mHelper = Helper.getInstance();
		mContext = this;
		mOverlayView = findViewById(R.id.overlay_view);

		// set version number
		String version = "1.0.44";
		AppUtils.showToast(mContext, "SignageController " + version);
		// Kill is always followed by a start 8 s later, so each launch of the controller restarts
		// the player.
		mMessageHandler.sendEmptyMessage(MESSAGE_KILL_PLAYER);
		/**
		 * Create Listening Socket using port no that was defined
		 */
		try {
			// Must run before the listener is built, because its constructor sets the timeout on
			// this socket.
			mServerSocket = new ServerSocket(DevConfig.PORT_NUMBER);
		} catch (IOException e) {
			AppUtils.showToast(mContext, getString(R.string.socket_creation_failed));
			return;
		}
		/**
		 * ConnectionWatchingListener thread is used to check the connection
		 * status between player and controller
		 */
		try {
			mConnectionThread = new ConnectionWatchingListener(DevConfig.PORT_NUMBER);
			mConnectionThread.start();
		} catch (IOException e) {
			AppUtils.showToast(mContext, getString(R.string.error_starting_server_thread));
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	protected void onDestroy() {
		// Drops pending kill, start and toast messages so none run after mContext is cleared
		// below.
		if (mMessageHandler != null) {
			mMessageHandler.removeMessages(MESSAGE_OK);
			mMessageHandler.removeMessages(MESSAGE_ERROR);
			mMessageHandler.removeMessages(MESSAGE_CANCEL);
			mMessageHandler.removeMessages(MESSAGE_UPDATE_VISIBILITY);
			mMessageHandler.removeMessages(MESSAGE_SHOW_TOAST_MESSAGE);
			mMessageHandler.removeMessages(MESSAGE_KILL_PLAYER);
			mMessageHandler.removeMessages(MESSAGE_START_PLAYER);
		}
		// Release variables
		if (mConnectionThread != null) {
			// Clearing both flags lets the watcher thread leave its ping loop and its outer loop.
			shouldContinue = false;
			isPinging = false;
		}
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		mOverlayView = null;
		mContext = null;

		super.onDestroy();
	}

	/**
	 * ConnectionWatchingListener is used to check the connection status between
	 * SignagePlayer and SignageController
	 * 
	 */
	private Thread mConnectionThread;

	public class ConnectionWatchingListener extends Thread {
		
		public ConnectionWatchingListener(int port) throws IOException {
			// accept() returns every 30 s with SocketTimeoutException, so the accept loop retries
			// instead of blocking forever.
			mServerSocket.setSoTimeout(30 * 1000);
		}

		private void showMessage(String message) {
			// Only one message slot: if several arrive within the 100 ms delay, only the last is
			// shown.
			currentMessage = message;
			mMessageHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_TOAST_MESSAGE, 100);			
		}
		
		@Override
		public void run() {
			Socket socket = null;
			DataInputStream dataInputStream = null;
			boolean loopAccept = true;
			int countWithoutResponse = 0;

			// Each pass accepts one player connection, watches its pings, then kills and restarts
			// the player.
			while (shouldContinue) {
				loopAccept = true;
				while (loopAccept && shouldContinue) {
					try {
						/**
						 * Accept socket connection
						 */
						socket = mServerSocket.accept();
						dataInputStream = null;
						/** once connection is accepted, stop the loop */
						loopAccept = false;
						showMessage("SignageController connected");
					} catch (SocketTimeoutException e) {
						showMessage("SocketTimeoutException");
					} catch (IOException e) {
						showMessage("IOException 1");
					} catch (Exception e) {
						showMessage("Exception 1");
					}
				}
				try {
					/** take connection's inputstream */
					dataInputStream = new DataInputStream(socket.getInputStream());
				} catch (IOException e) {
					showMessage("IOException 2");
					// Closes the socket and goes back to accepting without restarting the player.
					try {
						socket.close();
					} catch (IOException e2) {
					}
					continue;
				} catch (Exception e) {
					showMessage("Exception 2");
					continue;
				}
				countWithoutResponse = 0;
				/** init isPinging as true */
				isPinging = true;
				while (isPinging) {
					try {
						// available() does not block; any byte counts as a ping and its content is
						// ignored.
						int available = dataInputStream.available();
						if (available > 0) {
							/** we are getting ping response */
							countWithoutResponse = 0;
							/**--this lines are used to reset dataInputStream's buffer--*/
							byte[] dummy = new byte[available];
							// Draining the bytes means the next available() only counts new pings.
							dataInputStream.read(dummy, 0, available);
							/**-------*/
						} else {
							countWithoutResponse++;
						}
						/** check for ping data every 4 seconds */
						sleep(4 * 1000);
						/**
						 * no ping data in 30 checks (about 2 minutes):
						 * player app will be killed and restarted
						 */
						if (countWithoutResponse == 30) {
							isPinging = false;
						}
					} catch (IOException e) {
						showMessage("IOException 3");
						isPinging = false;
					} catch (Exception e) {
						showMessage("Exception 3");
						isPinging = false;
					}
				}
				/**
				 * Close the socket connection between player and controller
				 */
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {

					}
				}
				/**
				 * Try to kill and restart player app
				 */
				mMessageHandler.sendEmptyMessage(MESSAGE_KILL_PLAYER);
			}
		}
	}

	/**
	 * Message handler used to respond messages from ConnectionWatchingListener
	 */
	public Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_OK:
				break;
			case MESSAGE_ERROR:
				AppUtils.showToast(mContext, "MESSAGE_ERROR");
				break;
			case MESSAGE_CANCEL:
				break;
			case MESSAGE_UPDATE_VISIBILITY:
				break;
			case MESSAGE_SHOW_TOAST_MESSAGE:
				AppUtils.showToast(mContext, currentMessage);
				break;
			case MESSAGE_KILL_PLAYER:
				AppUtils.showToast(mContext, "Kill SignagePlayer");
				if (mHelper.isAppActive(mContext, DevConfig.PLAYER_APP_NAME)) {
					int pid = mHelper.getAppPid(mContext, DevConfig.PLAYER_APP_NAME);
					mHelper.killAppProcess(mContext, pid, DevConfig.PLAYER_APP_NAME);
				}
				// The start is scheduled even when the player was not running, so this also
				// launches a missing player.
				sendEmptyMessageDelayed(MESSAGE_START_PLAYER, 8000);
				break;
			case MESSAGE_START_PLAYER:
				// Static, so the count lasts across activity instances in the same process.
				countRestartPlayer++;
				AppUtils.showToast(mContext, "Start SignagePlayer");
				mHelper.launchApp(mContext, DevConfig.PLAYER_APP_NAME);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
