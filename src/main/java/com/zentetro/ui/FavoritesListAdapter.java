/*
 * Backs a grid with a fixed number of favorite slots, each filled from the database row whose fid
 * equals the slot index. buildFavoritesData opens the DBManager if needed and replaces the cached
 * cursor with all favorites. read then scans that cursor for the slot and caches a ContactsData in
 * mFavoritesItems, which getItem, getView and getFid use. Inserts, deletes and duplicate checks go
 * straight to the database, so callers must call buildFavoritesData afterwards for the grid to
 * change. destroyAdapter closes the cursor and database once the adapter is done.
 */
package com.zentetro.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetro.db.DBManager;
import com.zentetro.db.FavoritesData;
import com.zentetro.utils.ContactHelper;

public class FavoritesListAdapter extends BaseAdapter {
	
	static String THIS_FILE="Favorites List Adpater";
	
	private Context mContext = null;
	/**
	 * Slot cache indexed by position. read refreshes entries, and each is only as current as the
	 * last read of that slot.
	 */
	private ContactsData[] mFavoritesItems = null; 
	private DBManager mDatabase = null;
	private Cursor mCursor = null;	
	private int mEditMode = 0;
	
	/**
	 * getCount always returns this, so empty slots appear as items too.
	 */
	private static final int FAVORITES_DISPLAY_COUNT = 48;
    private static final int FAVORITE_VIEW_MODE = 0;
    private static final int FAVORITE_EDIT_MODE = 1;
	
	public FavoritesListAdapter( Context context ) {
		mContext = context;
		mEditMode = FAVORITE_VIEW_MODE;
		mCursor = null;
		mFavoritesItems = new ContactsData[FAVORITES_DISPLAY_COUNT];
		mDatabase = new DBManager( mContext );
		
		buildFavoritesData ();
	}
	
