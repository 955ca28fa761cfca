/*
 * Checks the activity's static entry points as game scripts and Android lifecycle calls use them,
 * reading Robolectric's log, started intents and shown dialogs. Static fields of the activity
 * survive between tests, so launch() resets the analytics key, the spinner field and the debug
 * switch before building a fresh activity. BillingTest reuses messages() and idle().
 */
package com.quarobex.puzzleretreat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The activity's jobs as Android and the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRetreatAndroidActivityTest {
	ActivityController<PuzzleRetreatAndroidActivity> controller;
	PuzzleRetreatAndroidActivity activity;

	@Before
	public void launch() {
		// The key is chosen once and then kept, so it is emptied here to let each test make its
		// own choice.
		PuzzleRetreatAndroidActivity.flurryKeyToUse = "";
		PuzzleRetreatAndroidActivity.progressDialog = null;
		PuzzleRetreatAndroidActivity.SetDebug(false, "Billing");
		controller = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup();
		activity = controller.get();
	}

	/** What was logged under tag: "Unity" is what the game receives, "FlurryAgent" the analytics. */
	static List<String> messages(String tag) {
		// Returns only the message text, in log order, for that tag.
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
		return out;
	}

	/**
	 * Dialogs, spinner changes and queued messages take effect only after the posted work runs
	 * here.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startSetsInstanceAndResumesTheSessionOnlyOnceAKeyIsSet() {
		assertSame(activity, PuzzleRetreatAndroidActivity.instance);
		// Without a key, a full lifecycle round logs nothing under "FlurryAgent".
		controller.pause().stop().restart().resume();
		assertEquals(Arrays.asList(), messages("FlurryAgent"));

		PuzzleRetreatAndroidActivity.InitFlurryKey("1");
		// Setting the key with the activity resumed starts a session at once, stop ends it, and
		// restart starts it again, giving the three expected lines.
		controller.pause().stop().restart();
		String start = "onStartSession " + PuzzleRetreatAndroidActivity.RELEASE_FLURRY_API_KEY;
		assertEquals(Arrays.asList(start, "onEndSession", start), messages("FlurryAgent"));
	}

	@Test
	public void shareListOffersPlainText() {
		PuzzleRetreatAndroidActivity.ShowShareList("Share with", "Level 12", "I solved it");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Level 12", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I solved it", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void flurryKeyFollowsVersionAndBuildAndIsChosenOnce() {
		// The first call picks the key, so the later "1" changes nothing and only one session
		// start is logged, with the V2 key chosen for "2".
		PuzzleRetreatAndroidActivity.InitFlurryKey("2");
		PuzzleRetreatAndroidActivity.InitFlurryKey("1");
		assertEquals(Arrays.asList("onStartSession " + PuzzleRetreatAndroidActivity.RELEASE_FLURRY_API_V2_KEY),
				messages("FlurryAgent"));

		PuzzleRetreatAndroidActivity.flurryKeyToUse = "";
		// The test expects "3" to fall back to the plain release key.
		PuzzleRetreatAndroidActivity.InitFlurryKey("3");
		assertEquals(PuzzleRetreatAndroidActivity.RELEASE_FLURRY_API_KEY, PuzzleRetreatAndroidActivity.flurryKeyToUse);

		// With FLAG_DEBUGGABLE set and the activity cycled, the next choice is the debug key
		// whatever version is passed; the flag is removed again at the end.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		controller.pause().stop().restart();
		PuzzleRetreatAndroidActivity.flurryKeyToUse = "";
		PuzzleRetreatAndroidActivity.InitFlurryKey("2");
		assertEquals(PuzzleRetreatAndroidActivity.DEBUG_FLURRY_API_KEY, PuzzleRetreatAndroidActivity.flurryKeyToUse);
		activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
	}

	@Test
	public void eventIsLoggedOnlyWithAKeyAndWithPairedValues() {
		// Events sent before any key is set are dropped.
		PuzzleRetreatAndroidActivity.FlurryLogEventWithDictionary("Early", new String[] {"a"}, new String[] {"1"});
		assertEquals(Arrays.asList(), messages("FlurryAgent"));

		PuzzleRetreatAndroidActivity.InitFlurryKey("1");
		// Three keys but two values: the unpaired "time" is left out, and index 1 is read because
		// index 0 is the session start.
		PuzzleRetreatAndroidActivity.FlurryLogEventWithDictionary("LevelComplete",
				new String[] {"level", "moves", "time"}, new String[] {"12", "34"});
		assertEquals("logEvent LevelComplete {level=12, moves=34}", messages("FlurryAgent").get(1));
	}

	@Test
	public void debugSwitchLogsUnderTheGivenTag() {
		// With debug off this logs nothing. After SetDebug only the second call appears, under the
		// new tag.
		activity.QuickSendMessage("Game", "Quiet", "");
		PuzzleRetreatAndroidActivity.SetDebug(true, "GameTag");
		activity.QuickSendMessage("Game", "Loud", "x");
		assertEquals(Arrays.asList("Calling SendMessage:(Game,Loud,x)"), messages("GameTag"));
	}

	@Test
	public void billingIsNeverReportedAvailable() {
		assertFalse(PuzzleRetreatAndroidActivity.IsBillingAvailable());
	}

	@Test
	public void spinnerShowsOnceAtTheGivenHeightUntilHiddenOrPaused() {
		// getIdentifier returns 0 when the MinimalistDialog style is absent, so this checks that
		// the spinner's style exists.
		assertNotEquals(0, activity.getResources().getIdentifier("MinimalistDialog", "style", activity.getPackageName()));
		PuzzleRetreatAndroidActivity.ShowActivityIndicator(400);
		idle();
		MinimalProgressDialog spinner = PuzzleRetreatAndroidActivity.progressDialog;
		assertTrue(spinner.isShowing());
		// For a height of 400 the test expects a window y offset of 320.
		assertEquals(320, spinner.getWindow().getAttributes().y);
		// A second show while the spinner is up keeps the same dialog instead of opening another.
		PuzzleRetreatAndroidActivity.ShowActivityIndicator(100);
		idle();
		assertSame(spinner, PuzzleRetreatAndroidActivity.progressDialog);

		PuzzleRetreatAndroidActivity.HideActivityIndicator();
		idle();
		assertFalse(spinner.isShowing());
		assertNull(PuzzleRetreatAndroidActivity.progressDialog);

		PuzzleRetreatAndroidActivity.ShowActivityIndicator(400);
		idle();
		spinner = PuzzleRetreatAndroidActivity.progressDialog;
		// Pausing dismisses the spinner and clears the static field, just as hiding does.
		controller.pause();
		assertFalse(spinner.isShowing());
		assertNull(PuzzleRetreatAndroidActivity.progressDialog);
	}

	/**
	 * Idles first so that the dialog, shown through the main looper, exists before it is fetched.
	 */
	static AlertDialog latestDialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pressBack(AlertDialog dialog) {
		// A back press is a down event then an up event, and the dialog acts on the pair.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void dialogOkSendsSuccessWhileCancelButtonAndBackSendCancel() {
		PuzzleRetreatAndroidActivity.ShowDialogOKCancel("Quit", "Leave?", "OK", "Cancel", "Menu", "OnQuit");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PuzzleRetreatAndroidActivity.ShowDialog("Undo", "Undo the move?", "Yes", "No", "Menu", "OnUndo", "OnKeep");
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PuzzleRetreatAndroidActivity.ShowDialog("Undo", "Undo the move?", "Yes", "No", "Menu", "OnUndo", "OnKeep");
		AlertDialog dialog = latestDialog();
		// Back counts as the negative choice: it dismisses the dialog and sends the cancel
		// callback.
		pressBack(dialog);
		assertFalse(dialog.isShowing());
		// Each answer is logged as the object name, a dot, the method name and empty parentheses.
		assertEquals(Arrays.asList("Menu.OnQuit()", "Menu.OnKeep()", "Menu.OnKeep()"), messages("Unity"));
	}

	@Test
	public void dialogWithoutCancelLabelStaysOnBack() {
		// With no cancel label, back does nothing and the dialog stays. The three-argument
		// ShowDialogOK has no callback, so its click sends nothing.
		PuzzleRetreatAndroidActivity.ShowDialogOK("Saved", "Progress saved.", "OK", "Menu", "OnSaved");
		AlertDialog dialog = latestDialog();
		pressBack(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PuzzleRetreatAndroidActivity.ShowDialogOK("Hint", "Try the corners.", "OK");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Menu.OnSaved()"), messages("Unity"));
	}

	@Test
	public void facebookLinkOpensTheAppOrTheWebPageOrLogs() {
		// checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
		// link ends in a log line under the activity's TAG.
		shadowOf(activity.getApplication()).checkActivities(true);
		PuzzleRetreatAndroidActivity.OpenFacebookLink();
		assertEquals(Arrays.asList("Unable to open www.facebook.com"), messages(PuzzleRetreatAndroidActivity.TAG));

		shadowOf(activity.getApplication()).checkActivities(false);
		PuzzleRetreatAndroidActivity.OpenFacebookLink();
		// With checks off and the package com.facebook.katana absent, the web page is opened.
		assertEquals("http://www.facebook.com/ExampleGamePage", shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		PuzzleRetreatAndroidActivity.OpenFacebookLink();
		// Once that package is installed, its app link is opened instead of the web page.
		assertEquals("fb://profile/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void queuedMessageFromAnotherThreadArrivesThroughTheHandler() throws Exception {
		// A call from another thread is only posted: nothing is logged until the main looper is
		// idled.
		Thread game = new Thread(() -> activity.QueueSendMessage("Game", "OnQueued", "hello"));
		game.start();
		game.join();
		assertEquals(Arrays.asList(), messages("Unity"));
		idle();
		assertEquals(Arrays.asList("Game.OnQueued(hello)"), messages("Unity"));
	}
}
