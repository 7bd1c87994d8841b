/*
 * Tests the gc.tanla licence flow inside Robolectric. Each test launches GameSplashL, opens the
 * LMGFlow menu it starts and taps list or grid entries, then checks the dialogs, toasts, started
 * activities and SMS that follow; the last tests call the LicenseOptions rules directly. A local
 * HTTP server, started once for the class, answers every request with 403, so each online step
 * fails. The flow keeps state in statics that outlive a test, so newProcess clears them before and
 * after each test. next reads started activities one at a time, and awaitNext and awaitSMS poll
 * for work done on the flow's own threads.
 */
package gc.tanla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalrorel.game.wingames3in1.AppCtrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence manager's jobs, each from the launcher as a user would, then the rules they rest on.
 * The licence server is the refusing stand-in of stubs/, started here.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * Positions in the options list, in the order launchShowsLoadingThenTheMenu expects them.
	 */
	static final int START = 0, BUY_SMS = 1, BUY_OD = 2, BUY_ON = 3, RECOMMEND = 4, HELP = 5, EXIT = 6;
	/**
	 * LIST and GRID are view ids of the menu's list and grid; GAMES and MORE are positions in the
	 * grid.
	 */
	static final int LIST = 1, GRID = 2, GAMES = 0, MORE = 1;
	static HttpServer server;
	GameSplashL splash;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the URL the flow
		// calls.
		server = LicenseServerStub.start(0);
		GameSplashL.sLicenseServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** A new process: the statics the flow keeps start over, as files do for each test, and the SMS log. */
	@Before
	@After
	public void newProcess() {
		// Cancelling the timer stops a callback left pending by one test from firing in the next.
		if (LMGFlow.timer != null)
			LMGFlow.timer.cancel();
		LMGFlow.timer = null;
		LMGFlow.licOptions = null;
		LMGFlow.progressDlg = null;
		LMGFlow.showFlgtMdAlert = false;
		LMGFlow.timeOver = false;
		ProcessAlert.showPrgsAlrt = null;
		SMSSender.smsSender = null;
		// Clears the last sent SMS, so null later means nothing was sent in this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@Test
	public void launchShowsLoadingThenTheMenu() {
		splash = Robolectric.buildActivity(GameSplashL.class).setup().get();
		// Right after setup the latest dialog is the loading one.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading...", shadowOf(loading).getMessage());
		// Opening the menu activity that the splash started dismisses the loading dialog.
		LMGFlow menu = show(LMGFlow.class, next());
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList("Start game", "Buy by SMS", "Buy on demand", "Buy online", "Tell a friend", "Help", "Exit"), texts(menu, LIST));
		assertEquals(Arrays.asList("Games", "More"), texts(menu, GRID));
	}

	@Test
	public void startGameOpensTheGameUntilTheTrialIsUsedUp() {
		// Once the allowed starts are spent, Start is refused in the same process and again after
		// the statics are cleared, since the count is kept in the store.
		useUpTrial();
		choose(launch(), LIST, START);
		assertRefused();
		newProcess();
		choose(launch(), LIST, START);
		assertRefused();
	}

	@Test
	public void refusalAlertTriesOnlineThenBySMS() {
		useUpTrial();
		// Both buttons of the refusal alert end in the failure message and an options request by
		// SMS; the positive one first shows the online progress dialog.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			newProcess();
			choose(launch(), LIST, START);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
			if (button == DialogInterface.BUTTON_POSITIVE)
				assertEquals("Getting Game options online..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
			// The next activity carries the message in its MSG extra and is started from the
			// flow's own thread, hence awaitNext.
			assertEquals("Online Connection Failed. Trying through SMS. Please Wait..", awaitNext().getStringExtra("MSG"));
			TextSmsParams sms = awaitSMS();
			assertEquals(LicenseOptions.GLO_OPTIONS_MSISDN, sms.getDestinationAddress());
			assertEquals("LMG OPTIONS", sms.getText());
			// With no reply, the timer brings the menu back after 90 s.
			assertNotNull(LMGFlow.timer);
		}
	}

	@Test
	public void buyBySMSSendsTheRequestAndGrantsNothing() {
		useUpTrial();
		choose(launch(), LIST, BUY_SMS);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(LicenseOptions.GLO_OPTIONS_MSISDN, sms.getDestinationAddress());
		assertEquals("LMG BUY 2", sms.getText());
		// A second Buy by SMS registers a receiver for SMS_SENT; the two broadcasts below expect
		// it still registered after the first and gone after the second.
		choose(launch(), LIST, BUY_SMS);
		Intent sent = new Intent("SMS_SENT");
		for (boolean bAwaited : new boolean[] {true, false}) {
			RuntimeEnvironment.getApplication().sendBroadcast(sent);
			idle();
			assertEquals(bAwaited, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(sent));
		}
		// Sending the request grants nothing, so Start is still refused.
		choose(launch(), LIST, START);
		assertRefused();
	}

	@Test
	public void buyOnDemandAndOnlineAreRefused() {
		// The server's 403 makes both purchases fail; the payment-failed alert opens in a new
		// LMGFlow, and its OK button finishes that activity.
		for (int iPos : new int[] {BUY_OD, BUY_ON}) {
			choose(launch(), LIST, iPos);
			LMGFlow shown = show(LMGFlow.class, awaitNext());
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("PaymentFailed. Try Again later.", shadowOf(alert).getMessage());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(shown.isFinishing());
		}
	}

	@Test
	public void recommendSendsTheSMSToATenDigitNumber() {
		choose(launch(), LIST, RECOMMEND);
		MobileNumberUI ui = show(MobileNumberUI.class, next());
		// Nine digits are rejected with a toast and no SMS is sent, while ten digits are sent to
		// that number; the third child of the number box's parent is clicked as the send control.
		ui.numberBox.setText("012345678");
		((ViewGroup) ui.numberBox.getParent()).getChildAt(2).performClick();
		assertEquals("Enter valid number", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		ui.numberBox.setText("0123456789");
		((ViewGroup) ui.numberBox.getParent()).getChildAt(2).performClick();
		assertEquals("0123456789", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Message sent succesfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void linkOpensTheBrowserUnlessInAirplaneMode() {
		LMGFlow menu = launch();
		choose(menu, GRID, GAMES);
		Intent browser = next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/games", browser.getDataString());
		// With airplane mode set, Help starts a message activity instead of going online.
		Settings.System.putInt(menu.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		choose(menu, LIST, HELP);
		assertEquals("Device is in Airplane mode. Try using valid network.", next().getStringExtra("MSG"));
	}

	@Test
	public void exitEndsTheApp() {
		LMGFlow menu = launch();
		choose(menu, LIST, EXIT);
		// Exit finishes both the menu and the splash and starts nothing.
		assertTrue(menu.isFinishing());
		assertTrue(splash.isFinishing());
		assertNull(next());
	}

	@Test
	public void moreFailsToDownload() {
		choose(launch(), GRID, MORE);
		// More first shows a wait screen. When the download fails, an AlertDisplayActivity
		// follows, and its OK button finishes it.
		Intent wait = next();
		assertEquals("Downloading More. Please wait.", wait.getStringExtra("MSG"));
		show(ProcessAlert.class, wait);
		AlertDisplayActivity failed = show(AlertDisplayActivity.class, awaitNext());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to download more content. Please try again", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void receivedSMSReachesTheLicenceOptions() {
		launch();
		// The PDU goes in the pdus extra as a received SMS does; the text after "LMG OPTIONS " is
		// stored, and an activity with action SHOW_LIST is started.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu("LMG OPTIONS 1,STG,Start game;2,EXI,Exit")});
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		idle();
		assertEquals("1,STG,Start game;2,EXI,Exit", LMGFlow.licOptions.sGetStoredOptions());
		assertEquals("SHOW_LIST", next().getAction());
	}

	@Test
	public void storeKeepsTrialCountAndOptionsOverARestart() {
		// One Start counts one trial start and bParseSMS stores the options; both must be read
		// back from the store after the statics are cleared.
		choose(launch(), LIST, START);
		LicenseOptions.bParseSMS("LMG OPTIONS 1,STG,Start game");
		newProcess();
		launch();
		assertEquals("1,STG,Start game", LMGFlow.licOptions.sGetStoredOptions());
		LMObject trial = LMGObjectStore.getInstance(LicenseObject.getStorename()).loadObject(LicenseOptions.LIC_RECORD);
		assertEquals(1, ((LicenseObject) trial).getAttemptsMade());
	}

	@Test
	public void trialCountsItsStartsThenRefuses() throws Exception {
		launch();
		// Each checkLicense(true) counts a start while getLicenseValidity is true. After
		// TRIAL_STARTS starts, validity is false and checkLicense throws LicenseException.
		LicenseOptions options = LMGFlow.licOptions;
		for (int i = 0; i < LicenseOptions.TRIAL_STARTS; i++) {
			Thread.sleep(2); // a start comes later than the last one saved
			assertTrue(options.getLicenseValidity());
			options.checkLicense(true);
		}
		Thread.sleep(2);
		assertFalse(options.getLicenseValidity());
		assertThrows(LicenseException.class, () -> options.checkLicense(true));
	}

	@Test
	public void optionsStringsGiveTheMenuInOrder() {
		launch();
		LicenseOptions options = LicenseOptions.getInstance();
		// Options are split by ; and their fields by , in the order id, action code, text, then
		// details such as a link or an image name. A non-numeric id, or a string with only id and
		// code, makes the parse fail.
		assertTrue(options.bActivateMenuOptions("3,BSM,Buy;9,LNK,Site,example.com/x"));
		assertTrue(options.bParseODP("4,ODP,More,,more.png"));
		assertFalse(options.bActivateMenuOptions("x,STG,Start"));
		assertFalse(options.bActivateMenuOptions("1,STG"));
		Vector<Object> menu = options.vGetMenu(0);
		// a heading, the options, a heading, the recommend items
		int[] types = {0, 1, 1, 0, 2};
		assertEquals(types.length, menu.size());
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], ((MenuObject) menu.get(i)).iType);
		// Index 2 is the second option, id 9, with its link kept as the details.
		MenuObject site = (MenuObject) menu.get(2);
		assertEquals(Arrays.asList(9, "LNK", "Site", "example.com/x"), Arrays.asList(site.iID, site.sAction, site.sDisplayText, site.sActionDetails));
		// The recommend item from bParseODP has a display image for more.png.
		assertNotNull(((MenuObject) menu.get(4)).imDisplayImage);
	}

	/** Starts the app at its launcher and returns the menu it opens. */
	LMGFlow launch() {
		// splash is kept so that exitEndsTheApp can check it finishes.
		splash = Robolectric.buildActivity(GameSplashL.class).setup().get();
		return show(LMGFlow.class, next());
	}

	/** Uses up the trial, opening the game from the menu once for each start it allows. */
	void useUpTrial() {
		for (int i = 0; i < LicenseOptions.TRIAL_STARTS; i++) {
			choose(launch(), LIST, START);
			// Each allowed start opens AppCtrl.
			assertEquals(AppCtrl.class.getName(), next().getComponent().getClassName());
		}
	}

	void assertRefused() {
		// A refusal shows this alert and starts no activity.
		assertEquals("Error while starting game. Exiting.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(next());
	}

	static <T extends Activity> T show(Class<T> activity, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Taps an entry of the menu's options list or recommend grid. */
	static void choose(LMGFlow menu, int iView, int iPos) {
		AdapterView<?> view = menu.findViewById(iView);
		// performItemClick needs a view for the row, so the adapter's own view for that position
		// is passed. The main looper is then idled, so posted work runs before the test reads the
		// result.
		view.performItemClick(view.getAdapter().getView(iPos, null, view), iPos, iPos);
		idle();
	}

	static List<String> texts(LMGFlow menu, int iView) {
		AdapterView<?> view = menu.findViewById(iView);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			texts.add(view.getAdapter().getItem(i).toString());
		return texts;
	}

	static Intent next() {
		// Pops the next intent the application started, or null when none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity started, also from the flow's own threads. */
	static Intent awaitNext() {
		Intent intent = next();
		// Polls for up to 10 s in 10 ms steps, running the main looper each time, and returns null
		// if nothing started.
		for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; intent = next())
			pause();
		return intent;
	}

	static TextSmsParams awaitSMS() {
		// The same 10 s poll for an SMS; returns the last one sent, or null.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause())
			if (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null)
				break;
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static void pause() {
		idle();
		SystemClock.sleep(10);
	}

	static void idle() {
		// Runs everything queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SMS-DELIVER PDU from 5550100 that carries the text as 8-bit data. */
	static byte[] pdu(String sText) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] head = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x04, 0x52, 0x21, (byte) 0x81, 0x01, 0x00, 0x00, 0x00};
		pdu.write(head, 0, head.length);
		// One length byte, then the text's bytes; the texts used here are ASCII, so characters and
		// bytes match one for one.
		pdu.write(sText.length());
		pdu.write(sText.getBytes(), 0, sText.length());
		return pdu.toByteArray();
	}
}