	public void destroyAdapter() {
		if ( mCursor != null ) {
			mCursor.close();
			mCursor = null;
		}
		
		if ( mDatabase != null ) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	/**
	 * Closes the previous cursor before taking a new one, so only one stays open. Does nothing
	 * after destroyAdapter.
	 */
	public void buildFavoritesData() {
		if ( mDatabase != null ) {
			if ( !mDatabase.isOpen() ) {
				mDatabase.open();
			}
			
			if ( mCursor != null )
				mCursor.close();
			
			mCursor = mDatabase.getAllFavorites();
		}
	}
	
	public void setAdapterMode(int mode) {
		mEditMode = mode;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		
		return FAVORITES_DISPLAY_COUNT;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		
		return read( position );
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		
		// favoritesItem is null for an empty slot, and the view receives that null together with
		// the mode.
		ContactsData favoritesItem = read( position );
		FavoritesListView favoritesView;

		if ( convertView == null )
			favoritesView = new FavoritesListView ( mContext, read( position ) );
		else
			favoritesView = (FavoritesListView) convertView;
		
		// Data and mode are set on every call, because a recycled view may have shown another
		// slot.
		favoritesView.setData( favoritesItem, mEditMode );
		
		return favoritesView;
	}
	
	public boolean insertFavorite ( int position, String displayName, String phoneNumber, String contactId, String photoId, String searchNumber ) {
		
		if ( mDatabase == null )
			return false;
		
		long result = 0;
		// Only searchNumber is normalised, and it is stored in its own column; phoneNumber is kept
		// as given. A result below zero is treated as failure.
		String phone_number = ContactHelper.fullNumber( searchNumber, false );
		FavoritesData favorite = new FavoritesData( 
				position, displayName, phoneNumber, contactId, photoId, phone_number, "", "", "" );
		result = mDatabase.insertFavorites( favorite );
		
		return result >= 0;
	}
	
	/**
	 * Returns the first cached slot whose contact id matches case-insensitively and whose number
	 * is the same, as one contact may fill several slots with its numbers. Returns -1 when the
	 * element has no id or no cached slot matches. Only slots filled by earlier reads are seen.
	 */
	private int getFid (ContactsData favorites_element) {

		int rs = -1;
		
		if(favorites_element.getContactId()==null)
			return rs;
		
		for (int i = 0; i < FAVORITES_DISPLAY_COUNT; i ++) {
			if( mFavoritesItems[i] == null )
				continue;
			
			String uid = mFavoritesItems[i].getContactId();
			if( uid !=null ){
				if(mFavoritesItems[i].getContactId().equalsIgnoreCase(favorites_element.getContactId())
						&& TextUtils.equals(mFavoritesItems[i].getPhoneNumber(), favorites_element.getPhoneNumber())){
					rs = i;
					break;
				}
			}
		}

		return rs;
	}
	
	public boolean deleteFavorites ( ContactsData origin ) {
		if ( mDatabase == null )
			return false;
		
		int fid = getFid( origin );
		// The slot index is also the database fid, so deleting by it removes that slot's row. The
		// cache entry is cleared on success.
		if ( mDatabase.deleteFavorite( fid ) ) {
			mFavoritesItems[fid] = null;
			return true;
		}
		
		return false;
	}
	
	private Cursor getFavoriteData ( int currentPosition ) {
		if ( mDatabase == null )
			return null;
		
		return mDatabase.getFavorite( currentPosition );
	}
	
	/**
	 * Clears the slot's cache entry, then scans the shared cursor from its first row for a row
	 * whose fid equals the position and caches a ContactsData built from it. An empty slot, a
	 * missing cursor or an empty cursor gives null. Each call moves the shared cursor and costs
	 * one pass over the favorites.
	 */
	private ContactsData read( int currentPosition ) {
		if ( currentPosition < 0 || currentPosition >= FAVORITES_DISPLAY_COUNT )
			return null;
		
		mFavoritesItems[currentPosition] = null;
		
		if ( mCursor == null || !mCursor.moveToFirst() )
			return mFavoritesItems[currentPosition];
		
		int field_fid = mCursor.getColumnIndex(FavoritesData.FIELD_FID);
		int field_name = mCursor.getColumnIndex(FavoritesData.FIELD_DISPLAYNAME);
		int field_phone = mCursor.getColumnIndex(FavoritesData.FIELD_PHONENUMBER);
		int field_uid = mCursor.getColumnIndex(FavoritesData.FIELD_UID);
		int field_identifier = mCursor.getColumnIndex(FavoritesData.FIELD_IDENTIFIER);

		do {
			int fid = mCursor.getInt( field_fid );
			if ( currentPosition == fid ) {
				String name = mCursor.getString( field_name );
				String phone = mCursor.getString( field_phone  );
				String contactId = mCursor.getString( field_uid );
				String photoId = mCursor.getString( field_identifier );
				if ( mFavoritesItems[currentPosition] != null ) {
					mFavoritesItems[currentPosition].setContactId( contactId );
					mFavoritesItems[currentPosition].setDisplayName( name );
					mFavoritesItems[currentPosition].setPhoneNumber( phone );
					mFavoritesItems[currentPosition].setPhotoId( photoId );
				}else{
					mFavoritesItems[currentPosition] = new ContactsData(name, phone, contactId, photoId, null);
				}
				
				return mFavoritesItems[currentPosition];
			}
		}while ( mCursor.moveToNext() );
		
		return mFavoritesItems[currentPosition];
	}
	
	/**
	 * 
	 * @param uid
	 * @param phone
	 * @return true if a favorite with this contact id and phone number already exists
	 */
	public boolean checkFavorite(String uid, String phone) {

		if ( mDatabase == null )
			return false;
		
		// Uses its own cursor, closed on every path after it is obtained. A row matches when its
		// uid equals uid case-insensitively and its stored phone equals phone case-insensitively.
		// Rows without a uid are skipped. moveToNext from the fresh cursor's start visits every
		// row.
		Cursor cursor = mDatabase.getAllFavorites();
		if (cursor == null)
			return false;
		String favoriteNumber="";
		while(cursor.moveToNext()){
			favoriteNumber = cursor.getString(cursor.getColumnIndex(FavoritesData.FIELD_PHONENUMBER));
			String user_id = cursor.getString(cursor.getColumnIndex(FavoritesData.FIELD_UID));
			if(user_id==null)
				continue; 	
			boolean is_user_equals = user_id.equalsIgnoreCase(uid);
			
			if(is_user_equals && favoriteNumber.equalsIgnoreCase(phone)){
				cursor.close();
				return true;
			}
		}
				
		cursor.close();
		return false;		
	}
}
