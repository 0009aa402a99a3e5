/*
 * Lets the user pick a contact and returns one of its numbers to the calling activity through
 * setResult, either for dialing or for adding a favorite, as chosen by the SelectType extra. The
 * list comes from ContactsDataContainer, filtered by the locale preference and a roaming flag; two
 * buttons switch that flag and show the choice in their colours. Typing in the search box swaps
 * the list between the sectioned ContactsDataAdapter and ContactsDataSearchAdapter, and
 * mSearchMode records which one is showing so that clicks are resolved against the right adapter.
 * The index scroll view calls onTrigger to jump to a section, and an options item opens the system
 * contact editor, after which the list is reloaded.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zentetro.R;
import com.zentetro.db.FavoritesData;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.Log;
import com.zentetro.widgets.IndexScrollView;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends Activity implements IndexScrollView.OnScrollChangeListener {
	private static final String THIS_FILE = "Contacts";
	/**
	 * Compared against the SelectType extra; any other value, including the -1 default, takes the
	 * favorite path in the click handler.
	 */
	private static final int DIAL_CONTACTS = 0;
	/**
	 * Request code for the system insert-contact screen, matched in onActivityResult.
	 */
	private static final int ADD_CONTACTS = 1;
	private static final int FAVORITE_CONTACTS = 1;
	public static final int MENU_OPTION_ADD = Menu.FIRST + 1;

	/**
	 * The alpha byte is zero, so this draws fully transparent; the pressed colour is the same RGB
	 * with full alpha.
	 */
	private static final int NORMAL_COUNTRY_COLOR = 0x5CA2CD;
	private static final int PRESSED_COUNTRY_COLOR = 0xFF5CA2CD;

	private Context mContext;

	private int mFavoritesPosition;
	/**
	 * Read from the SelectType extra; it decides between dial and favorite results and picks the
	 * dialog titles.
	 */
	private int mSelectType;

	private Button mBtnInternational;
	private Button mBtnDomestic;

	private IndexScrollView mScrollView;

	private EditText mContactsSearch;
	private ListView mContactsListView;
	private ContactsDataAdapter mAdapter;
	private ContactsDataSearchAdapter mSearchAdapter;

	private InputMethodManager mImm;

	/**
	 * Last key that triggered a search, used to skip repeated searches for the same text.
	 */
	private String oldSearchKey;
	private String searchKey;
	/**
	 * True while mSearchAdapter is set on the list, so that click positions index into it rather
	 * than into mAdapter.
	 */
	private boolean mSearchMode;

	/**
	 * Holds the contact last clicked; the multi-number dialog callback reads it after the click
	 * handler has returned.
	 */
	private ContactsData mContactsItem;
	private AppPrefs mPrefs;

	/**
	 * Returns the roaming_select preference when it is non-empty, otherwise the network country
	 * ISO code from TelephonyManager, which may be empty.
	 */
	private String getMyPhoneCountry() {
		String country = null;

		String roaming_code = mPrefs.getPreferenceStringValue("roaming_select");

		// A country fixed in the preferences wins over the network country
		if (roaming_code != null && roaming_code.length() > 0) {
			country = roaming_code;
			Log.d(THIS_FILE, "ROAMING : " + country + " (FIX)");
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			country = telephonyManager.getNetworkCountryIso();
			Log.d(THIS_FILE, "ROAMING : " + country);
		}

		return country;
	}

	/**
	 * Only a country of "kr", in any case, counts as home; a null country also counts as not
	 * roaming, while an empty code counts as roaming.
	 */
	private Boolean isRoaming() {
		Boolean roaming = true;
		final String country = getMyPhoneCountry();
		if (country == null)
			return false;

		if (country.equalsIgnoreCase("kr")) {
			roaming = false;
		}

		return roaming;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts_activity);
		mContext = this;

		mPrefs = new AppPrefs(this);

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mContactsListView = (ListView) findViewById(R.id.contacts_list_view);
		mBtnInternational = (Button) findViewById(R.id.btn_international_contacts);
		mBtnDomestic = (Button) findViewById(R.id.btn_domestic_contacts);
		mContactsSearch = (EditText) findViewById(R.id.contacts_search);

		mScrollView = (IndexScrollView) findViewById(R.id.indexscrollview);

		mScrollView.setOnScrollChangeListener(this);

		mContactsItem = null;

		oldSearchKey = "";
		searchKey = "";

		mSearchMode = false;

		// The highlighted button matches the flag later passed to getFilteringData: International
		// goes with false and Domestic with true, the same pairing the click handlers use.
		if (!isRoaming()) {
			// In-Country
			mBtnInternational.setBackgroundColor(PRESSED_COUNTRY_COLOR);
			mBtnInternational.invalidate();
			mBtnDomestic.setBackgroundColor(NORMAL_COUNTRY_COLOR);
			mBtnDomestic.invalidate();

		} else {
			// Out of Country
			mBtnDomestic.setBackgroundColor(PRESSED_COUNTRY_COLOR);
			mBtnDomestic.invalidate();
			mBtnInternational.setBackgroundColor(NORMAL_COUNTRY_COLOR);
			mBtnInternational.invalidate();
		}

		final Intent intent = getIntent();
		// Both extras default to -1 when the caller omits them, which sends clicks down the
		// favorite path.
		mFavoritesPosition = intent.getIntExtra("Position", -1);
		mSelectType = intent.getIntExtra("SelectType", -1);

		mAdapter = new ContactsDataAdapter(this);

		// Both adapters get the same filtered map, so searching and browsing cover the same
		// contacts.
		mAdapter.setData(ContactsDataContainer.getFilteringData(this, mPrefs.getPreferenceStringValue("locale_select"), isRoaming()));

		mContactsListView.setAdapter(mAdapter);

		mSearchAdapter = new ContactsDataSearchAdapter(this);
		mSearchAdapter.setData(ContactsDataContainer.getFilteringData(this, mPrefs.getPreferenceStringValue("locale_select"), isRoaming()));

		mContactsSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		mBtnInternational.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mBtnInternational.setBackgroundColor(PRESSED_COUNTRY_COLOR);
				mBtnInternational.invalidate();
				mBtnDomestic.setBackgroundColor(NORMAL_COUNTRY_COLOR);
				mBtnDomestic.invalidate();
				// Reloads both adapters so that a later search covers the same set, then puts the
				// full sectioned list back on screen.
				mAdapter.setData(ContactsDataContainer.getFilteringData(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
				mSearchAdapter.setData(ContactsDataContainer.getFilteringData(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
				mContactsListView.setAdapter(mAdapter);
				mSearchMode = false;
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnDomestic.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mBtnDomestic.setBackgroundColor(PRESSED_COUNTRY_COLOR);
				mBtnDomestic.invalidate();
				mBtnInternational.setBackgroundColor(NORMAL_COUNTRY_COLOR);
				mBtnInternational.invalidate();
				mAdapter.setData(ContactsDataContainer.getFilteringData(mContext, mPrefs.getPreferenceStringValue("locale_select"), true));
				mSearchAdapter.setData(ContactsDataContainer.getFilteringData(mContext, mPrefs.getPreferenceStringValue("locale_select"), true));
				mContactsListView.setAdapter(mAdapter);
				mSearchMode = false;
				mAdapter.notifyDataSetChanged();
			}
		});

		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					try {
						// The comparison ignores case, so changing only the letter case does not
						// trigger another search.
						searchKey = mContactsSearch.getText().toString();

						if (!oldSearchKey.equalsIgnoreCase(searchKey)) {

							oldSearchKey = searchKey;
							doSearch();
						}
					} catch (Exception e) {
						Log.e("ContactsActivity", e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {

		}

		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position must be resolved against whichever adapter is on the list; mAdapter
				// returns null for section header rows.
				if (mSearchMode) {
					mContactsItem = (ContactsData) mSearchAdapter.getItem(position);
				} else {
					mContactsItem = (ContactsData) mAdapter.getItem(position);
				}

				if (mContactsItem != null) {

					int i;
					// Each number becomes a ContactsPhoneList entry; only the size of that list
					// steers the three cases below.
					final ArrayList<PhoneItem> phones = mContactsItem.getUserPhoneList();

					final ArrayList<ContactsPhoneList> phoneList = new ArrayList<ContactsPhoneList>();

					for (i = 0; i < phones.size(); i++) {
						final PhoneItem phoneItem = phones.get(i);

						final ContactsPhoneList item = new ContactsPhoneList(mContactsItem.getContactId(), phoneItem.PhoneType, phoneItem.PhoneNumber);
						phoneList.add(item);
					}

					String alertDialogTitle;
					String alertDialogDesc;

					// With no numbers, a notice is shown and the activity stays open so another
					// contact can be chosen.
					if (phoneList.size() == 0) {

						if (mSelectType == DIAL_CONTACTS) {
							alertDialogTitle = mContext.getResources().getString(R.string.select_contact);
							alertDialogDesc = mContext.getResources().getString(R.string.no_exist_contact_info);
						} else {
							alertDialogTitle = mContext.getResources().getString(R.string.add_favorite);
							alertDialogDesc = mContext.getResources().getString(R.string.no_exist_contact_info);
						}

						AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
						msgDialog.setTitle(alertDialogTitle);
						msgDialog.setMessage(alertDialogDesc);
						msgDialog.setButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						msgDialog.show();

						setResult(RESULT_CANCELED);

						return;
					} else if (phoneList.size() == 1) {
						Intent intent = new Intent();
						if (mSelectType == DIAL_CONTACTS) {
							intent.putExtra("PhoneNumber", mContactsItem.getPhoneNumber());
							intent.putExtra("displayName", mContactsItem.getDisplayName());
						} else {
							// The favorite result carries the number both as the phone number and
							// as FIELD_FIELD1, and the photo id both as FIELD_IDENTIFIER and as
							// PhotoId.
							intent.putExtra(FavoritesData.FIELD_DISPLAYNAME, mContactsItem.getDisplayName());
							intent.putExtra(FavoritesData.FIELD_PHONENUMBER, mContactsItem.getPhoneNumber());
							intent.putExtra(FavoritesData.FIELD_UID, mContactsItem.getContactId());
							intent.putExtra(FavoritesData.FIELD_IDENTIFIER, mContactsItem.getPhotoId());

							intent.putExtra(FavoritesData.FIELD_FIELD1, mContactsItem.getPhoneNumber());

							intent.putExtra("PhotoId", mContactsItem.getPhotoId());
						}

						setResult(RESULT_OK, intent);
						finish();
						return;
					} else {

						// Labels read type then number and follow the order of getUserPhoneList,
						// so a chosen index lines up with phones.
						final String[] phoneNums = new String[phoneList.size()];

						for (int j = 0; j < phoneList.size(); j++) {
							PhoneItem phoneItem = phones.get(j);
							phoneNums[j] = phoneItem.PhoneType + "  " + phoneItem.PhoneNumber;
						}

						if (mSelectType == DIAL_CONTACTS) {
							alertDialogTitle = mContext.getResources().getString(R.string.choose_contact);
						} else {
							alertDialogTitle = mContext.getResources().getString(R.string.choose_add_contact);
						}

						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

						dialog.setTitle(alertDialogTitle);
						// Index 0 is preselected, but nothing is returned until a row is tapped;
						// the neutral Cancel button only closes the dialog and leaves the activity
						// open.
						dialog.setSingleChoiceItems(phoneNums, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog1, int which) {
								// The labels hold the type too; the number itself is in phones.
								final String selectedNumber = phones.get(which).PhoneNumber;

								Intent intent = new Intent();

								if (mSelectType == DIAL_CONTACTS) {
									intent.putExtra("PhoneNumber", selectedNumber);
									intent.putExtra("displayName", mContactsItem.getDisplayName());
								} else {
									intent.putExtra(FavoritesData.FIELD_UID, mContactsItem.getContactId());
									intent.putExtra(FavoritesData.FIELD_IDENTIFIER, mContactsItem.getPhotoId());
									intent.putExtra(FavoritesData.FIELD_DISPLAYNAME, mContactsItem.getDisplayName());
									intent.putExtra(FavoritesData.FIELD_PHONENUMBER, selectedNumber);
									intent.putExtra(FavoritesData.FIELD_FIELD1, selectedNumber);

									intent.putExtra("PhotoId", mContactsItem.getPhotoId());
								}

								setResult(RESULT_OK, intent);
								finish();
							}
						});
						dialog.setNeutralButton(mContext.getResources().getString(R.string.cancel), null);

						AlertDialog alert = dialog.create();

						alert.show();
						return;
					}

				}

				// Reached when the clicked position yields no contact, for example a header row;
				// the activity closes with a canceled result.
				setResult(RESULT_CANCELED);
				finish();
			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An empty key restores the sectioned list. Otherwise the search adapter filters on the key,
	 * updates its row count and replaces the list adapter. The method always returns true.
	 */
	private boolean doSearch() {
		if (searchKey.length() == 0) {
			mSearchMode = false;
			mContactsListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} else {
			mSearchMode = true;
			final List<SearchContactsInfo> contactsSearchList = mSearchAdapter.getSearchItem(searchKey);

			if (contactsSearchList != null) {
				mSearchAdapter.setSearchCount(contactsSearchList.size());
				mSearchAdapter.notifyDataSetChanged();
			}
			mContactsListView.setAdapter(mSearchAdapter);
		}

		return true;
	}

	/**
	 * Called by IndexScrollView. It jumps only while no search text is entered, because section
	 * positions come from mAdapter; a -1 from getSectionPosition, for a missing or empty section,
	 * is ignored.
	 */
	public void onTrigger(String section) {
		if (searchKey.length() == 0) {
			int position = mAdapter.getSectionPosition(section);

			if (position >= 0) {
				mContactsListView.setSelection(position);
			}
		}
	}

	protected void onPause() {
		// Hides the keyboard so that it does not stay up over the next screen.
		mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_CONTACTS:
			if (resultCode == RESULT_OK) {
				// Clears the cached contacts so the newly inserted one is read again; the filter
				// uses the current roaming state rather than the last button pressed.
				ContactsDataContainer.clearContactsList();
				mAdapter.setData(ContactsDataContainer.getFilteringData(this, mPrefs.getPreferenceStringValue("locale_select"), isRoaming()));
				mSearchAdapter.setData(ContactsDataContainer.getFilteringData(this, mPrefs.getPreferenceStringValue("locale_select"), isRoaming()));
				mContactsListView.setAdapter(mAdapter);
				mSearchMode = false;
				mAdapter.notifyDataSetChanged();
			}
			break;
		}

	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		if (menu != null) {
			menu.add(0, MENU_OPTION_ADD, 0, R.string.opt_menu_contact_add).setIcon(R.drawable.ic_menu_edit);
		}
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case MENU_OPTION_ADD:

			Intent intent = new Intent(Intent.ACTION_INSERT);
			// Opens the system contacts insert screen; the result comes back through
			// onActivityResult with ADD_CONTACTS.
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			try {
				startActivityForResult(intent, ADD_CONTACTS);
			} catch (ActivityNotFoundException ex) {
				// no application can insert a contact
			}
			break;
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// Clearing first keeps a single Add item, since this runs before every display of the
			// menu.
			menu.clear();
			menu.add(0, MENU_OPTION_ADD, 0, R.string.opt_menu_contact_add).setIcon(R.drawable.ic_menu_edit);
		}
		return true;
	}

}
