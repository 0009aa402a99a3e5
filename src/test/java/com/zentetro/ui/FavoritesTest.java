/*
 * Tests the Favorites grid, whose slots are filled by picking from the Contacts activity in
 * favorite mode. The pick helper taps a slot, builds the Contacts screen from the started intent,
 * taps a row, and passes its result back. Filled slots are kept in the database and reappear when
 * the screen is rebuilt. A filled slot offers call and SMS, or a delete confirmation while in edit
 * mode.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.db.DBManager;
import com.zentetro.db.FavoritesData;
import com.zentetro.utils.ContactHelper;
import com.zentetro.widgets.ImageStateDrawable;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends AppTest {

	private Favorites favorites;
	private GridView grid;

	/**
	 * Rebuilds the activity and rebinds both fields, so any view obtained before this call belongs
	 * to the old instance.
	 */
	private void open() {
		prefs.setPreferenceStringValue("locale_select", "English");
		favorites = Robolectric.buildActivity(Favorites.class).setup().get();
		grid = (GridView) favorites.findViewById(R.id.favorites_list_view);
	}

	/**
	 * Empty slots give null, which is how the tests check that a slot stayed free.
	 */
	private ContactsData slot(int position) {
		return (ContactsData) grid.getAdapter().getItem(position);
	}

	/** Taps an empty slot and picks the contact on the given row of the picker. */
	private void pick(int position, int contactRow) {
		// The tapped position becomes the slot the picked contact is stored in.
		grid.performItemClick(null, position, position);
		Intent pick = shadowOf(favorites).getNextStartedActivity();
		assertEquals(1, pick.getIntExtra("SelectType", -1));
		Contacts contacts = Robolectric.buildActivity(Contacts.class, pick).setup().get();
		shadowOf((android.widget.ListView) contacts.findViewById(R.id.contacts_list_view)).performItemClick(contactRow);
		shadowOf(favorites).receiveResult(pick, Contacts.RESULT_OK, shadowOf(contacts).getResultIntent());
	}

	@Test
	public void aPickedContactLandsInTheTappedSlotOnce() {
		open();
		pick(4, 1);
		assertEquals("Alice Brown", slot(4).getDisplayName());
		View cell = grid.getAdapter().getView(4, null, grid);
		assertTrue(((ImageView) cell.findViewById(R.id.favorites_user_icon)).getDrawable() instanceof ImageStateDrawable);
		// Outside edit mode the delete badge is hidden.
		assertEquals(View.GONE, cell.findViewById(R.id.favorites_badge_delete).getVisibility());

		// the same contact and number again is refused
		pick(5, 1);
		// Slot 5 stays empty because slot 4 already holds the same contact with the same number.
		assertNull(slot(5));

		// still there when the tab comes back
		open();
		assertEquals("+12125550100", slot(4).getPhoneNumber());
	}

	@Test
	public void aFilledSlotCallsOrTexts() {
		open();
		pick(0, 1);
		grid.performItemClick(null, 0, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, since earlier ones may be from other activity.
		Intent call = sent.get(sent.size() - 1);
		assertEquals("com.zentetro.COMMAND", call.getAction());
		assertEquals("CALL", call.getStringExtra("commnad"));
		assertEquals("+12125550100", call.getStringExtra("call_number"));

		grid.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(favorites).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS address gets the same 00766 and country-code completion as the dialer applies.
		assertEquals("0076612125550100", sms.getStringExtra("address"));
	}

	@Test
	public void editModeDeletesASlotOnYesAndKeepsItOnNo() {
		// the same contact with another number, in an earlier slot
		DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
		// The row inserted with 1 as its first argument appears in slot 1. It carries Alice
		// Brown's contact id but a different number.
		db.insertFavorites(new FavoritesData(1, "Alice Brown", "+12125550111", String.valueOf(ContactHelper
				.getContactsIDByPhoneNumber(RuntimeEnvironment.getApplication(), "+12125550100")), "", "+12125550111", "", "", ""));
		db.close();
		open();
		assertEquals("+12125550111", slot(1).getPhoneNumber());
		// Allowed, unlike the duplicate in the first test, because the number differs from the one
		// in slot 1.
		pick(2, 1);
		favorites.onOptionsItemSelected(new RoboMenuItem(Favorites.MENU_OPTION_EDIT));
		View cell = grid.getAdapter().getView(2, null, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.favorites_badge_delete).getVisibility());

		grid.performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining the confirmation leaves the slot filled.
		assertNotNull(slot(2));

		grid.performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(slot(2));
		// Only the tapped slot is removed; the other entry for the same contact stays.
		assertEquals("+12125550111", slot(1).getPhoneNumber());

		favorites.onOptionsItemSelected(new RoboMenuItem(Favorites.MENU_OPTION_DONE));
		grid.performItemClick(null, 2, 2);
		// After leaving edit mode, tapping the now empty slot opens the picker again.
		assertEquals(Contacts.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
	}
}
