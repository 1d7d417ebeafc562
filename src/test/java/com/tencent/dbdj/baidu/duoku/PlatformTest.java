/*
 * Drives the DuoKu sign-in, payment and float-window handling under Robolectric by sending
 * messages through Engine.send, then plays the platform's answers by calling the callbacks that
 * the DkPlatform stub kept. Each test checks three things: the calls recorded in engine.calls, the
 * activities started on aegis, and the latest toast. Every test starts from launch, which builds
 * the activity and attaches the engine whose calls list the assertions read. Some effects, such as
 * the 2005 answer clearing the float callback, are checked only after the main looper has been
 * idled.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	private Aegis aegis;
	private Engine engine;

	@Before
	public void launch() {
		aegis = Engine.launch().get();
		engine = Engine.attach(aegis);
		new MainHandler(Looper.getMainLooper());
	}

	/**
	 * Opening the login page first makes DkPlatform.pageCallBack hold this login's callback, which
	 * then gets the JSON as the platform's answer. Idling the looper afterwards lets work left on
	 * the main thread run before the caller checks the toast or engine.calls.
	 */
	private void answerLogin(String json) {
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_OPEN_LOGIN_PAGE, new Bundle());
		DkPlatform.pageCallBack.onResponse(json);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginOpensTheLoginPageAndReportsSuccessToTheEngine() {
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_OPEN_LOGIN_PAGE, new Bundle());
		Intent intent = shadowOf(aegis).getNextStartedActivity();
		assertEquals(DKContainerActivity.class.getName(), intent.getComponent().getClassName());
		// The login page is opened with function code 1001, read with a default of 0 so that a
		// missing extra fails the check.
		assertEquals(1001, intent.getIntExtra("function_code", 0));
		// Clearing the float callback here lets the later assertNotNull prove that the 1021 answer
		// sets it again, and not an earlier step.
		DkPlatform.suspendWindowCallBack = null;

		DkPlatform.pageCallBack.onResponse("{\"state_code\":1021,\"user_name\":\"tom\",\"user_id\":42,\"user_sessionid\":\"s1\"}");
		// The record holds the id 42, the session s1, an empty field and the name tom, followed by
		// StartLogin.
		assertEquals(Arrays.asList("LoginSuccess 42 s1  tom", "StartLogin"), engine.calls);
		assertNotNull(DkPlatform.suspendWindowCallBack);
	}

	@Test
	public void loginAnswers() {
		answerLogin("{\"state_code\":1106}");
		assertEquals("用户取消登录", ShadowToast.getTextOfLatestToast());
		// A 1106 answer only shows the toast and records no engine call.
		assertTrue(engine.calls.isEmpty());

		answerLogin("{\"state_code\":1004}");
		assertEquals(Collections.singletonList("ExitGameToStart"), engine.calls);

		// Cleared so that the next checks see only what the following answers record.
		engine.calls.clear();
		answerLogin("not an answer");
		answerLogin("{\"state_code\":1099,\"user_name\":\"tom\",\"user_id\":42,\"user_sessionid\":\"s1\"}");
		// Text that is not JSON and an unknown state code such as 1099 both leave engine.calls
		// empty.
		assertTrue(engine.calls.isEmpty());

		answerLogin("{\"state_code\":1021,\"user_name\":\"tom\",\"user_id\":5}");
		// Without user_sessionid the session and the field after it stay empty, giving three
		// spaces between 5 and tom; get(0) is this answer because the list was empty before it.
		assertEquals("fields after a missing one keep their defaults", "LoginSuccess 5   tom", engine.calls.get(0));
	}

	/**
	 * Sends a charge message with the server id, the role name "role", the amount and the diamond
	 * count, and returns the intent of the activity that the message started.
	 */
	private Intent charge(int serverId, int amount, int diamond) {
		Bundle b = new Bundle();
		b.putInt(MESSAGE_STRUCT.MSG_LOGIN_SERVER_ID, serverId);
		b.putString(MESSAGE_STRUCT.MSG_ROLE_NAME, "role");
		b.putInt(MESSAGE_STRUCT.MSG_CHARGE_NUM, amount);
		b.putInt(MESSAGE_STRUCT.MSG_DIAMOND, diamond);
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_OPEN_CHARGE_PAGE, b);
		return shadowOf(aegis).getNextStartedActivity();
	}

	@Test
	public void rechargeOpensThePayCenterWithTheOrder() {
		// The uid ends up in the pay description checked below.
		engine.uid = "12345";
		Intent intent = charge(3, 6, 60);
		assertEquals(DKPaycenterActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2001, intent.getIntExtra("function_code", 0));
		// With server id 3, amount 6 and 60 diamonds, the intent carries the amount "6", the ratio
		// "10", the description "3&uid=12345" and the name "60钻石".
		assertEquals("6", intent.getStringExtra("cp_amount"));
		assertEquals("10", intent.getStringExtra("cp_exchange_ratio"));
		assertEquals("3&uid=12345", intent.getStringExtra("cp_pay_desc"));
		assertEquals("60钻石", intent.getStringExtra("cp_gamebi_name"));
		String order = intent.getStringExtra("cp_order_id");
		assertTrue(order.matches("[0-9a-f]{32}"));
		// A second charge with the same arguments gets a different 32-digit hex order id, so the
		// id does not depend only on these inputs.
		assertNotEquals(order, charge(3, 6, 60).getStringExtra("cp_order_id"));
		shadowOf(Looper.getMainLooper()).idle();
		// The stub pay center never answers, so even after idling nothing reaches the engine.
		assertTrue("no payment is reported by itself", engine.calls.isEmpty());
	}

	@Test
	public void floatButtonAndAccountMessages() {
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_SHOW_FLOAT_BUTTON, new Bundle());
		assertNotNull(DkPlatform.suspendWindowCallBack);
		DkPlatform.suspendWindowCallBack.onResponse("{\"state_code\":2004}");
		// A 2004 answer records nothing.
		assertTrue(engine.calls.isEmpty());
		DkPlatform.suspendWindowCallBack.onResponse("{\"state_code\":2005}");
		assertEquals(Collections.singletonList("ExitGameToStart"), engine.calls);
		shadowOf(Looper.getMainLooper()).idle();
		// The 2005 answer records ExitGameToStart at once, but the callback is cleared only after
		// the looper runs.
		assertNull("2005 hides the float button", DkPlatform.suspendWindowCallBack);

		Engine.send(MESSAGE_TYPE.THIRD_PARTY_SHOW_FLOAT_BUTTON, new Bundle());
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_HIDE_FLOAT_BUTTON, new Bundle());
		assertNull(DkPlatform.suspendWindowCallBack);
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_SHOW_FLOAT_BUTTON, new Bundle());
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_LOGOUT, new Bundle());
		// Hide and logout each clear the float callback again.
		assertNull(DkPlatform.suspendWindowCallBack);

		Engine.send(MESSAGE_TYPE.THIRD_PARTY_ENTER_GAME, new Bundle());
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_CHANGE_ACCOUNT, new Bundle());
		Engine.send(MESSAGE_TYPE.THIRD_PARTY_DESTORY_GAME, new Bundle());
		Engine.send(MESSAGE_TYPE.SET_EDITTEXT_VISIBLE_FLAG, new Bundle());
		// The one call is the earlier ExitGameToStart, so these four messages add nothing to
		// engine.calls.
		assertEquals(1, engine.calls.size());
	}

	@Test
	public void platformHandleForwardsToItsDelegate() {
		PlatformHandle handle = PlatformHandle.getInstance();
		assertTrue(handle.currentThridPartyInstance() instanceof DuoKuHandleManager);
		// A one-element array lets the anonymous delegate count calls, because it can only capture
		// effectively final locals.
		int[] calls = new int[1];
		PlatformHandleDelegate delegate = new PlatformHandleDelegate() {
			@Override public void clean() { calls[0]++; }
			@Override public void initializeSDK() { calls[0]++; }
			@Override public void openLoginPage() { }
			@Override public void openChargePage(int payType, String serverId, int roleID, int eleCoin) { }
			@Override public String getSid() { return "sid"; }
			@Override public boolean onCreateOptionsMenu(android.view.Menu menu) { return true; }
			@Override public void onPause() { calls[0]++; }
			@Override public void onResume() { calls[0]++; }
		};
		handle.init(delegate);
		assertSame(handle, PlatformHandle.getInstance());
		assertEquals("sid", handle.GetSid());
		assertTrue(handle.onCreateOptionsMenu(null));
		// onOptionsItemSelected gives false even though a delegate is set.
		assertFalse(handle.onOptionsItemSelected(null));
		handle.onPause();
		handle.onResume();
		handle.clean();
		// Only pause, resume and clean are called directly, so the fourth count comes from a
		// counted delegate method that the handle calls itself.
		assertEquals(4, calls[0]);

		handle.init(null);
		assertNull(handle.GetSid());
		assertFalse(handle.onCreateOptionsMenu(null));
		handle.clean();
		// With a null delegate the sid is null, the menu call gives false, and clean reaches no
		// delegate, so the count stays 4.
		assertEquals(4, calls[0]);
	}
}
