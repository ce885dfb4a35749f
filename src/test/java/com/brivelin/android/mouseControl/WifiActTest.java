package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;

/** Jobs 3 and 4: scanning the WiFi network for servers and connecting to one. */
@RunWith(RobolectricTestRunner.class)
public class WifiActTest {

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static WifiAct scan(boolean oneHost) throws Exception {
		Host.onWifi(true);
		WifiAct act = Robolectric.buildActivity(WifiAct.class).setup().get();
		if (oneHost)
			act.findViewById(R.id.chkScanOneHost).performClick();
		act.findViewById(R.id.btnScanNetwork).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !progress.isShowing());
		return act;
	}

	private static void connect(WifiAct act) throws Exception {
		act.findViewById(R.id.btnWifiConnect).performClick();
	}

	/** Dials the typed address of a server that asks for the password "secret". */
	private static WifiAct connectToPasswordServer() throws Exception {
		Host.start("secret");
		Host.onWifi(true);
		WifiAct act = Robolectric.buildActivity(WifiAct.class).setup().get();
		((EditText) act.findViewById(R.id.edtWifiIP)).setText("127.0.0.1");
		connect(act);
		return act;
	}

	@Test
	public void scanListsTheServerByNameAndConnectsToTheSelectedEntry() throws Exception {
		Host.start(null);
		WifiAct act = scan(false);
		ListView list = act.findViewById(R.id.listWifiDevices);
		assertTrue(list.getAdapter().getCount() >= 1);
		assertEquals(Host.NAME, list.getAdapter().getItem(0).toString());

		list.performItemClick(list, 0, 0);
		assertTrue(((EditText) act.findViewById(R.id.edtWifiIP)).getText().toString().startsWith("127.0.0."));
		connect(act);
		AlertDialog ok = Host.dialog("Connection successful!");
		Host.expectHeard("phone connected");
		assertEquals(ReceiverServ.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
		Host.press(ok, DialogInterface.BUTTON_POSITIVE);
		assertEquals(HomeAct.class.getName(), Host.nextActivity(act));
	}

	@Test
	public void oneHostStopsAtTheFirstServer() throws Exception {
		Host.start(null);
		ListView list = scan(true).findViewById(R.id.listWifiDevices);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void scanWaitsForAServerThatAnswersLate() throws Exception {
		try (ServerSocket late = new ServerSocket(PcServer.PORT, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = late.accept()) {
					s.getInputStream().read();
					Thread.sleep(1000);
					s.getOutputStream().write("\u0006Late PC".getBytes(StandardCharsets.UTF_16LE));
					s.getOutputStream().write(4);
				} catch (Exception e) {
				}
			}).start();
			ListView list = scan(false).findViewById(R.id.listWifiDevices);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Late PC", list.getAdapter().getItem(0).toString());
		}
	}

	@Test
	public void scanWithNoServerSaysSo() throws Exception {
		scan(false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not find any"));
	}

	@Test
	public void notOnWifiGoesBackToStart() throws Exception {
		Host.onWifi(false);
		WifiAct act = Robolectric.buildActivity(WifiAct.class).setup().get();
		Host.press(Host.dialog("WiFi Error!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(StartAct.class.getName(), Host.nextActivity(act));
	}

	@Test
	public void typedAddressConnects() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
	}

	@Test
	public void passwordRightConnectsAndWrongFails() throws Exception {
		WifiAct act = connectToPasswordServer();
		EditText ip = act.findViewById(R.id.edtWifiIP);
		Host.answerPassword("wrong");
		Host.expectHeard("wrong password, connection refused");
		Host.waitFor(() -> "Failed to connect.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ip.getText().toString());
		assertEquals(GlobalData.NO_CONNECTION, GlobalData.connectionType);

		ip.setText("127.0.0.1");
		connect(act);
		Host.answerPassword("secret");
		Host.dialog("Connection successful!");
		Host.expectHeard("phone connected");
		assertEquals(GlobalData.TYPE_WIFI, GlobalData.connectionType);
		assertNull(Host.nextActivity(act));
	}

	@Test
	public void passwordThatCannotBeSentFails() throws Exception {
		connectToPasswordServer();
		Host.dialog("Password");
		GlobalData.tcpSocket.close(); // the connection is lost while the password is typed
		Host.answerPassword("secret");
		Host.waitFor(() -> "Failed to connect.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(GlobalData.NO_CONNECTION, GlobalData.connectionType);
	}
}
