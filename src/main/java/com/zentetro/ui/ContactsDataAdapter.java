/*
 * Turns a map of section labels to contacts into one flat list in which every non-empty section
 * adds a header row followed by its contacts. Sections are visited by index: index i uses the i-th
 * entry of the Hangul or English initial arrays, and the last map index uses the catch-all label,
 * so the map is expected to hold one entry per initial plus that one. getCount, getItem, getView,
 * getItemViewType and getSectionPosition all repeat this walk, subtracting each section's size
 * plus one until the position falls inside a section. The locale preference is read once in the
 * constructor and fixes both the labels and the header views.
 */
package com.zentetro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.EnglishUtils;
import com.zentetro.utils.HangulUtils;

import java.util.ArrayList;
import java.util.Map;

public class ContactsDataAdapter extends BaseAdapter {
	private static final String THIS_FILE = "ContactsDataAdapter";

	private static final int TYPE_SECTION_HEADER = 0;

	private Context mContext;
	private Resources mResources;
	private AppPrefs mPrefs;
	private Map<String, ArrayList<ContactsData>> mSectionItemList;

	/**
	 * Header views by section index, filled in the same order as the section walk, so index i
	 * yields that section's label.
	 */
	private ArrayAdapter<String> mHeaders;

	private String mLocale;

