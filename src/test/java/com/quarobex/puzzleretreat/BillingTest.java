/*
 * Drives the activity's billing calls through IabHelper against an InAppBillingService bound for
 * the Play Store's billing intent, and checks what the game is told by reading "Unity" log lines.
 * bindStore gives each test a fresh key pair, store and activity. The public key passed to
 * initInAppPurchases decides whether the store's signatures verify. Inventory comes back from a
 * worker thread, so inventory() polls the log while idling the main looper.
 */
package com.quarobex.puzzleretreat;

import static com.quarobex.puzzleretreat.PuzzleRetreatAndroidActivityTest.idle;
import static com.quarobex.puzzleretreat.PuzzleRetreatAndroidActivityTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The store jobs as the game's scripts call them, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The action IabHelper's setup binds; the shadow application answers it with the store.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	Application app = RuntimeEnvironment.getApplication();
	KeyPair keys;
	InAppBillingService store;
	ActivityController<PuzzleRetreatAndroidActivity> controller;
	PuzzleRetreatAndroidActivity activity;

	@Before
	public void bindStore() throws Exception {
		keys = newKeys();
		store = new InAppBillingService(app, keys.getPrivate(),
				new String[] {"hint_pack", "Hint pack", "$0.99"}, new String[] {"full_game", "Full game", "$2.99"});
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		controller = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup();
		activity = controller.get();
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static void initInAppPurchases(KeyPair keys) {
		// level_pack is asked for, but the store is built with only hint_pack and full_game.
		PuzzleRetreatAndroidActivity.InitInAppPurchases(new String[] {"hint_pack", "full_game", "level_pack"},
				Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "Store", "OnInventory", "OnStoreFailed");
	}

	/** Waits for the inventory query's thread; returns the JSON of the count-th OnInventory message. */
	static JSONObject inventory(int count) throws Exception {
		List<String> sent = messages("Unity");
		// Polls for up to 300 rounds of 10 ms. If fewer than count lines arrive, the get below
		// fails with an index error instead of a timeout message.
		for (int i = 0; i < 300 && sent.size() < count; i++) {
			Thread.sleep(10);
			idle();
			sent = messages("Unity");
		}
		String message = sent.get(count - 1);
		assertTrue(message, message.startsWith("Store.OnInventory("));
		// Strips the "Store.OnInventory(" prefix and the closing parenthesis, leaving the JSON
		// argument.
		return new JSONObject(message.substring("Store.OnInventory(".length(), message.length() - 1));
	}

	/** Hands the buy flow's result back to the activity, as Android does. */
	void finishPurchaseFlow(String sku) {
		ShadowActivity screen = shadowOf(activity);
		Instrumentation.ActivityResult result = store.purchaseResult(sku);
		// Robolectric only records the intent sender request, so its request code is read back and
		// the store's answer is delivered as the activity's result.
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
	}

	@Test
	public void inventoryListsKnownDetailsWithPurchasedAndCancelled() throws Exception {
		// The test expects state 0 under "purchased" and state 2 under "cancelled", and two
		// details because level_pack is unknown to the store.
		store.recordPurchase("hint_pack", 0);
		store.recordPurchase("full_game", 2);
		initInAppPurchases(keys);
		JSONObject inventory = inventory(1);
		assertEquals(2, inventory.getJSONArray("skuDetails").length());
		assertEquals("Hint pack", inventory.getJSONArray("skuDetails").getJSONObject(0).getString("title"));
		assertEquals("[\"hint_pack\"]", inventory.getJSONArray("purchased").toString());
		assertEquals("[\"full_game\"]", inventory.getJSONArray("cancelled").toString());
	}

	@Test
	public void setupWithNoStoreSendsTheFailCode() {
		// bindService now returns false, so setup fails synchronously with code 3 and no idling is
		// needed.
		shadowOf(app).declareActionUnbindable(BIND);
		initInAppPurchases(keys);
		assertEquals(Arrays.asList("Store.OnStoreFailed(3)"), messages("Unity"));
	}

	@Test
	public void purchaseFailsUnpaidOrUnknownAndSucceedsOncePaid() throws Exception {
		initInAppPurchases(keys);
		inventory(1);
		PuzzleRetreatAndroidActivity.MakePurchase("hint_pack", "OnBought", "OnNotBought");
		// The test expects this result under request code 7 to send nothing, since only four lines
		// are expected in all: one inventory and three purchase answers.
		shadowOf(activity).callOnActivityResult(7, android.app.Activity.RESULT_OK, new Intent());
		// With nothing recorded as paid, the test expects this flow to end in responseCode 1, the
		// user-cancel code.
		finishPurchaseFlow("hint_pack");
		// The store refuses the buy intent for level_pack, so launchPurchaseFlow reports its code
		// 4 at once with no activity result.
		PuzzleRetreatAndroidActivity.MakePurchase("level_pack", "OnBought", "OnNotBought");
		store.recordPurchase("hint_pack", 0);
		PuzzleRetreatAndroidActivity.MakePurchase("hint_pack", "OnBought", "OnNotBought");
		finishPurchaseFlow("hint_pack");

		List<String> sent = messages("Unity");
		assertEquals("Store.OnNotBought({\"responseCode\":1,\"productId\":\"hint_pack\"})", sent.get(1));
		assertEquals("Store.OnNotBought({\"responseCode\":4,\"productId\":\"level_pack\"})", sent.get(2));
		assertTrue(sent.get(3), sent.get(3).startsWith("Store.OnBought({\"orderId\""));
		assertEquals(4, sent.size());
	}

	@Test
	public void purchaseWithABadSignatureIsRefused() throws Exception {
		store.recordPurchase("hint_pack", 0);
		// An unrelated pair means no signature verifies, so the owned purchase is dropped from
		// inventory and the purchase ends in -1003.
		initInAppPurchases(newKeys());
		assertEquals(0, inventory(1).getJSONArray("purchased").length());
		PuzzleRetreatAndroidActivity.MakePurchase("hint_pack", "OnBought", "OnNotBought");
		finishPurchaseFlow("hint_pack");
		assertEquals("Store.OnNotBought({\"responseCode\":-1003,\"productId\":\"hint_pack\"})", messages("Unity").get(1));
	}

	@Test
	public void redownloadWorksFromAThreadWithNoLooperOnlyWhileSetUp() throws Exception {
		String[] skus = {"full_game"};
		// Called before InitInAppPurchases this sends nothing, since inventory(1) then finds the
		// inventory as the first line.
		PuzzleRetreatAndroidActivity.RedownloadProductList(skus, true);
		initInAppPurchases(keys);
		inventory(1);
		// A plain Thread has no Looper, yet the inventory still arrives because IabHelper posts
		// through its main-looper handler.
		Thread game = new Thread(() -> PuzzleRetreatAndroidActivity.RedownloadProductList(skus, false));
		game.start();
		game.join();
		// With false, the second inventory carries no sku details.
		assertEquals(0, inventory(2).getJSONArray("skuDetails").length());

		controller.pause().stop().destroy();
		// The test expects destroying the activity to unbind exactly one connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// With mService cleared by dispose, queryInventoryAsync returns without calling a
		// listener, so the count stays at two.
		PuzzleRetreatAndroidActivity.RedownloadProductList(skus, true);
		Thread.sleep(100);
		idle();
		assertEquals(2, messages("Unity").size());
	}
}
