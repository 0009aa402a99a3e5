/*
 * Exercises the CountryList picker and the static CountryContainer that feeds it. Tests open the
 * activity for a locale and read sectioned rows, where headers render as TextViews and items are
 * CountryItem. The picker returns the tapped country as COUNTRY_* extras and finishes. Two buttons
 * swap between a free-call list and a toll list, and roaming shows both merged. The last tests
 * call CountryContainer directly: one checks prefix matching, and one checks where the toll list
 * comes from, clearing its cached lists between loads.
 */
package com.zentetro.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.stubs.Phone;
import com.zentetro.stubs.Server;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CountryTest extends AppTest {

	/**
	 * The locale has to be stored before setup(), since section letters depend on it.
	 */
	private CountryList open(String locale) {
		prefs.setPreferenceStringValue("locale_select", locale);
		return Robolectric.buildActivity(CountryList.class).setup().get();
	}

	private static ListView rows(CountryList list) {
		return (ListView) list.findViewById(R.id.country_list_view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedCountryIsReturned() {
		CountryList list = open("English");
		// a list made meanwhile leaves this one's rows alone
		new CountryListAdapter(list).setData(CountryContainer.getAllCountry(list, "English", false));
		// English free-call list: C China, H Hong Kong, S Singapore, T Taiwan, U United States
		shadowOf(rows(list)).performItemClick(3);
		Intent result = shadowOf(list).getResultIntent();
		assertTrue(list.isFinishing());
		assertEquals("Hong Kong", result.getStringExtra("COUNTRY_NAME"));
		assertEquals("852", result.getStringExtra("COUNTRY_CODE"));
		assertEquals("flag_hong_kong", result.getStringExtra("COUNTRY_FLAG"));
		assertEquals("+0800", result.getStringExtra("COUNTRY_GMT"));
		// The expected time is computed from the same gmt offset with a throwaway item, so the
		// check does not depend on the clock.
		assertEquals(new CountryItem("", "", "", "+0800", "", 0, 0, "").getGmtTime("+0800"), result.getStringExtra("COUNTRY_TIME"));
	}

	@Test
	public void theButtonsSwitchListsAndRoamingShowsTheFullList() {
		CountryList list = open("English");
		// Ten rows: headers C, H, S, T, U, each followed by one country.
		assertEquals(10, rows(list).getAdapter().getCount());
		list.findViewById(R.id.btn_all_country).performClick();
		// toll list: G Germany, Guam; J Japan; P Philippines; U United Kingdom; V Viet Nam
		assertEquals(11, rows(list).getAdapter().getCount());
		// Position 0 is the G header, so Germany is the first country at 1.
		assertEquals("Germany", ((CountryItem) rows(list).getAdapter().getItem(1)).getName());
		list.findViewById(R.id.btn_country).performClick();
		assertEquals(10, rows(list).getAdapter().getCount());

		Phone.setNetworkCountry("us");
		CountryList roaming = open("English");
		assertEquals(View.GONE, roaming.findViewById(R.id.select_country_type).getVisibility());
		// Both lists merged give 20 rows, not 21, because United States and United Kingdom share
		// one U header.
		assertEquals(20, rows(roaming).getAdapter().getCount());
	}

	@Test
	public void aSearchFiltersAndATapResolvesAgainstTheSearchList() {
		CountryList list = open("English");
		((EditText) list.findViewById(R.id.country_search)).setText("sing");
		// Search results have no header rows, so the match is alone at 0.
		assertEquals(1, rows(list).getAdapter().getCount());
		shadowOf(rows(list)).performItemClick(0);
		assertEquals("Singapore", shadowOf(list).getResultIntent().getStringExtra("COUNTRY_NAME"));

		CountryList byCode = open("English");
		((EditText) byCode.findViewById(R.id.country_search)).setText("886");
		// The search also matches on dialing code, so 886 finds Taiwan.
		assertEquals(1, rows(byCode).getAdapter().getCount());
		assertEquals("Taiwan", ((CountryItem) rows(byCode).getAdapter().getItem(0)).getName());
		// a button puts a full list back, and a tap is resolved against it
		byCode.findViewById(R.id.btn_all_country).performClick();
		// Row 1 of the restored toll list is Germany, which shows the tap used the full list.
		shadowOf(rows(byCode)).performItemClick(1);
		assertEquals("Germany", shadowOf(byCode).getResultIntent().getStringExtra("COUNTRY_NAME"));
	}

	@Test
	public void sectionsFollowTheLocaleAndTheIndexJumpsToAHeader() {
		CountryList english = open("English");
		ListView rows = rows(english);
		assertEquals("C", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
		assertEquals("H", ((TextView) rows.getAdapter().getView(2, null, rows)).getText().toString());
		View row = rows.getAdapter().getView(3, null, rows);
		assertEquals("Hong Kong", text(row, R.id.country_name));
		// The code is displayed with a leading plus, while the result extra carries it bare.
		assertEquals("+852", text(row, R.id.country_code));
		assertEquals(R.drawable.flag_hong_kong,
				shadowOf(((ImageView) row.findViewById(R.id.country_flag_icon)).getDrawable()).getCreatedFromResId());
		english.onTrigger("T");
		// Positions run C 0, China 1, H 2, Hong Kong 3, S 4, Singapore 5, so the T header is at 6.
		assertEquals(6, rows.getSelectedItemPosition());

		CountryList korean = open("한국어");
		rows = rows(korean);
		// 대만 (ㄷ), 미국 (ㅁ), 싱가포르 (ㅅ), 중국 (ㅈ), 홍콩 (ㅎ)
		assertEquals("ㄷ", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
		assertEquals("대만", ((CountryItem) rows.getAdapter().getItem(1)).getName());
		// Each Korean section is one header plus one name, so the fifth header, ㅎ, falls at 8.
		assertEquals("ㅎ", ((TextView) rows.getAdapter().getView(8, null, rows)).getText().toString());
	}

	@Test
	public void getCountryItemPicksTheLongestCode() {
		// Loads the lists the static getCountryItem searches; without this the lookups have
		// nothing to match.
		CountryContainer.getFullCountry(RuntimeEnvironment.getApplication(), "English", false);
		// Both 1 and 1671 are prefixes of the number, and the longer code wins, giving Guam.
		assertEquals("Guam", CountryContainer.getCountryItem("+16715550100", "English").getName());
		assertEquals("United States", CountryContainer.getCountryItem("+12125550100", "English").getName());
		assertNull(CountryContainer.getCountryItem("+99912345", "English"));
		// A number without the leading plus matches no country.
		assertNull(CountryContainer.getCountryItem("12125550100", "English"));
	}

	@Test
	public void theTollListIsDownloadedWhenMarkedElseSavedElseRaw() throws Exception {
		Server.stop();
		try {
			// The URL is set while the server is down, so the download cannot succeed and the raw
			// list is used.
			CountryContainer.setCountryUrl("http://app.callservice.example/cn/country.json");
			Map<String, ArrayList<CountryItem>> raw = CountryContainer.getAllCountry(RuntimeEnvironment.getApplication(), "English", true);
			// In the raw list Germany is at 0 under G, so Guam is at 1.
			assertEquals("Guam", raw.get("G").get(1).getName());
			assertEquals("201210020001", CountryContainer.mCountrySerial);
		} finally {
			Server.start();
		}
		// The cached lists must be dropped, or the next call returns the raw list again without
		// downloading.
		CountryContainer.clearCountryList();
		Map<String, ArrayList<CountryItem>> downloaded = CountryContainer.getAllCountry(RuntimeEnvironment.getApplication(), "English", true);
		assertEquals("Australia", downloaded.get("A").get(0).getName());
		assertEquals("201312010001", CountryContainer.mCountrySerial);

		// without the download the saved copy is used
		CountryContainer.clearCountryList();
		// With no URL and false as the last argument, nothing is fetched, and the copy saved by
		// the download above is loaded.
		CountryContainer.setCountryUrl(null);
		Map<String, ArrayList<CountryItem>> saved = CountryContainer.getAllCountry(RuntimeEnvironment.getApplication(), "English", false);
		assertEquals("Australia", saved.get("A").get(0).getName());
	}
}
