/*
 * Country data moves in three steps. A loader reads the JSON text once into a static field,
 * parseItems turns that text into CountryItem objects named for the locale, and getSections groups
 * them by initial, sorts them and caches the result per list and locale. The toll loader falls
 * back from the download to the saved file and then to the bundled raw file. clearCountryList
 * drops both texts and every cached section map, so the next call reloads, while getCountryItem
 * only reads the texts already loaded.
 */
package com.zentetro.ui;

import android.content.Context;

import com.zentetro.GlobalConst;
import com.zentetro.R;
import com.zentetro.utils.EnglishUtils;
import com.zentetro.utils.HangulUtils;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Country lists in index sections, built once and cached: the free-call countries (raw country),
 * the toll countries (downloaded from the country info URL, else the saved copy, else raw
 * country_all) and both together.
 */
public class CountryContainer {

	private static final String THIS_FILE = "GCALL-COUNTRY-CONTAINER";
	private static final String COUNTRY_FILE = "country_info.json";

	/**
	 * Taken from COUNTRY_INFO.SERIAL whenever the toll list is loaded; a failed parse or
	 * clearCountryList leaves the earlier value in place.
	 */
	public static String mCountrySerial = null;

	private static String mCountryUrl = null;
	private static String mFreeList = null;
	private static String mTollList = null;
	/**
	 * Keyed like "toll/<locale>"; callers get the cached map itself, so changing it changes what
	 * later callers see.
	 */
	private static final Map<String, Map<String, ArrayList<CountryItem>>> mSectionLists =
			new HashMap<String, Map<String, ArrayList<CountryItem>>>();

	private static final Comparator<CountryItem> sNameComparator = new Comparator<CountryItem>() {
		// Collator.getInstance uses the default locale, so name order follows the device language
		// rather than the list's locale.
		private final Collator collator = Collator.getInstance();

		public int compare(CountryItem c1, CountryItem c2) {
			return collator.compare(c1.getName(), c2.getName());
		}
	};

	public static void setCountryUrl(String url) {
		mCountryUrl = url;
	}

	public static void clearCountryList() {
		mFreeList = null;
		mTollList = null;
		mSectionLists.clear();
	}

	public static Map<String, ArrayList<CountryItem>> getCountry(Context context, String locale) {
		return getSections("free", locale, parseItems(getFreeList(context), locale));
	}

	public static Map<String, ArrayList<CountryItem>> getAllCountry(Context context, String locale, boolean save) {
		return getSections("toll", locale, parseItems(getTollList(context, save), locale));
	}

	public static Map<String, ArrayList<CountryItem>> getFullCountry(Context context, String locale, boolean save) {
		ArrayList<CountryItem> items = parseItems(getFreeList(context), locale);
		// Free countries are added before toll ones; the merged map is cached under "full", apart
		// from the other two.
		items.addAll(parseItems(getTollList(context, save), locale));
		return getSections("full", locale, items);
	}

	/**
	 * The country whose code begins a number in "+CC..." form; the longest matching code wins.
	 * Null when the number is not in that form or no code matches.
	 */
	public static CountryItem getCountryItem(String number, String locale) {
		if (number == null || !number.startsWith("+")) return null;
		// Only the cached texts are used: before any loader has run, both are null, parseItems
		// yields nothing and the result is null.
		ArrayList<CountryItem> items = parseItems(mFreeList, locale);
		items.addAll(parseItems(mTollList, locale));

		CountryItem found = null;
		for (CountryItem item : items) {
			// startsWith(code, 1) compares right after the "+"; with codes "4" and "44", the
			// number "+4412345" matches both, and "44" wins as the longer.
			if (item.Code != null && item.Code.length() > 0 && number.startsWith(item.Code, 1)
					&& (found == null || item.Code.length() > found.Code.length())) {
				found = item;
			}
		}
		return found;
	}

	private static synchronized String getFreeList(Context context) {
		if (mFreeList == null) {
			// readRaw returns null on failure, which leaves the field null so the next call tries
			// again.
			mFreeList = readRaw(context, R.raw.country);
		}
		return mFreeList;
	}

