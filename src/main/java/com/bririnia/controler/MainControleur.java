/*
 * Runs the main map screen. It draws friends' positions as markers, keeps the user's visibility
 * state in sync with a server over a socket, and shows friends, pending invitations or user search
 * results in one shared list view. onCreate reads the user id, server address, port and imei from
 * DataBase and then starts three timers. Positions are fetched every minute, invitations every ten
 * seconds, and the connection, update and info messages are checked every second; each timer posts
 * to the UI thread and starts AsyncTasks that read JSON with readUrl and parse it with Gson.
 * Background tasks write friendList and listInvitation, and the click handlers read them. Row
 * buttons carry their adapter position as the view id, and the timers are cancelled in onDestroy.
 */
package com.bririnia.controler;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bririnia.R;
import com.bririnia.adaptater.InformationAdapter;
import com.bririnia.adaptater.InvitationInformationAdapter;
import com.bririnia.adaptater.userSearcheAdapter;
import com.bririnia.model.InvitationDTO;
import com.bririnia.model.PositionDTO;
import com.bririnia.model.UserInfoDTO;
import com.bririnia.util.Config;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MainControleur extends FragmentActivity {

	/**
	 * Text shown both in the network error dialog and in txtInfo whenever no active network is
	 * found.
	 */
	private static final CharSequence MSG_CNNEXION_PB = "problème de connexion";
	/**
	 * Reference to this activity, used as the Context inside anonymous listeners and AsyncTasks.
	 */
	private MainControleur mainThis;
	/**
	 * Host for both sockets, the visibility one in sendState and the position one in sendLocation;
	 * loaded from the database in onCreate.
	 */
	private String SERVER_IP;
	/**
	 * Last state string read from the database by checkState; only "A" and "NA" change the switch.
	 */
	private String visible;
	/**
	 * Written on a background thread by each invitation poll and null until the first poll
	 * finishes; showInvitation does nothing while it is null.
	 */
	public List<InvitationDTO> listInvitation;
	/**
	 * Device identifier read from the database, put into every request URL and every socket
	 * message.
	 */
	private String imei;
	/**
	 * Search text saved by search() and read later by FetchUsers on its background thread.
	 */
	public String key;
	/**
	 * Stays true until a position fetch returns at least one friend and the camera is fitted to
	 * them; while true, every position fetch shows the progress dialog.
	 */
	public boolean init;
	/**
	 * Latest friend positions, assigned in FetchJsonPosition.doInBackground; null until the first
	 * fetch, so showFriends ignores taps until then.
	 */
	public List<PositionDTO> friendList;
	// Taken edittext
	private EditText textInvitation;

	// Taken Texte View
	private TextView txtInfo;
	/**
	 * Search field: the keyboard Send action starts a search, and going back clears it.
	 */
	private TextView keySearch;
	/**
	 * Message view inside dialogConnection, filled with MSG_CNNEXION_PB once in onCreate.
	 */
	private TextView textErrorNetwork;

	// Taken LinearLayout
	LinearLayout centerLayout;
	/**
	 * Shown while the map view is active and hidden whenever a list fills the centre.
	 */
	LinearLayout logoLayout;

	// Taken Listview
	private ListView currentList;

	// Taken BD
	private DataBase db;

	// Taken Objects
	private UserInfoDTO selctedUser;
	/**
	 * Map UI settings, used to show the my-location button.
	 */
	private UiSettings uiSetting;

	// Taken Adaptaters
	public InformationAdapter FriendAdaptater;
	/**
	 * Set only by setListInvitation, so the accept, cancel and message handlers need the
	 * invitation list to have been shown first.
	 */
	private InvitationInformationAdapter invitationAdaptater;
	/**
	 * Set only by setListUsers; sendInvitation reads the chosen row from it.
	 */
	private userSearcheAdapter searchAdaptater;

	// Taken ProgressDialog
	private ProgressDialog dialog;

	// Taked Dialog
	private Dialog dialogConnection;
	/**
	 * Last info dialog created by ShowMsg, kept so the one-second check does not open a second
	 * copy while it is on screen.
	 */
	private AlertDialog infoDialog;
	/**
	 * False for each new screen, and set once the update dialog has been shown.
	 */
	private boolean updateShown;

	// Taked Timer
	private Timer myTimer;
	/**
	 * Invitation poll timer, every ten seconds.
	 */
	private Timer myTimerInvitation;
	/**
	 * Friend position timer, every minute.
	 */
	private Timer myTimerPosition;

	/**
	 * A marker label adds the speed only when it is strictly above this value: 12 km/h shows
	 * "vitesse = 12KMH", while exactly 10 shows nothing.
	 */
	public static final Integer vRapid = 10; // km/h

	// Taked Google Map

	private GoogleMap googleMap;

	// Taked ToggleButton
	private ToggleButton switcher;

	// Taked ImageView
	private ImageView friendCarteImg;

	/**
	 * Invitation button icon; its drawable shows how many invitations the last poll returned.
	 */
	private ImageView invitationImg;

	// Taked Intger
	private int NUMERO_PORT_SERVEUR;

	// taken String
	private String msgInvitation;

	// Taked State
	private boolean state;
	/**
	 * True while the map is in front and the friends button would open the list; false while the
	 * friend list or its no-friends image is shown.
	 */
	private boolean mapFriend;
	/**
	 * User id parsed from the database; it is the key for every other database read and write.
	 */
	private int id;

	// Taked ImageView
	private ImageView erroNoInvit;
	/**
	 * Error image shown when there are no friends to list.
	 */
	private ImageView errorNoAdd;
	/**
	 * Error image shown when a search returns no users.
	 */
	private ImageView errorNoResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup closes the screen. Setup stops where it failed, and fields
		// assigned later stay null.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_bririnia_2);
			centerLayout = (LinearLayout) findViewById(R.id.center_layout);
			logoLayout = (LinearLayout) findViewById(R.id.logo_layout);
			// Anonymous classes and AsyncTasks below reach the activity through this field.
			mainThis = this;
			// The first position fetch shows progress and fits the camera to all friends.
			init = true;
			mapFriend = true;
			dialog = new ProgressDialog(this);
			dialogConnection = new Dialog(this);
			dialogConnection.setContentView(R.layout.dialog_network);
			textErrorNetwork = (TextView) dialogConnection
					.findViewById(R.id.textNetworkError);
			textErrorNetwork.setText(MSG_CNNEXION_PB);
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Keeps map controls and the camera fit clear of the top and bottom bars; at density
			// 2.0 this is 200 px on top and 140 px at the bottom.
			googleMap.setPadding(0, dpToPx(100), 0, dpToPx(70));
			googleMap.setBuildingsEnabled(true);
			switcher = (ToggleButton) findViewById(R.id.switcherButton);
			txtInfo = (TextView) findViewById(R.id.textView1);
			keySearch = (TextView) findViewById(R.id.key_search);
			invitationImg = (ImageView) findViewById(R.id.imageView2);
			friendCarteImg = (ImageView) findViewById(R.id.friendImage);
			erroNoInvit = (ImageView) findViewById(R.id.errorNoInvit);
			errorNoAdd = (ImageView) findViewById(R.id.errorNoAdd);
			errorNoResult = (ImageView) findViewById(R.id.errorNoResult);
			// With empty on and off labels, only the background drawable set by checkState shows
			// the state.
			switcher.setTextOn("");
			switcher.setTextOff("");

			currentList = (ListView) findViewById(R.id.friendListView);
			// The map starts in front with no list over it.
			currentList.setVisibility(View.GONE);
			hideAllErrorMsg();
			// Taking ID User From DataBase

			db = new DataBase(this);
			// The id is stored as text. A non-numeric value throws here, which closes the screen
			// through the catch below.
			id = Integer.parseInt(db.getID());
			// Server host and visibility port come from the row for this id; both must be loaded
			// before the timers and handlers use them.
			SERVER_IP = db.getMainServer(id);
			NUMERO_PORT_SERVEUR = db.getPortRegVisb(id);
			imei = db.getiemi(id);

			// Map UI settings
			uiSetting = googleMap.getUiSettings();

			// Enable Map Location

			googleMap.setMyLocationEnabled(true);

			// Make InfoWindow

			googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

			// Enable Location Button
			uiSetting.setMyLocationButtonEnabled(true);

			// Send my position to the server when the location button is clicked
			googleMap
					.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						@Override
						public boolean onMyLocationButtonClick() {
							// getMyLocation has no value before the first fix, and then nothing is
							// sent.
							if (googleMap.getMyLocation() != null) {
								// Final copy captured by the worker runnable.
								final Location myLocation = googleMap.getMyLocation();
								// Android refuses sockets on the UI thread, so the position is
								// sent from a worker thread.
								AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
									public void run() {
										sendLocation(myLocation);
									}
								});
							}
							// Returning false keeps the map's default behaviour of centring on my
							// location.
							return false;
						}
					});

			// Start Get Position Friends

			getPositionsTimer();
			// Started after imei is loaded, because both polls build their URLs from it.
			invitationTimer();
			Intent serviceIntent = new Intent(this, ExService.class);
			// Starts ExService only when isMyServiceRunning finds no instance of it among running
			// services.
			if (!isMyServiceRunning()) {
				startService(serviceIntent);
			}

			// Start Check Connection Timer

			chekConnectiontimer();

			// Set onEditorActionListener on key search
			keySearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					// Only the Send action searches; other actions return false so the keyboard's
					// default handling still runs.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						search(v);
						handled = true;
					}
					return handled;
				}
			});

			// check if this user have a new update

			ShowMsg();
		} catch (Exception e) {
			// A screen whose setup failed would crash on its first handler: it is closed.
			finish();
		}

	}

	/***************************************************************************
	 * **************************Handler*****************************************
	 **************************************************************************/
	// Toggle Enable/Disable
	public void onOffButton(View v) {
		if (testConnection()) {
			// testConnection has just reloaded state from the database through checkState. The
			// toggle has already flipped itself on click, so each failure branch resets it to the
			// unchanged state. The database and the field change only after the server socket send
			// succeeds.
			if (state == true) {
				if (sendState("NA")) {
					db.updateState(id, "NA");
					state = false;
					switcher.setChecked(state);
					switcher.setBackgroundResource(R.drawable.off_1);
				} else {
					switcher.setChecked(state);
				}
			} else {
				if (sendState("A")) {
					db.updateState(id, "A");
					state = true;
					switcher.setChecked(state);
					switcher.setBackgroundResource(R.drawable.on_1);
				} else {
					switcher.setChecked(state);
				}
			}
		}

	}

	// search action

	public void search(View v) {
		// Kept in a field because FetchUsers reads it later on its worker thread.
		key = keySearch.getText().toString();
		// Empty text starts no search; getText().toString() yields an empty string rather than
		// null.
		if (!key.equals("") && key != null) {
			try {
				new FetchUsers().execute();
			} catch (Exception e) {
			}
		}

	}

	public void sendInvitation(View v) {
		// The clicked button's id holds the row position in the search adapter.
		selctedUser = searchAdaptater.getItem(v.getId());
		final Dialog dialogMsg = new Dialog(mainThis);
		dialogMsg.setContentView(R.layout.dialog_send_invitation);
		textInvitation = (EditText) dialogMsg.findViewById(R.id.msgInvitation);
		Button sendButton = (Button) dialogMsg.findViewById(R.id.send_bt);
		Button cancelButton = (Button) dialogMsg.findViewById(R.id.cancel_bt);
		dialogMsg.setTitle("Envoyer une invitation à " + selctedUser.getName());
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message is encoded as the last path segment of the request URL.
				msgInvitation = Uri.encode(textInvitation.getText().toString());
				try {
					// URL shape: sendInvitationWs + imei / target user id / encoded message.
					// callUrl blocks until the request ends, and any failure jumps to the failure
					// toast.
					callUrl(Config.sendInvitationWs + imei + "/"
							+ selctedUser.getIduser() + "/" + msgInvitation);
					Toast.makeText(getApplicationContext(), "Succés",
							Toast.LENGTH_LONG).show();
					// Runs the same search again with the stored key so the result list refreshes.
					new FetchUsers().execute();

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Echec , ressayer s'il vous plait !",
							Toast.LENGTH_LONG).show();
				}

				// The dialog closes whether sending succeeded or failed.
				dialogMsg.dismiss();

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogMsg.dismiss();

			}
		});

		dialogMsg.show();

	}

	/**
	 * Reads the whole response body as text, 1024 chars at a time, with the platform default
	 * charset. Any failure while opening or reading returns "[]", so callers parse an empty list
	 * instead of handling an error; only a failure while closing the reader can escape.
	 */
	public static String readUrl(String urlString) throws Exception {
		BufferedReader reader = null;

		try {

			URL url = new URL(urlString);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer buffer = new StringBuffer();
			int read;
			char[] chars = new char[1024];

			while ((read = reader.read(chars)) != -1) {
				buffer.append(chars, 0, read);
			}

			return buffer.toString();

		} 
		catch (FileNotFoundException d) {
			// URL streams raise this for a missing resource such as an HTTP 404, which is treated
			// like an empty result.
			return "[]";

		}catch (Exception e) {
			return "[]";

		} finally {

			// Runs on success and on failure alike, so the stream is released on every path that
			// opened it.
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Sends a request whose answer is not read. Android refuses network I/O on the UI thread, so
	 * it is made from a worker thread while this waits. Unlike readUrl, any failure is thrown.
	 */
	private static void callUrl(final String urlString) throws Exception {
		FutureTask<Void> request = new FutureTask<Void>(new Callable<Void>() {
			public Void call() throws IOException {
				// Opening the stream sends the request, and the body is never read.
				new URL(urlString).openStream().close();
				return null;
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
		// Blocks the caller until the request ends; an IOException from the worker comes out
		// wrapped in an ExecutionException, which callers catch as Exception.
		request.get();
	}

	/***************************************************************************
	 * **************************Show List Friends*****************************
	 **************************************************************************/

	public void setListFriend(List<PositionDTO> listPosition) {
		// Copies the positions so the adapter works on its own list, separate from friendList.
		List<PositionDTO> tempList = new ArrayList<PositionDTO>();
		for (PositionDTO position : listPosition) {
			tempList.add(position);
		}
		FriendAdaptater = new InformationAdapter(mainThis,
				android.R.layout.simple_list_item_1, tempList);
		// All three list kinds share currentList, so setting an adapter replaces whatever list was
		// shown before.
		currentList.setAdapter(FriendAdaptater);
	}

	/***************************************************************************
	 * **************************Set list invitation*****************************
	 **************************************************************************/
	public void setListInvitation(List<InvitationDTO> listInvitation) {
		// The adapter gets the list object passed in; from FetchRecivedInvitations that is
		// listInvitation itself.
		invitationAdaptater = new InvitationInformationAdapter(mainThis,
				android.R.layout.simple_list_item_1, listInvitation);
		currentList.setAdapter(invitationAdaptater);
	}

	/***************************************************************************
	 * **************************Set list user*****************************
	 **************************************************************************/

	public void setListUsers(List<UserInfoDTO> listusers) {
		searchAdaptater = new userSearcheAdapter(mainThis,
				android.R.layout.simple_list_item_1, listusers);
		currentList.setAdapter(searchAdaptater);
	}

	/***************************************************************************
	 * **************************Show position*****************************
	 **************************************************************************/

	public void zoomFriend(View v) {
		// The button's id is the row position; the camera zooms to level 19 on that friend, and
		// the screen returns to map mode.
		PositionDTO selecteduser = FriendAdaptater.getItem(v.getId());
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
				selecteduser.getLatitude(), selecteduser.getLongitude()), 19);
		googleMap.animateCamera(cu);
		mapFriend = true;
		friendCarteImg.setImageResource(R.drawable.friend_selector);
		currentList.setVisibility(View.GONE);
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/****************************List Of Friends*********************************/
	/*****************************************************************************/
	/*****************************************************************************/

	public void showFriends(View v) {
		// Three cases: in map mode with zero friends, only the no-friends image is shown; in map
		// mode with friends, the list opens; in list mode, the map comes back.
		if (friendList != null) {
			if (mapFriend == true) {
				if (friendList.size() == 0) {
					animate();
					currentList.setVisibility(View.GONE);
					logoLayout.setVisibility(View.VISIBLE);
					// Flags mean hide when true, so only errorNoAdd is shown.
					hideGivenErrorMsg(true, false, true);
					mapFriend = false;
					friendCarteImg.setImageResource(R.drawable.carte_selector);
				} else {
					animate();
					setListFriend(friendList);
					friendCarteImg.setImageResource(R.drawable.carte_selector);
					currentList.setVisibility(View.VISIBLE);
					hideAllErrorMsg();
					logoLayout.setVisibility(View.GONE);
					mapFriend = false;
				}
			} else {
				currentList.setVisibility(View.GONE);
				logoLayout.setVisibility(View.VISIBLE);
				hideAllErrorMsg();
				mapFriend = true;
				friendCarteImg.setImageResource(R.drawable.friend_selector);

			}
		}

	}

	public void showInvitation(View v) {
		// The list is null until the first invitation poll finishes. The task shows the cached
		// list without fetching.
		if (listInvitation != null) {
			new FetchRecivedInvitations().execute();
		}

	}

	/*****************************************************************************/
	/*****************************************************************************/
	/***************************** show invitation message ***********************/
	/*****************************************************************************/
	/*****************************************************************************/

	public void showinvitationmsg(View v) {
		// Row position comes from the view id, and invitationAdaptater must already hold the
		// invitation list.
		InvitationDTO selectedinvitaion = invitationAdaptater.getItem(v
				.getId());
		final Dialog dialogMsg = new Dialog(mainThis);
		dialogMsg.setContentView(R.layout.dialog_msg);
		TextView text = (TextView) dialogMsg.findViewById(R.id.msg);
		ImageButton dialogButton = (ImageButton) dialogMsg
				.findViewById(R.id.closeButton);
		dialogMsg.setTitle("Message de " + selectedinvitaion.getName());
		text.setText(selectedinvitaion.getMsg());

		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogMsg.dismiss();

			}
		});
		dialogMsg.show();

	}

	/*****************************************************************************/
	/*****************************************************************************/
	/***************************** Application Tools *****************************/
	/*****************************************************************************/
	/*****************************************************************************/
	/*****************************************************************************/
	/**************************** accept Invitation *****************************/
	/*****************************************************************************/
	/*****************************************************************************/

	public void accepteInvitation(View v) {
		InvitationDTO selectedinvitaion = invitationAdaptater.getItem(v
				.getId());
		try {
			// URL shape: accepteInvitationWs + imei / invitation id; blocks until the request
			// ends.
			callUrl(Config.accepteInvitationWs + imei + "/"
					+ selectedinvitaion.getId());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Echec , ressayer s'il vous plait !", Toast.LENGTH_LONG).show();
		}
		// The cache is emptied whether or not the call succeeded. A poll then refills
		// listInvitation, and FetchRecivedInvitations shows it; when tasks run one after another,
		// the poll replaces the list before the display task reads it.
		listInvitation.clear();
		new recivedInvitationsTimer().execute();
		new FetchRecivedInvitations().execute();

	}

	/*****************************************************************************/
	/*****************************************************************************/
	/*****************************Cancel Invitation*******************************/
	/*****************************************************************************/
	/*****************************************************************************/
	public void cancelInvitation(View v) {
		InvitationDTO selectedinvitaion = invitationAdaptater.getItem(v
				.getId());
		try {
			// URL shape: cancelInvitationWs + imei / invitation id; on failure only a toast is
			// shown, and the lists are refreshed anyway.
			callUrl(Config.cancelInvitationWs + imei + "/"
					+ selectedinvitaion.getId());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Echec , ressayer s'il vous plait !", Toast.LENGTH_LONG).show();
		}
		new recivedInvitationsTimer().execute();
		new FetchRecivedInvitations().execute();

	}

	/*****************************************************************************/
	/*****************************************************************************/
	/*********************** Reverse geocoding of a position *********************/
	/*****************************************************************************/
	/*****************************************************************************/

	public String geocoding(double lat, double lng) {
		// Asks for at most one address and returns its feature name, locality, admin area and
		// country joined by ", ". A null part shows as the text "null". With no address or an
		// IOException, the placeholder is returned.
		String rslt = "Waiting for Location";
		Geocoder geo = new Geocoder(getApplicationContext(),
				Locale.getDefault());

		try {
			List<Address> addresses = geo.getFromLocation(lat, lng, 1);

			if (addresses.isEmpty()) {
				rslt = "Waiting for Location";
			} else {
				if (addresses.size() > 0) {
					rslt = addresses.get(0).getFeatureName() + ", "
							+ addresses.get(0).getLocality() + ", "
							+ addresses.get(0).getAdminArea() + ", "
							+ addresses.get(0).getCountryName();

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/************************* Cheek Connection *********************************/
	/*****************************************************************************/
	/*****************************************************************************/

	private boolean isNetworkConnected() {
		// True only when an active network exists and is connected; it says nothing about whether
		// the server is reachable.
		ConnectivityManager cm = ((ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE));
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Offline view: the switch is hidden and the problem message shown in its place.
	 */
	private void horsConnectionState() {
		switcher.setVisibility(View.INVISIBLE);
		txtInfo.setVisibility(View.VISIBLE);
		txtInfo.setText(MSG_CNNEXION_PB);
		switcher.setChecked(true);
	}

	/**
	 * Reads the stored state for this id, ignoring case, so "a" counts as "A". Any other value
	 * leaves the state field as it was, but the switch is still set to it.
	 */
	private void checkState() {
		visible = db.getStatet(id);
		if (visible.equalsIgnoreCase("A")) {
			state = true;
			switcher.setBackgroundResource(R.drawable.on_1);
		} else if (visible.equalsIgnoreCase("NA")) {
			state = false;
			switcher.setBackgroundResource(R.drawable.off_1);
		}
		switcher.setChecked(state);
	}

	/**
	 * Sends one line "imei;state;" to the visibility port. Android refuses sockets on the UI
	 * thread, so the line is sent from a worker thread while this waits. PrintWriter never throws
	 * on write, so result turns false only when the socket cannot be opened. The parameter hides
	 * the state field.
	 */
	private boolean sendState(final String state) {
		boolean result = true;
		FutureTask<Void> send = new FutureTask<Void>(new Callable<Void>() {
			public Void call() throws IOException {
				Socket socketClient = new Socket(SERVER_IP, NUMERO_PORT_SERVEUR);
				OutputStream output = socketClient.getOutputStream();

				// objet permettant d'envoyer du texte à travers le réseau
				PrintWriter writer = new PrintWriter(output, true);
				// envoi du message
				String msg = imei + ";" + state + ";";
				// The writer auto-flushes on println, so the line, plus a line separator, is on
				// the wire before the socket closes.
				writer.println(msg);
				socketClient.close();
				return null;
			}
		});
		try {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(send);
			// Blocks the UI thread until the send ends or fails.
			send.get();
		} catch (Exception e) {
			// The worker's UnknownHostException or IOException comes here as the cause.
			testConnection();
			result = false;
		}
		return result;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/************************** Show If There is an update ***********************/
	/*****************************************************************************/
	/*****************************************************************************/
	public void ShowMsg() {
		// The check timer calls this every second. The update dialog is shown once a screen, and
		// the info dialog again only when it is no longer shown, until OK is pressed.
		if (!updateShown && db.getUpdate(id).equalsIgnoreCase("yes")) {
			// Set before showing, so the next one-second tick skips this dialog.
			updateShown = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Mise à jour ! ");
			alertDialog.setMessage(db.getMsgUpdate(id));

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.setIcon(R.drawable.update);
			alertDialog.show();

		}
		// If There is a new msg
		if ((infoDialog == null || !infoDialog.isShowing())
				&& Integer.parseInt(db.getNumberSeenMsg(id)) < 1) {
			// A seen count below 1 means the message is unseen. The dialog is built each time the
			// previous one is not showing, which makes it reappear until OK is pressed.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			infoDialog = alertDialog;
			alertDialog.setTitle("Info ! ");
			alertDialog.setMessage(db.getMsg(id));

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Raises the seen count, for example from 0 to 1, which makes the check above
					// false from then on.
					db.updateSeenMsg(
							id,
							Integer.parseInt(db
									.getNumberSeenMsg(id)) + 1);
					dialog.dismiss();
				}

			});

			alertDialog.setIcon(R.drawable.info);
			alertDialog.show();
		}

	}

	/**
	 * Runs every second from the check timer, on resume and restart, in onOffButton and after a
	 * failed sendState. When online, it shows the switch and reloads state from the database. Any
	 * exception is swallowed, and false is returned.
	 */
	public boolean testConnection() {
		boolean connected = false;
		try {
            if (isNetworkConnected()) {
				switcher.setVisibility(View.VISIBLE);
				txtInfo.setVisibility(View.GONE);
				checkState();
				connected = true;

			} else {
				horsConnectionState();
			}
		} catch (Exception e) {

		}
		return connected;

	}

	public boolean pingGoogle() {
		boolean reachable = false;
		try {
			// DNS lookup and reachability probe run on the calling thread, with a 3000 ms timeout;
			// any failure gives false.
			if (InetAddress.getByName("www.google.com").isReachable(3000)) {
				reachable = true;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reachable;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/****************************** Network Tools *******************************/
	/*****************************************************************************/
	/*****************************************************************************/

	/***************************************************
	 * **************** Check Network Timer***********
	 ***************************************************/

	public void chekConnectiontimer() {

		// TimerTask runs on the Timer's own thread, so the checks that touch views are posted to
		// the UI thread.
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						ShowMsg();
						testConnection();
					}
				});
			}
		};

		myTimer = new Timer();
		// First run after one second, then every 1000 ms.
		myTimer.scheduleAtFixedRate(task, 1000, 1000);
	}

	/***************************************************
	 * **************** get position Timer************
	 ***************************************************/

	public void getPositionsTimer() {

		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// An AsyncTask can run only once, so each tick creates a new one.
							new FetchJsonPosition().execute();
						} catch (Exception e) {

						}
					}
				});
			}
		};

		myTimerPosition = new Timer();
		// First fetch after one second, then every 60 000 ms.
		myTimerPosition.scheduleAtFixedRate(task, 1000, 1000 * 60);
	}

    /***************************************************
     * **************** get Invitation************
     ***************************************************/

    public void invitationTimer() {

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new recivedInvitationsTimer().execute();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };

        myTimerInvitation = new Timer();
        // First poll after one second, then every 10 000 ms.
        myTimerInvitation.scheduleAtFixedRate(task, 1000, 1000 * 10);
    }

	/*****************************************************************************/
	/*****************************************************************************/
	/*****************************************************************************/
	/*****************************************************************************/

	private boolean isMyServiceRunning() {
		// Scans all running services, with no cap on the count, and matches the ExService class
		// name.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ExService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/****************************Application Button *****************************/
	/*****************************************************************************/
	/*****************************************************************************/
	/***************************** Chat *******************************/
	/*****************************************************************************/
	/*****************************************************************************/

	public void chat(View v) {
		// Placeholder button: only a toast is shown.
		Toast.makeText(
				getBaseContext(),
				"la Messagerie instanatnée sera dispoinible dans la prochaine version ",
				Toast.LENGTH_LONG).show();
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/*************************** configuration ********************************/
	/*****************************************************************************/
	/*****************************************************************************/

	public void configuration(View v) {
		// Placeholder button: only a toast is shown.
		Toast.makeText(
				getBaseContext(),
				"la configuration du compte sera dispoinible dans la prochaine version ",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Plays the list-entry animation over 500 ms on centerLayout.
	 */
	public void animate() {
		Animation animation = AnimationUtils.loadAnimation(MainControleur.this,
				R.anim.annimation);
		animation.setDuration(500);
		centerLayout.setAnimation(animation);
		animation.start();
	}

	/**
	 * Same as animate but with the horizontal animation resource.
	 */
	private void animatex() {
		Animation animation = AnimationUtils.loadAnimation(MainControleur.this,
				R.anim.annimation_x);
		animation.setDuration(500);
		centerLayout.setAnimation(animation);
		animation.start();
	}

	@Override
	public void onBackPressed() {
		// The screen closes only when neither a list nor an error image is showing; otherwise back
		// returns to the map view and clears the search text.
		if (currentList.getVisibility() != View.VISIBLE && !chekErrorMsgVisible()) {
			finish();
		} else {
			currentList.setVisibility(View.GONE);
			hideAllErrorMsg();
			logoLayout.setVisibility(View.VISIBLE);
			keySearch.setText(null);
		}
	}

	/*****************************************************************************/
	/*****************************************************************************/
	/**************************** Friends positions ******************************/
	/*****************************************************************************/
	/* ************************************************************************* */

	private class FetchJsonPosition extends
			AsyncTask<Void, Void, List<PositionDTO>> {

		@Override
		protected void onPreExecute() {
			// Progress is shown only until the first camera fit has been done.
			if (init == true) {
				mainThis.dialog.setMessage("En cours ...");
				mainThis.dialog.show();
			}

		}

		@Override
		protected List<PositionDTO> doInBackground(Void... params) {
			String url = Config.positionWs + imei;
			String jsonString = "";
			try {
				// readUrl turns failures into "[]", so this catch is not normally reached and the
				// result parses to an empty list.
				jsonString = readUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Gson gson = new Gson();

			Type listType = new TypeToken<List<PositionDTO>>() {
			}.getType();
			List<PositionDTO> listPosition = gson.fromJson(jsonString,
					listType);
			// Written from the background thread; showFriends reads it on the UI thread.
			friendList = listPosition;
			return listPosition;

		}

		@Override
		protected void onPostExecute(List<PositionDTO> positions) {
			if (dialog.isShowing() && init == true) {
				dialog.dismiss();
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// With no list parsed, the markers already on the map stay as they are.
			if (positions != null) {
				// All markers are removed and redrawn, so after each fetch the map shows exactly
				// the latest positions.
				googleMap.clear();
				for (PositionDTO p : positions) {
					bulidMarkerAllsize(p);
					builder.include(new LatLng(p.getLatitude(), p
							.getLongitude()));
				}

				if (init == true) {

					// LatLngBounds.Builder cannot build from zero points, so the fit waits for a
					// fetch with at least one friend.
					if (positions.size() >= 1) {
						if (positions != null) {
							LatLngBounds bounds = builder.build();
							int padding = 40; // offset from edges of the map
							// in pixels
							CameraUpdate cu = CameraUpdateFactory
									.newLatLngBounds(bounds, padding);
							googleMap.animateCamera(cu);
							// After the first fit, later fetches keep the user's camera and show
							// no progress dialog.
							init = false;
						}
					}

				}
			}

		}

		/**
		 * Label is HTML for MyInfoWindowAdapter: the name in red, the speed only above vRapid,
		 * then the last message time. For speed 35 it reads name, "<br> vitesse = 35KMH", " <br>
		 * dernier message : " and the time.
		 */
		private void bulidMarkerAllsize(PositionDTO p) {
			String label = "<font color=\"#B9121B\">" + p.getName() + "</font>";
			if (p.getSpeed().intValue() > vRapid.intValue()) {
				label += "<br> vitesse = " + p.getSpeed().intValue() + "KMH";
			}
			label += " <br> dernier message : " + p.getTime();
			// Asset name is a density prefix plus getIcon(): "1" for low and medium density, "3"
			// for high and every other density. Anchor (0.5, 1) puts the icon's bottom centre on
			// the position.
			switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				googleMap
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(p.getLatitude(), p
												.getLongitude()))
								.title(p.getName())
								.icon(BitmapDescriptorFactory.fromAsset("1"
										+ p.getIcon())).anchor(0.5f, 1)
								.snippet(label));
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				googleMap
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(p.getLatitude(), p
												.getLongitude()))
								.title(p.getName())
								.icon(BitmapDescriptorFactory.fromAsset("1"
										+ p.getIcon())).anchor(0.5f, 1)
								.snippet(label));
				break;
			case DisplayMetrics.DENSITY_HIGH:
				googleMap
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(p.getLatitude(), p
												.getLongitude()))
								.title(p.getName())
								.icon(BitmapDescriptorFactory.fromAsset("3"
										+ p.getIcon())).anchor(0.5f, 1)
								.snippet(label));
				break;
			default:
				googleMap
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(p.getLatitude(), p
												.getLongitude()))
								.title(p.getName())
								.icon(BitmapDescriptorFactory.fromAsset("3"
										+ p.getIcon())).anchor(0.5f, 1)
								.snippet(label));
			}
		}

	}

	/*****************************************************************************/
	/*****************************************************************************/
	/******************************* Google Map SearcheResult *******************/
	/*****************************************************************************/
	/*****************************************************************************/
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One inflated view is reused for every marker's info window.
		 */
		private final View myContentsView = getLayoutInflater().inflate(
				R.layout.info_window, null);
		private Marker localMarker;

		@Override
		public View getInfoContents(Marker marker) {
			TextView tvSnippet = ((TextView) myContentsView
					.findViewById(R.id.snippet));
			// The snippet is the HTML label from bulidMarkerAllsize, rendered with its colour and
			// line breaks.
			tvSnippet.setText(Html.fromHtml(marker.getSnippet()));
			// Remembers the marker whose window was built last.
			localMarker = marker;
			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and uses getInfoContents for its
			// inside.
			return null;
		}
	}

	/***************************************************************************************/
	/***************************************************************************************/
	/**************************** Search users *********************************************/
	/***************************************************************************************/
	/**************************************************************************************/
	private class FetchUsers extends AsyncTask<Void, Void, List<UserInfoDTO>> {

		@Override
		protected void onPreExecute() {
			// A search always shows progress, unlike the position fetch.
			mainThis.dialog.setMessage("En cours ...");
			mainThis.dialog.show();

		}

		@Override
		protected List<UserInfoDTO> doInBackground(Void... params) {
			String url;
			// If imei is not set, it is read again from the database. The search key is
			// URL-encoded as the last path segment.
			if (imei != null) {
				url = Config.searcheWs + imei + "/" + Uri.encode(key);
			} else {
				url = Config.searcheWs + db.getiemi(id) + "/" + Uri.encode(key);
			}
			String jsonString = "";
			try {
				jsonString = readUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Gson gson = new Gson();

			Type listType = new TypeToken<List<UserInfoDTO>>() {
			}.getType();
			return gson.fromJson(jsonString, listType);

		}

		@Override
		protected void onPostExecute(List<UserInfoDTO> users) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// No users: only errorNoResult is shown, with flags (true, true, false), and the map
			// view comes back.
			if (users.size() == 0) {
				animate();
				currentList.setVisibility(View.GONE);
				logoLayout.setVisibility(View.VISIBLE);
				hideGivenErrorMsg(true, true, false);
			} else {
				setListUsers(users);
				animate();
				currentList.setVisibility(View.VISIBLE);
				hideAllErrorMsg();
			}

		}

	}

	/***************************************************************************************/
	/***************************************************************************************/
	/**************************** Retrieve pending invitation ******************************/
	/***************************************************************************************/
	/**************************************************************************************/
	private class FetchRecivedInvitations extends
			AsyncTask<Void, Void, List<InvitationDTO>> {

		@Override
		protected void onPreExecute() {
			mainThis.dialog.setMessage("En cours ...");
			mainThis.dialog.show();

		}

		@Override
		protected List<InvitationDTO> doInBackground(Void... params) {
			// No request is made; the list last stored by the invitation poll is returned.
			return listInvitation;

		}

		@Override
		protected void onPostExecute(List<InvitationDTO> invitations) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// No invitations: only erroNoInvit is shown, with flags (false, true, true).
			if (invitations.size() == 0) {
				currentList.setVisibility(View.GONE);
				hideGivenErrorMsg(false, true, true);
				logoLayout.setVisibility(View.VISIBLE);
			} else {
				setListInvitation(invitations);
				animate();
				currentList.setVisibility(View.VISIBLE);
				hideAllErrorMsg();
				logoLayout.setVisibility(View.GONE);
			}

		}

	}

	public void hideAllErrorMsg() {
		erroNoInvit.setVisibility(View.GONE);
		errorNoAdd.setVisibility(View.GONE);
		errorNoResult.setVisibility(View.GONE);
	}

	/**
	 * Each true flag hides its image and each false flag shows it; (false, true, true) shows only
	 * the no-invitation image.
	 */
	public void hideGivenErrorMsg(boolean invit, boolean add, boolean result) {
		if (invit) {
			erroNoInvit.setVisibility(View.GONE);
		} else {
			erroNoInvit.setVisibility(View.VISIBLE);
		}
		if (add) {
			errorNoAdd.setVisibility(View.GONE);
		} else {
			errorNoAdd.setVisibility(View.VISIBLE);
		}
		if (result) {
			errorNoResult.setVisibility(View.GONE);
		} else {
			errorNoResult.setVisibility(View.VISIBLE);
		}
	}

	private class recivedInvitationsTimer extends
			AsyncTask<Void, Void, List<InvitationDTO>> {

		@Override
		protected List<InvitationDTO> doInBackground(Void... params) {
			// URL is invitationWs followed by imei.
			String url = Config.invitationWs + imei;
			String jsonString = "";
			try {
				jsonString = readUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Gson gson = new Gson();

			Type listType = new TypeToken<List<InvitationDTO>>() {
			}.getType();
			// Stores the result in the shared field read by showInvitation and
			// FetchRecivedInvitations.
			listInvitation = gson.fromJson(jsonString, listType);
			return listInvitation;

		}

		@Override
		protected void onPostExecute(List<InvitationDTO> invitations) {
			if (invitations != null) {
				// Icon shows the count: 0 to 5 each have their own drawable, and 6 or more use the
				// plus drawable, so 7 invitations show plus.
				switch (invitations.size()) {
				case 0:
					invitationImg.setImageResource(R.drawable.ic_social_invitation);
					break;
				case 1:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_1);
					break;
				case 2:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_2);
					break;
				case 3:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_3);
					break;
				case 4:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_4);
					break;
				case 5:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_5);
					break;
				default:
					invitationImg.setImageResource(R.drawable.ic_icons_invi_plus);
					break;
				}

			}
		}

	}

	/**
	 * Multiplies dp by screen density and rounds: 70 dp at density 1.5 gives 105 px.
	 */
	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return Math.round(dp * density);
	}

