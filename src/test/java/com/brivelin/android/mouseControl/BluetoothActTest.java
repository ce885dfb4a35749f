/*
 * Drives BluetoothAct against Robolectric's shadow adapter, with a PcServer answering on the
 * RFCOMM socket of the paired device "My PC". The @Before enables the radio, bonds the device,
 * creates its socket and runs the server on a background thread over the socket's shadow streams.
 * Whatever the app writes after connecting therefore lands in Host.heard. Each test walks the UI
 * through its dialogs with Host.dialog and Host.press. It then sends a line through
 * GlobalData.sendString and waits for the server's matching log line to prove the link carries
 * data. tearDown resets GlobalData between tests.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;

/** Job 5: Bluetooth devices found, paired and connected, with the stand-in on the other end. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActTest {

	private BluetoothAdapter adapter;
	private BluetoothDevice pc;
	/**
	 * Kept in a field so that failedConnectSaysSoAndLeavesNoConnection can close it before the
	 * activity tries to connect.
	 */
	private BluetoothSocket socket;

	@Before
	public void radio() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// This address and name are what the paired list shows; the tests match "My PC" inside the
		// confirm dialog's text.
		pc = device("00:11:22:33:44:55", "My PC");
		shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
		// The RFCOMM socket the app will get; the stand-in serves its streams.
		socket = pc.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothAct.MY_UUID));
		// The server gets no password and no favourites, and every line it logs is added to
		// Host.heard.
		PcServer server = new PcServer(Host.NAME, null, Collections.emptyList(), Host.heard::add);
		// Emptied before the server thread starts, so expectHeard only ever sees lines from this
		// test.
		Host.heard.clear();
		// serve blocks, so it runs on its own thread that is never joined. An IOException, as when
		// a test closes the socket, just ends the thread quietly.
		new Thread(() -> {
			try {
				server.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), false);
			} catch (IOException e) {
			}
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * A null name is allowed; the discovery test uses one to check that unnamed devices are left
	 * out.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The radio reports a device during discovery. */
	private static void found(BluetoothAct act, BluetoothDevice device) {
		// The broadcast reaches the activity's receiver only when the main looper runs, which is
		// why the callers then wait with Host.waitFor.
		act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private static void click(ListView list, int position) {
		// Passes the position as the row id too.
		list.performItemClick(list, position, position);
	}

	@Test
	public void pairedDeviceConnectsThroughToTheServer() throws Exception {
		BluetoothAct act = Robolectric.buildActivity(BluetoothAct.class).setup().get();
		ListView paired = act.findViewById(R.id.listPaired);
		assertEquals(View.VISIBLE, act.findViewById(R.id.lblPairedDevices).getVisibility());
		assertEquals("My PC", paired.getAdapter().getItem(0));
		click(paired, 0);
		// The confirm text names the device, so this also checks that row 0 is the bonded "My PC".
		Host.press(Host.dialog("Are you sure you want to connect to My PC?"), DialogInterface.BUTTON_POSITIVE);
		Host.press(Host.dialog("Connection successful!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(HomeAct.class.getName(), Host.nextActivity(act));
		assertEquals(ReceiverServ.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
		assertEquals(GlobalData.TYPE_BLUETOOTH, GlobalData.connectionType);
		assertEquals(pc, GlobalData.bluetoothServerDevice);
		// The line "q" is logged by the server as "magnifier", proving data flows over the
		// Bluetooth link.
		GlobalData.sendString("q");
		Host.expectHeard("magnifier");
	}

	@Test
	public void bluetoothOffAsksToEnableThenCarriesOnOrSaysItFailed() throws Exception {
		// Turned off before the screen is built, so a click on a paired row first asks to enable
		// Bluetooth instead of connecting.
		shadowOf(adapter).setEnabled(false);
		BluetoothAct act = Robolectric.buildActivity(BluetoothAct.class).setup().get();
		click(act.findViewById(R.id.listPaired), 0);
		Intent enable = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Cancelling the enable request only shows a toast; the second round below answers OK
		// after turning the radio on, and the flow then goes on to the usual confirm dialog.
		shadowOf(act).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("Failed to turn Bluetooth on", ShadowToast.getTextOfLatestToast());

		click(act.findViewById(R.id.listPaired), 0);
		enable = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(adapter).setEnabled(true); // the user said yes
		shadowOf(act).receiveResult(enable, Activity.RESULT_OK, null);
		Host.press(Host.dialog("Are you sure you want to connect to My PC?"), DialogInterface.BUTTON_POSITIVE);
		// The success dialog is waited for but not pressed: the connection already carries data
		// while it is showing.
		Host.dialog("Connection successful!");
		GlobalData.sendString("s+");
		Host.expectHeard("scroll up");
	}

	@Test
	public void discoveryListsEachFoundDeviceOnceAndConnectsToOne() throws Exception {
		BluetoothAct act = Robolectric.buildActivity(BluetoothAct.class).setup().get();
		Button find = act.findViewById(R.id.btnDiscover);
		TextView searching = act.findViewById(R.id.lblSearching);
		ListView found = act.findViewById(R.id.listDevices);
		find.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("Stop Search", find.getText().toString());
		Host.waitFor(() -> searching.getText().toString().equals("Searching.."));

		// Four reports come in: a named device, an unnamed one, the paired pc, and the first
		// address again under a new name. The list ends with two rows. The unnamed device is
		// skipped, and the repeated address keeps its row 0 but takes the new name "Laptop 2".
		found(act, device("AA:BB:CC:DD:EE:01", "Laptop"));
		found(act, device("AA:BB:CC:DD:EE:02", null));
		found(act, pc);
		found(act, device("AA:BB:CC:DD:EE:01", "Laptop 2"));
		Host.waitFor(() -> found.getAdapter().getCount() == 2);
		assertEquals("Laptop 2", found.getAdapter().getItem(0));
		assertEquals("My PC", found.getAdapter().getItem(1));

		// A second click stops the search: the radio stops discovering, the label reads "Finished"
		// and the button goes back to "Find Devices".
		find.performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals("Finished", searching.getText().toString());
		assertEquals("Find Devices", find.getText().toString());

		// A third click starts afresh with an empty list. After one device is found, the test
		// waits for the toast that reports a count of 1.
		find.performClick();
		assertEquals(0, found.getAdapter().getCount());
		found(act, pc);
		Host.waitFor(() -> "Search complete, found 1 devices.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Finished", searching.getText().toString());
		click(found, 0);
		Host.press(Host.dialog("Are you sure you want to connect to My PC?"), DialogInterface.BUTTON_POSITIVE);
		Host.dialog("Connection successful!");
		GlobalData.sendString("lu");
		Host.expectHeard("left button up");
	}

	@Test
	public void failedConnectSaysSoAndLeavesNoConnection() throws Exception {
		// With the socket closed before the activity connects, connect fails. That gives the
		// failure dialog, leaves GlobalData with no connection and starts no ReceiverServ.
		socket.close(); // the radio finds no server: connect() fails
		BluetoothAct act = Robolectric.buildActivity(BluetoothAct.class).setup().get();
		click(act.findViewById(R.id.listPaired), 0);
		Host.press(Host.dialog("Are you sure you want to connect to My PC?"), DialogInterface.BUTTON_POSITIVE);
		Host.dialog("Failed to connect. Make sure the server program is running");
		assertEquals(GlobalData.NO_CONNECTION, GlobalData.connectionType);
		assertNull(shadowOf(act).getNextStartedService());
	}

	@Test
	public void noAdapterDisablesFindDevices() throws Exception {
		// With Bluetooth unsupported, Robolectric gives no default adapter, and the screen
		// disables Find Devices and says why in a toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothAct act = Robolectric.buildActivity(BluetoothAct.class).setup().get();
		assertFalse(act.findViewById(R.id.btnDiscover).isEnabled());
		assertEquals("Bluetooth is not supported on this phone", ShadowToast.getTextOfLatestToast());
	}
}