	/**
	 * The toll list in JSON; its SERIAL becomes mCountrySerial. The free list is read with it, so
	 * that getCountryItem knows both.
	 */
	private static synchronized String getTollList(Context context, boolean save) {
		getFreeList(context);
		if (mTollList == null) {
			String response = null;
			// The network is tried only when the caller asks to save and a URL has been set.
			if (save && mCountryUrl != null && mCountryUrl.length() > 0) {
				response = download(context, mCountryUrl);
				if (response != null && response.length() > 0) {
					try {
						// Each good download overwrites the private copy that later loads fall
						// back to.
						FileOutputStream fos = context.getApplicationContext().openFileOutput(COUNTRY_FILE, Context.MODE_PRIVATE);
						fos.write(response.getBytes("UTF-8"));
						fos.close();
					} catch (Exception e) {
						Log.e(THIS_FILE, "SAVE", e);
					}
				}
			}
			if (response == null || response.length() == 0) {
				try {
					FileInputStream fis = context.getApplicationContext().openFileInput(COUNTRY_FILE);
					response = readAll(fis);
				} catch (Exception e) {
					// A missing or unreadable saved file is not an error; the raw resource is used
					// next.
					response = null;
				}
			}
			if (response == null || response.length() == 0) {
				response = readRaw(context, R.raw.country_all);
			}
			try {
				// The serial is read from whichever source supplied the text; if it is missing,
				// the list is still kept.
				mCountrySerial = new JSONObject(response).getJSONObject("COUNTRY_INFO").getString("SERIAL");
			} catch (Exception e) {
				Log.e(THIS_FILE, "JSON", e);
			}
			// If every source failed this stays null, and the whole chain runs again on the next
			// call.
			mTollList = response;
		}
		return mTollList;
	}

	private static Map<String, ArrayList<CountryItem>> getSections(String list, String locale,
			ArrayList<CountryItem> items) {
		String key = list + "/" + locale;
		Map<String, ArrayList<CountryItem>> sections = mSectionLists.get(key);
		// A hit ignores items, so a newly loaded list for the same key shows only after
		// clearCountryList.
		if (sections != null) return sections;

		boolean korean = locale.equalsIgnoreCase("한국어");
		String[] initials = korean ? HangulUtils.INITIAL_HANGUL_SECTION : EnglishUtils.INITIAL_ENGLISH_SECTION;
		String other = korean ? "기타" : "#";

		sections = new HashMap<String, ArrayList<CountryItem>>();
		// Every initial is present as a key, with a null list until a country lands in it, so
		// callers must skip null sections.
		for (String initial : initials) {
			sections.put(initial, null);
		}
		sections.put(other, null);

		for (CountryItem item : items) {
			String section = korean ? HangulUtils.getHangulChosung(item.getName())
					: EnglishUtils.getEnglishChar(item.getName());
			// Names whose initial is not a section, and the English "#" result, go to the
			// catch-all section.
			if (!sections.containsKey(section) || section.equals("#")) section = other;
			ArrayList<CountryItem> sectionItems = sections.get(section);
			if (sectionItems == null) {
				sectionItems = new ArrayList<CountryItem>();
				sections.put(section, sectionItems);
			}
			sectionItems.add(item);
		}
		for (ArrayList<CountryItem> sectionItems : sections.values()) {
			if (sectionItems != null) Collections.sort(sectionItems, sNameComparator);
		}
		mSectionLists.put(key, sections);
		return sections;
	}

	/** Items of a country list in JSON, named for the locale; none when the list is missing. */
	private static ArrayList<CountryItem> parseItems(String response, String locale) {
		ArrayList<CountryItem> items = new ArrayList<CountryItem>();
		if (response == null) return items;
		try {
			JSONObject jObject = new JSONObject(response);
			JSONObject responseObject = jObject.getJSONObject("RESPONSE");
			if (responseObject.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "ERROR =" + responseObject.getString("RES_DESC"));
				return items;
			}
			JSONObject countryObject = jObject.getJSONObject("COUNTRY_INFO");
			JSONArray itemArray = countryObject.getJSONArray("ITEMS");
			// A missing field throws out of the loop; items already parsed are still returned, so
			// a bad entry cuts the list short.
			for (int i = 0; i < itemArray.length(); i++) {
				JSONObject item = itemArray.getJSONObject(i);
				items.add(new CountryItem(item.getString("NAME_KOR"), item.getString("NAME_ENG"),
						item.getString("CODE"), item.getString("GMT"), item.getString("FLAG"),
						item.getInt("FREE_MOBILE"), item.getInt("FREE_WIRED"), locale));
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
		}
		return items;
	}

	private static String download(Context context, String url) {
		HttpClient httpclient = new HttpsClient(context);
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);
			HttpResponse response = httpclient.execute(httppost);
			// Any failure, network errors included, returns null so that getTollList falls back to
			// the saved file.
			return readAll(response.getEntity().getContent());
		} catch (Exception e) {
			Log.e(THIS_FILE, "DOWNLOAD", e);
		}
		return null;
	}

	private static String readRaw(Context context, int resId) {
		try {
			return readAll(context.getResources().openRawResource(resId));
		} catch (Exception e) {
			Log.e(THIS_FILE, "RAW", e);
		}
		return null;
	}

	private static String readAll(InputStream in) throws java.io.IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// readLine drops line breaks, so the lines are joined end to end; JSON text parses the
			// same either way.
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}
}