// Default activity Methods
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Stops the position, invitation and connection check timers that setup started.
		if (myTimerPosition != null) {
			// Timers run their own threads, so they are stopped here.
			myTimerPosition.cancel();
		}
		if (myTimerInvitation != null) {
			myTimerInvitation.cancel();
		}
		if (myTimer != null) {
			myTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the switch or the offline message when the screen comes back.
		testConnection();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Same refresh on restart; onResume follows and does it again.
		testConnection();
	}

	/**
	 * ********************************************************************************
	 * ************************** Send locations **************************************
	 * ********************************************************************************
	 */
	private void sendLocation(Location location) {
		// Runs on a worker thread. It sends "lat;lng;imei;speed;gps" plus a newline to the event
		// port; the speed is rounded, so 2.6 becomes 3. Failures are ignored, and nothing tells
		// the user.
		try {

			Socket socketClient = new Socket(SERVER_IP, db.getPortEvent(id));
			OutputStream output = socketClient.getOutputStream();
			PrintWriter writer = new PrintWriter(output, true);
			String msg = location.getLatitude() + ";" + location.getLongitude()
					+ ";" + imei + ";" + Math.round(location.getSpeed())
					+ ";gps" + "\n";
			writer.println(msg);
			writer.flush();
			socketClient.setSoTimeout(2000);
			socketClient.close();
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}

	}

	/**
	 *check visibility of error message
	 * **/
	private boolean chekErrorMsgVisible(){
		// True when any of the three error images is visible; onBackPressed uses it to decide
		// whether back closes the screen.
		if(erroNoInvit.getVisibility()==View.VISIBLE
				|| errorNoAdd.getVisibility()==View.VISIBLE
				|| errorNoResult.getVisibility()==View.VISIBLE){
			return true;
		}else return false;
	}

}
