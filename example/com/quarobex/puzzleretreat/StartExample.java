/*
 * Runs the activity under Robolectric and calls its static entry points in the order a game script
 * would, printing every log line. The shadow application answers the billing bind intent with an
 * InAppBillingService built from one RSA pair. After each step, idle() drives the main looper so
 * that posted callbacks, dialogs and the spinner run before the next step reads what they did.
 */
package com.quarobex.puzzleretreat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part under Robolectric. Android starts the activity, the store
 * stand-in is bound with two products, and the static methods are called as a game script calls
 * them. Everything logged is printed: "Unity" lines are what the game receives, "FlurryAgent"
 * lines what the analytics service receives. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		// ShadowLog otherwise keeps messages only in memory for getLogsForTag; this also echoes
		// each one to standard output as it is logged.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// One pair serves both sides: the store gets the private half and InitInAppPurchases gets
		// the public half, so IabHelper's signature check can pass for what this store signs.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		InAppBillingService store = new InAppBillingService(app, keys.getPrivate(),
				new String[] {"hint_pack", "Hint pack", "$0.99"}, new String[] {"full_game", "Full game", "$2.99"});
		// Robolectric answers bindService for exactly this action and package with the given
		// service, so IabHelper's setup binds to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		// setup() takes the activity through create, start and resume, so the static methods below
		// find a live instance.
		ActivityController<PuzzleRetreatAndroidActivity> controller =
				Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup();
		PuzzleRetreatAndroidActivity activity = controller.get();
		ShadowActivity screen = shadowOf(activity);

		PuzzleRetreatAndroidActivity.SetDebug(true, "PuzzleRetreat");
		PuzzleRetreatAndroidActivity.InitFlurryKey("2");
		PuzzleRetreatAndroidActivity.FlurryLogEventWithDictionary("LevelComplete",
				new String[] {"level", "moves"}, new String[] {"12", "34"});

		PuzzleRetreatAndroidActivity.InitInAppPurchases(new String[] {"hint_pack", "full_game"},
				Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "Store", "OnInventory", "OnStoreFailed");
		// Inventory is built on a worker thread and then posted to the main looper, so the loop
		// alternates sleeping and idling. It stops once two "Unity" lines exist or after 300
		// rounds of 10 ms, about three seconds.
		for (int i = 0; i < 300 && ShadowLog.getLogsForTag("Unity").size() < 2; i++) {
			Thread.sleep(10);
			idle();
		}

		PuzzleRetreatAndroidActivity.MakePurchase("hint_pack", "OnPurchased", "OnPurchaseFailed");
		// Robolectric only records the intent sender request, so the store's answer for the sku is
		// handed back by hand under the request code the activity last used.
		Instrumentation.ActivityResult result = store.purchaseResult("hint_pack");
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());

		PuzzleRetreatAndroidActivity.ShowDialogOKCancel("Quit", "Leave the puzzle?", "OK", "Cancel", "Menu", "OnQuit");
		idle();
		// The idle before the click lets the dialog appear; the idle after it lets anything posted
		// by the click run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		PuzzleRetreatAndroidActivity.ShowActivityIndicator(400);
		idle();
		System.out.println("Spinner showing: " + PuzzleRetreatAndroidActivity.progressDialog.isShowing());
		PuzzleRetreatAndroidActivity.HideActivityIndicator();
		idle();
		// The activity test expects the static field to be null once the spinner is hidden, so
		// this prints null.
		System.out.println("Spinner after hiding: " + PuzzleRetreatAndroidActivity.progressDialog);

		PuzzleRetreatAndroidActivity.ShowShareList("Share with", "Level 12", "I solved level 12!");
		Intent chooser = screen.getNextStartedActivity();
		// The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's extras carry
		// the subject and text.
		System.out.println("Share: " + chooser + " of " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getExtras());
		PuzzleRetreatAndroidActivity.OpenFacebookLink();
		System.out.println("Facebook: " + screen.getNextStartedActivity());

		// The queued message reaches the log only after the main looper is idled.
		activity.QueueSendMessage("Game", "OnQueued", "hello");
		idle();
		// Tearing down the activity also unbinds the billing connection, as BillingTest checks.
		controller.pause().stop().destroy();
	}

	/**
	 * Posted work waits until this is called, as the queued-message test shows.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
