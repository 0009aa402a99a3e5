/*
 * Drives the Contacts picker under Robolectric and checks what it lists and what it returns. Each
 * test stores a locale, builds the activity with a SelectType extra, and reads rows through the
 * list view's adapter. Header positions render as TextViews, and the other positions hold
 * ContactsData. Taps go through performItemClick, and the answer is read from the activity's
 * result Intent: SelectType 0 yields PhoneNumber and displayName, and SelectType 1 yields
 * FavoritesData fields. The contact list in ContactsDataContainer is reached through static
 * members, so some tests reset it before opening a new instance.
 */
package com.zentetro.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.db.FavoritesData;
import com.zentetro.stubs.Phone;
import com.zentetro.utils.ContactHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

	/**
	 * setup() carries the activity through create, start and resume in one call, so the locale
	 * preference must be written before the build, or the list is sectioned for the old locale.
	 */
	private Contacts open(String locale, int selectType) {
		prefs.setPreferenceStringValue("locale_select", locale);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Contacts.class).putExtra("SelectType", selectType);
		return Robolectric.buildActivity(Contacts.class, intent).setup().get();
	}

	private static ListView rows(Contacts c) {
		return (ListView) c.findViewById(R.id.contacts_list_view);
	}

	private static String name(Contacts c, int position) {
		return ((ContactsData) rows(c).getAdapter().getItem(position)).getDisplayName();
	}

	/**
	 * Asks the adapter for a fresh view at the given position and casts it to TextView, so it only
	 * works on header positions.
	 */
	private static String header(Contacts c, int position) {
		return ((TextView) rows(c).getAdapter().getView(position, null, rows(c))).getText().toString();
	}

	@Test
	public void aTappedContactIsReturnedForDialing() {
		Contacts contacts = open("English", 0);
		// international numbers: A Alice Brown, Z Zed Young, # 123 Taxi and 김철수
		assertEquals("A", header(contacts, 0));
		assertEquals("Alice Brown", name(contacts, 1));
		shadowOf(rows(contacts)).performItemClick(1);
		Intent result = shadowOf(contacts).getResultIntent();
		assertEquals("+12125550100", result.getStringExtra("PhoneNumber"));
		assertEquals("Alice Brown", result.getStringExtra("displayName"));
	}

	@Test
	public void aTappedContactIsReturnedAsAFavorite() {
		Contacts contacts = open("English", 1);
		// Rows run A header 0, Alice Brown 1, Z header 2, Zed Young 3, so row 3 is Zed Young.
		shadowOf(rows(contacts)).performItemClick(3);
		Intent result = shadowOf(contacts).getResultIntent();
		assertEquals("Zed Young", result.getStringExtra(FavoritesData.FIELD_DISPLAYNAME));
		assertEquals("0044 20 7555 0199", result.getStringExtra(FavoritesData.FIELD_PHONENUMBER));
		// The number comes back exactly as stored, spaces included, in both the phone-number field
		// and FIELD1.
		assertEquals("0044 20 7555 0199", result.getStringExtra(FavoritesData.FIELD_FIELD1));
		// the contact's own id, as the phone's lookup of the number gives it
		assertEquals(String.valueOf(ContactHelper.getContactsIDByPhoneNumber(RuntimeEnvironment.getApplication(), "+442075550199")),
				result.getStringExtra(FavoritesData.FIELD_UID));
	}

	@Test
	public void theButtonsSwitchBetweenDomesticAndInternationalNumbers() {
		Contacts contacts = open("English", 0);
		// Seven rows: headers A, Z and #, plus Alice Brown, Zed Young, 123 Taxi and 김철수.
		assertEquals(7, rows(contacts).getAdapter().getCount());
		contacts.findViewById(R.id.btn_domestic_contacts).performClick();
		// The domestic list is one header and 박영희, so the contact sits at position 1.
		assertEquals(2, rows(contacts).getAdapter().getCount());
		assertEquals("박영희", name(contacts, 1));
		contacts.findViewById(R.id.btn_international_contacts).performClick();
		assertEquals(7, rows(contacts).getAdapter().getCount());

		// roaming starts on the domestic side
		Phone.setNetworkCountry("us");
		// Clearing the static loaded flag stops the next instance from reusing a list built before
		// the network country changed.
		ContactsDataContainer.mLoadContacts = false;
		assertEquals(2, rows(open("English", 0)).getAdapter().getCount());
	}

	@Test
	public void searchByNameAndByInitialConsonants() {
		Contacts contacts = open("English", 0);
		EditText search = (EditText) contacts.findViewById(R.id.contacts_search);
		search.setText("you");
		// Search results carry no headers, so the single match for lower-case you, Zed Young, is
		// at position 0.
		assertEquals(1, rows(contacts).getAdapter().getCount());
		assertEquals("Zed Young", name(contacts, 0));

		search.setText("ㄱㅊ");
		assertEquals(1, rows(contacts).getAdapter().getCount());
		shadowOf(rows(contacts)).performItemClick(0);
		assertEquals("+8613800138000", shadowOf(contacts).getResultIntent().getStringExtra("PhoneNumber"));

		// a button puts a full list back, and a tap is resolved against it
		search.setText("ali");
		contacts.findViewById(R.id.btn_domestic_contacts).performClick();
		// Row 1 of the full domestic list is 박영희, after its header. Its dashed number shows that
		// the tap ignored the ali results.
		shadowOf(rows(contacts)).performItemClick(1);
		assertEquals("010-5550-1111", shadowOf(contacts).getResultIntent().getStringExtra("PhoneNumber"));
	}

	@Test
	public void namesFallInTheirLocalesSections() {
		Phone.contacts.addContact("꽃님", "+821055502222");
		Contacts korean = open("한국어", 0);
		// ㄱ 김철수 and 꽃님 (ㄲ folds to ㄱ), then the catch-all with 123 Taxi, Alice Brown and Zed Young
		assertEquals("ㄱ", header(korean, 0));
		assertEquals("김철수", name(korean, 1));
		assertEquals("꽃님", name(korean, 2));
		assertEquals("기타", header(korean, 3));
		assertEquals(7, rows(korean).getAdapter().getCount());
		// Jumping to the catch-all section selects its header row at position 3.
		korean.onTrigger("기타");
		assertEquals(3, rows(korean).getSelectedItemPosition());

		// Dropping the list built for Korean sections lets the English instance section the names
		// anew.
		ContactsDataContainer.clearContactsList();
		Contacts english = open("English", 0);
		// English order is A, Alice Brown, Z, Zed Young, then # at 4 and 123 Taxi at 5, followed
		// by 김철수 and 꽃님.
		assertEquals("#", header(english, 4));
		assertEquals("123 Taxi", name(english, 5));
	}

	@Test
	public void addingAContactFromTheMenuReloadsTheList() {
		Contacts contacts = open("English", 0);
		EditText search = (EditText) contacts.findViewById(R.id.contacts_search);
		search.setText("zed");
		contacts.onOptionsItemSelected(new RoboMenuItem(Contacts.MENU_OPTION_ADD));
		Intent insert = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// The contact must exist before the RESULT_OK result arrives, because that result triggers
		// the reload.
		Phone.contacts.addContact("Bob Stone", "+441234567890");
		shadowOf(contacts).receiveResult(insert, Contacts.RESULT_OK, null);
		// Nine rows: A, Alice Brown, B, Bob Stone, Z, Zed Young, #, 123 Taxi, 김철수. That puts Bob
		// Stone at 3, even though the search box still holds zed.
		assertEquals(9, rows(contacts).getAdapter().getCount());
		assertEquals("Bob Stone", name(contacts, 3));
		// the full list is back, and a tap is resolved against it
		shadowOf(rows(contacts)).performItemClick(3);
		assertEquals("+441234567890", shadowOf(contacts).getResultIntent().getStringExtra("PhoneNumber"));
		search.setText("bob");
		assertEquals(1, rows(contacts).getAdapter().getCount());
		assertEquals("Bob Stone", name(contacts, 0));
	}

	@Test
	public void directNumbersAreAddedAndRemoved() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertNull(ContactHelper.getContactsNameByPhoneNumber(app, "+33155501234"));
		assertTrue(ContactHelper.addDirectNumber(app, "Paris Office", "+33155501234"));
		// The lookup finds the stored number even when the query is written with spaces.
		assertEquals("Paris Office", ContactHelper.getContactsNameByPhoneNumber(app, "+33 1 5550 1234"));
		assertTrue(ContactHelper.removeDirectNumber(app, "Paris Office", "+33155501234"));
		assertNull(ContactHelper.getContactsNameByPhoneNumber(app, "+33155501234"));
		// Removing a number that was never added reports false rather than throwing.
		assertFalse(ContactHelper.removeDirectNumber(app, "Nobody", "+33155509999"));
	}
}