	public ContactsDataAdapter(final Context context) {
		mContext = context;
		mResources = mContext.getResources();
		mHeaders = new ArrayAdapter<>(context, R.layout.contacts_list_header);
		mPrefs = new AppPrefs(mContext);

		mLocale = mPrefs.getPreferenceStringValue("locale_select");

		mSectionItemList = null;

		// For the Korean setting the labels are the Hangul initials plus a final '기타' bucket;
		// otherwise they are the English initials plus '#'.
		if (mLocale.equalsIgnoreCase("한국어")) {
			for (int i = 0; i < HangulUtils.INITIAL_HANGUL_SECTION.length; i++) {
				mHeaders.add(HangulUtils.INITIAL_HANGUL_SECTION[i]);
			}
			mHeaders.add("기타");
		} else {
			for (int i = 0; i < EnglishUtils.INITIAL_ENGLISH_SECTION.length; i++) {
				mHeaders.add(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
			}
			mHeaders.add("#");
		}
	}

	/**
	 * A null map is ignored and the previous data kept; a non-null map is stored by reference.
	 */
	public void setData(final Map<String, ArrayList<ContactsData>> sectionItemList) {
		if (sectionItemList != null) {
			mSectionItemList = sectionItemList;
		}
	}

	/**
	 * Returns the header row index of the matching non-empty section. For example, A with 2
	 * contacts, B empty and C with 3 puts A at 0 and C at 3. Returns 0 when no data is set and -1
	 * when the label is absent or its section is empty.
	 */
	public int getSectionPosition(String section) {
		int i, count = 0;

		if (mSectionItemList != null) {
			for (i = 0; i < mSectionItemList.size(); i++) {
				String sectionStr;

				if (mLocale.equalsIgnoreCase("한국어")) {
					if (i == mSectionItemList.size() - 1) {
						sectionStr = "기타";
					} else {
						sectionStr = HangulUtils.INITIAL_HANGUL_SECTION[i];
					}
				} else {
					if (i == mSectionItemList.size() - 1) {
						sectionStr = "#";
					} else {
						sectionStr = EnglishUtils.INITIAL_ENGLISH_SECTION[i];
					}
				}

				final ArrayList<ContactsData> items = mSectionItemList.get(sectionStr);
				if (items != null && items.size() > 0) {
					if (sectionStr.equalsIgnoreCase(section)) {
						return count;
					}
					// Skips the header plus all items of a non-matching section.
					count += items.size() + 1;
				}
			}
		} else {
			return count;
		}

		return -1;
	}

	@Override
	public int getCount() {
		int i, count = 0;

		if (mSectionItemList != null) {

			for (i = 0; i < mSectionItemList.size(); i++) {
				ArrayList<ContactsData> items;

				if (mLocale.equalsIgnoreCase("한국어")) {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("기타");
					} else {
						items = mSectionItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
					}
				} else {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("#");
					} else {
						items = mSectionItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
					}
				}

				// each non-empty section adds a header row
				if (items != null && items.size() > 0) {
					count += items.size() + 1;
				}
			}
		} else {
			return count;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		int i;
		int orgPosition = position;
		ContactsData data = null;

		if (mSectionItemList != null) {

			for (i = 0; i < mSectionItemList.size(); i++) {
				ArrayList<ContactsData> items;

				if (mLocale.equalsIgnoreCase("한국어")) {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("기타");
					} else {
						items = mSectionItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
					}
				} else {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("#");
					} else {
						items = mSectionItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
					}
				}

				if (items != null && items.size() > 0) {
					// Within this section, 0 is its header, returned as null, and 1..size are its
					// contacts. With the A/B/C layout above, position 4 exceeds A's 2 and becomes
					// 4-3=1; empty B is skipped, and the first contact of C is returned.
					if (orgPosition <= items.size()) {
						if (orgPosition == 0)
							return null;
						return items.get(orgPosition - 1);

					} else {
						orgPosition = orgPosition - (items.size() + 1);
					}
				}
			}
		} else {
			return data;
		}

		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int i;
		int orgPosition = position;
		View view = null;

		if (mSectionItemList != null) {

			for (i = 0; i < mSectionItemList.size(); i++) {
				ArrayList<ContactsData> items;

				if (mLocale.equalsIgnoreCase("한국어")) {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("기타");
					} else {
						items = mSectionItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
					}
				} else {
					if (i == mSectionItemList.size() - 1) {
						items = mSectionItemList.get("#");
					} else {
						items = mSectionItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
					}
				}

				if (items != null && items.size() > 0) {
					if (orgPosition <= items.size()) {

						if (orgPosition == 0) {
							// Header views come from mHeaders by section index, not by visible
							// row.
							return mHeaders.getView(i, convertView, parent);
						} else {
							final ContactsData data = items.get(orgPosition - 1);
							ContactsListView contactView;

							// Reuse works because getItemViewType keeps headers and contacts
							// apart, so a view recycled into this branch is a ContactsListView.
							if (convertView == null) {
								// no item view to reuse
								contactView = new ContactsListView(mContext, data);
								view = contactView;
							} else {
								contactView = (ContactsListView) convertView;
								view = contactView;
							}

							if (data != null) {
								contactView.setData(data.getDisplayName(), data.getPhoneNumber(), data.getContactId(), data.getPhotoId());
							}

							contactView.setBackgroundColor(mResources.getColor(R.color.list_even_background));

							return view;
						}
					} else {
						orgPosition = orgPosition - (items.size() + 1);
					}
				}
			}
		} else {
			return view;
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		int i;
		int orgPosition = position;

		for (i = 0; i < mSectionItemList.size(); i++) {
			ArrayList<ContactsData> items;

			if (mLocale.equalsIgnoreCase("한국어")) {
				if (i == mSectionItemList.size() - 1) {
					items = mSectionItemList.get("기타");
				} else {
					items = mSectionItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
				}
			} else {
				if (i == mSectionItemList.size() - 1) {
					items = mSectionItemList.get("#");
				} else {
					items = mSectionItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
				}
			}

			if (items != null && items.size() > 0) {
				if (orgPosition <= items.size()) {

					if (orgPosition == 0) {
						return TYPE_SECTION_HEADER;
					} else {
						// Contact rows; together with TYPE_SECTION_HEADER this is why
						// getViewTypeCount returns 2.
						return 1;
					}
				} else {
					orgPosition = orgPosition - (items.size() + 1);
				}
			}
		}

		// Positions past the last row fall through to -1.
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so item clicks only reach contact rows.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}
}
