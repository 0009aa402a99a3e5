/*
 * Presents a map of country lists, keyed by section title, as one flat list in which each
 * non-empty section gives a header row followed by its countries. The constructor picks the title
 * order from a saved locale preference and loads those titles into an ArrayAdapter that renders
 * the header rows. setData then supplies the map. getCount, getItem, getView, getItemViewType and
 * getSectionPosition all walk the sections in the same order: a fixed title array for every map
 * index but the last, and a catch-all title for the last. Each walk subtracts size plus one per
 * section until the position falls inside one. Empty or absent sections take no rows.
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

public class CountryListAdapter extends BaseAdapter {
	
	private static final String THIS_FILE = "CountryListAdapter";
	private Context mContext = null;	
	private Resources  mResources = null;	
	/**
	 * Each adapter has its own, so a new adapter leaves the data given to an earlier one alone.
	 */
	private Map<String, ArrayList<CountryItem>>  mCountryItemList = null;
	/**
	 * Header views come from this adapter. Its entry i is the title for section i, because titles
	 * are added in the same order the walks use.
	 */
	private ArrayAdapter<String> mHeaders = null;
	private static final int TYPE_SECTION_HEADER = 0;
	private AppPrefs mPrefs = null;
	/**
	 * Read once in the constructor. Every walk compares it with the same locale string to choose
	 * the title set, so a later change to the preference does not affect this adapter.
	 */
	private String mLocale = null;

	/**
	 * 
	 * Constructor
	 * @param context
	 */
	public CountryListAdapter(Context context) {
		mContext = context;		
		mResources = mContext.getResources ();
		
		mHeaders = new ArrayAdapter<String>(context, R.layout.contacts_list_header);
		mPrefs = new AppPrefs(mContext);
		mLocale = mPrefs.getPreferenceStringValue("locale_select");
		
		mCountryItemList = null;
		// When the preference equals this string the Hangul titles are used, otherwise the English
		// ones. In both cases one catch-all title is appended last, so the header adapter holds
		// the array length plus one entries.
		if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){	
			for(int i=0; i<HangulUtils.INITIAL_HANGUL_SECTION.length; i++){	
				mHeaders.add(HangulUtils.INITIAL_HANGUL_SECTION[i]);
			}
			mHeaders.add("\uae30\ud0c0");	
		}else{
			for(int i=0; i<EnglishUtils.INITIAL_ENGLISH_SECTION.length; i++){
				mHeaders.add(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
			}
			mHeaders.add("#");	
		}
	}

	/**
	 * Set the data list
	 * @param itemList
	 */
	public void setData (Map<String, ArrayList<CountryItem>>  itemList) {
		
		// A null map is ignored and the previous data is kept. The map is stored by reference, so
		// later changes to it appear on the next walk.
		if ( itemList != null )
			mCountryItemList =  itemList;
	}
	
	/**
	 * Returns the flat row index of the header for sectionTitle by adding up the rows (items plus
	 * one header) of each non-empty section before it. For example, sections of 3 and 2 items
	 * ahead of the match give 4 + 3 = 7. If no non-empty section matches, the result is the total
	 * row count; with no data it is 0.
	 */
	public int getSectionPosition(String sectionTitle){
		int position = 0;
		
		if ( mCountryItemList == null )
			return position;
		
		// The loop runs to the map's size, not to the title array length. Titles line up with the
		// header adapter only when the map holds one entry per fixed title plus the catch-all.
		for(int i = 0; i < mCountryItemList.size(); i++){
			String sectionValue = null;
			if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){
				if(i == mCountryItemList.size()-1){
					sectionValue = "\uae30\ud0c0";
				}else{
					sectionValue =HangulUtils.INITIAL_HANGUL_SECTION[i];
				}		
			}else{
				if(i == mCountryItemList.size()-1){
					sectionValue = "#";
				}else{
					sectionValue = EnglishUtils.INITIAL_ENGLISH_SECTION[i];
				}				
			}
			
			ArrayList<CountryItem> small_items = mCountryItemList.get(sectionValue);
			if(small_items != null && small_items.size() > 0){
				// Titles are compared case-insensitively and only for non-empty sections, so the
				// title of an empty section is never found.
				if(sectionValue.equalsIgnoreCase(sectionTitle))
					break;
				
				position += (small_items.size() + 1);
			}
		}
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Each non-empty section takes size plus one rows. For example, sections of 3, 0 and 2
		// items give 4 + 0 + 3 = 7.
		if ( mCountryItemList == null )
			return 0;
		
		int count = 0;
		for(int i=0; i<mCountryItemList.size();i ++){
			
			ArrayList<CountryItem> small_items = null;
			if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("\uae30\ud0c0");
				}else{
					small_items = mCountryItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
				}		
			}else{
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("#");
				}else{
					small_items = mCountryItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
				}				
			}
			
			if(small_items != null && small_items.size() > 0){
				count += (small_items.size() + 1);
			}
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		if ( mCountryItemList == null )
			return null;
		
		// Walks the sections, taking size plus one rows from the position for each, until the
		// position lands inside one. Offset 0 is the header and returns null; offset k from 1 to
		// size returns item k-1. For example, with sections of 3 and 2 items, position 5 passes
		// the first section (5 - 4 = 1) and returns the second section's first item.
		int orgPosition = position;		
		CountryItem country = null;
		for(int i=0; i<mCountryItemList.size();i ++){
			
			ArrayList<CountryItem> small_items = null;
			if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("\uae30\ud0c0");
				}else{
					small_items = mCountryItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
				}		
			}else{
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("#");
				}else{
					small_items = mCountryItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
				}				
			}
			if(small_items != null && small_items.size() > 0){
				
				if(orgPosition <= small_items.size()){
					if(orgPosition == 0){
						return null;
					}else{
						return small_items.get(orgPosition-1);	
					}
				}else{
					orgPosition -= (small_items.size() + 1);
				}
			}
		}
		
		// Reached only for a position past the last row. country is never assigned, so the result
		// is null.
		return country;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		
		// The id is the flat row index, not a value tied to the country.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if ( mCountryItemList == null )
			return null;
		
		View v = convertView;
		
		//this is used for compute the data list position 
		int orgPosition = position;
		
		for(int i=0; i<mCountryItemList.size();i ++){
			
			ArrayList<CountryItem> small_items = null;
			if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("\uae30\ud0c0");
				}else{
					small_items = mCountryItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
				}		
			}else{
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("#");
				}else{
					small_items = mCountryItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
				}				
			}
			if(small_items != null && small_items.size() > 0){
				if(orgPosition <= small_items.size()){//Attetion : small_item has small items number, with one section object
					
					//show title textview
					if(orgPosition == 0){
						// Index i is the loop index of the section, which matches the order the
						// titles were added to mHeaders. convertView is passed on so the header
						// adapter may reuse it.
						return mHeaders.getView(i, v, parent);
					}
						
					/*
					* Recycle the item view
					*/
					CountryListView countryView;
					CountryItem country;
					country = small_items.get(orgPosition-1);
					
					if(v == null){
						countryView = new CountryListView(mContext, country);
						v = countryView;
					}else{
						// The cast relies on the list recycling only views of the same type.
						// getItemViewType and getViewTypeCount give headers and countries separate
						// types for this.
						countryView =  (CountryListView) v;
					}
	
					if(country != null){	
						// The flag drawable is looked up by the name held in country.Flag, in the app's package.
						countryView.setFlagIcon(mResources.getIdentifier(country.Flag, "drawable", mContext.getPackageName()));
						countryView.setText(0, country.getName());
						countryView.setText(1, country.Code);
						countryView.setGmtTime(country.Gmt);
						countryView.setFreeCall(country.FreeWired, country.FreeMobile);
					}
	
					//set the item background
					countryView.setBackgroundColor(mResources.getColor(R.color.list_even_background));
					
					return  v;
				}else{
					orgPosition -= (small_items.size() + 1);
				}
			}
		}
	
		// Null is returned only when the position is past the last row.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
	
		// Uses the same walk as getItem: 0 for a header row, 1 for a country row, and -1 beyond
		// the end.
		int orgPosition = position;		
		for(int i=0; i<mCountryItemList.size();i ++){
		
			ArrayList<CountryItem> small_items = null;
			if(mLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")){
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("\uae30\ud0c0");
				}else{
					small_items = mCountryItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[i]);
				}		
			}else{
				if(i == mCountryItemList.size()-1){
					small_items = mCountryItemList.get("#");
				}else{
					small_items = mCountryItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[i]);
				}				
			}
			
			if(small_items != null && small_items.size() > 0){
				if(orgPosition <= small_items.size()){
					
					if(orgPosition == 0){
						return TYPE_SECTION_HEADER;
					}				
					else
						return 1;				
				}else{
					orgPosition -= (small_items.size() + 1);
				}
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Two types, header (0) and country (1), matching what getItemViewType returns.
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked. Rows past the end return -1 and so count as enabled.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

}
