/*
 * Tests the free-call lookup screen, which logs in to a carrier's site and shows the remaining
 * free-call time. The save helper builds the screen, picks a carrier tab, fills the id and
 * password, presses save, and returns the message of the first dialog that is not a progress
 * dialog. On success the result is stored in preferences, and the login flag and user id are
 * cleared on failure or when disabling. Requests made to the server stub are inspected to check
 * how the account was sent.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.stubs.Phone;
import com.zentetro.stubs.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FreeCallInfoTest extends AppTest {

	private FreeCallInfo lookup;

	/** Enters the account on the carrier's tab, saves, and gives the message shown. */
	private String save(int carrier, String id, String password) throws Exception {
		prefs.setPreferenceStringValue("locale_select", "English");
		lookup = Robolectric.buildActivity(FreeCallInfo.class).setup().get();
		lookup.findViewById(carrier).performClick();
		((EditText) lookup.findViewById(R.id.etxt_user_id)).setText(id);
		((EditText) lookup.findViewById(R.id.etxt_user_pw)).setText(password);
		// Clearing old dialogs keeps the wait below from picking up a message from an earlier
		// save.
		ShadowAlertDialog.reset();
		lookup.findViewById(R.id.btn_save).performClick();
		// The login finishes in the background after a progress dialog, so the helper passes
		// Phone.waitFor a condition on the latest dialog.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The last request to the page, which must be over https with no account in its address. */
	private static void assertAccountHidden(String page, String id) {
		String last = null;
		// Keeps the last request whose address contains the page, so only the most recent login is
		// judged.
		for (String request : Server.requests) if (request.contains("://" + page)) last = request;
		assertTrue(last, last.startsWith("https://") && !last.contains(id));
	}

	@Test
	public void aRightKtfAccountGivesTheTimeLeft() throws Exception {
		assertEquals(lookupString(R.string.remain_freecall) + "35m 20s", save(R.id.ktf, "ktuser", "pass1234"));
		assertAccountHidden("cs.show.co.kr/external/", "ktuser");
		assertEquals("35m 20s", prefs.getPreferenceStringValue("remain_free_call"));
		assertTrue(prefs.getPreferenceBooleanValue("login_sucess"));
		assertEquals("ktuser", prefs.getPreferenceStringValue("user_id"));
		// The ktf tab is stored as carrier 0, and skt as 1 below.
		assertEquals("0", prefs.getPreferenceStringValue("carrier"));
	}

	private String lookupString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void wrongKtfAccountsAndAnUnreachableSite() throws Exception {
		assertEquals(lookupString(R.string.fail_wrong_pwd), save(R.id.ktf, "ktuser", "pass12345"));
		assertEquals(lookupString(R.string.fail_wrong_id), save(R.id.ktf, "nobody", "pass1234"));
		// A failed login leaves the login flag false.
		assertFalse(prefs.getPreferenceBooleanValue("login_sucess"));
		Server.stop();
		try {
			// With the server stopped, the lookup reports a connection failure rather than a wrong
			// account.
			assertEquals(lookupString(R.string.fail_to_connect_server), save(R.id.ktf, "ktuser", "pass1234"));
		} finally {
			Server.start();
		}
	}

	@Test
	public void anSktAccountGivesTheTimeThroughItsSession() throws Exception {
		assertEquals(lookupString(R.string.remain_freecall) + "1h 5m", save(R.id.skt, "sktuser", "secret99"));
		assertAccountHidden("m.tworld.co.kr/loginssoservlet", "secret99");
		assertEquals("1", prefs.getPreferenceStringValue("carrier"));
		assertEquals("1h 5m", prefs.getPreferenceStringValue("remain_free_call"));
		// The flag is reset so the next assertion shows that the failed login did not set it.
		prefs.setPreferenceBooleanValue("login_sucess", false);
		assertEquals(lookupString(R.string.fail_wrong_pwd), save(R.id.skt, "sktuser", "secret98"));
		assertFalse(prefs.getPreferenceBooleanValue("login_sucess"));
	}

	@Test
	public void emptyFields() throws Exception {
		prefs.setPreferenceBooleanValue("login_sucess", true);
		prefs.setPreferenceStringValue("user_id", "ktuser");
		assertEquals(lookupString(R.string.disable_freecall), save(R.id.ktf, "", ""));
		// Confirming the dialog logs out and closes the screen, as the next three assertions show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.getPreferenceBooleanValue("login_sucess"));
		assertEquals("", prefs.getPreferenceStringValue("user_id"));
		assertTrue(lookup.isFinishing());

		// With only one field filled, the prompt names the missing field.
		assertEquals(lookupString(R.string.reg_input_user_password), save(R.id.ktf, "ktuser", ""));
		assertEquals(lookupString(R.string.reg_input_user_id), save(R.id.ktf, "", "pass1234"));
	}
}
