/*
 * Shows a fixed grid of favorite slots backed by FavoritesListAdapter and lets the user fill, use
 * or delete them. Tapping an empty slot starts Contacts for a result and remembers the slot index;
 * onActivityResult reads the chosen contact's fields from the returned intent and stores them at
 * that index. Tapping a filled slot either asks whether to delete it (edit mode, switched from the
 * options menu) or offers to call or text its number. After every insert or delete, and on each
 * resume, the adapter queries its database again and the grid is refreshed. onDestroy releases the
 * adapter's cursor and database.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zentetro.GcallMain;
import com.zentetro.GlobalConst;
import com.zentetro.R;
import com.zentetro.db.FavoritesData;
import com.zentetro.utils.ContactHelper;

public class Favorites extends Activity {
	/**
	 * Request code for the contact picker; onActivityResult handles only this code.
	 */
	protected static final int PICKUP_CONTACT_INFO = 0;
	/**
	 * Positions in the select_favorites_options array: index 0 places a call and index 1 sends a
	 * text.
	 */
	private static final int MAKE_CALL = 0;
	private static final int SEND_SMS = 1;
	
	private Context mContext = null;	
	private GridView mFavoritesListView = null;
	private FavoritesListAdapter mAdapter = null;
	
	/**
	 * Slot tapped last; -1 means no pick is pending. It carries the slot from the tap to
	 * onActivityResult, which resets it.
	 */
	private int mFavoriteIndex = -1;
	private int mEditMode = 0;
	/**
	 * Item from the last tap. The delete dialog's listener reads this field when pressed, not when
	 * shown, so it deletes whatever was tapped most recently.
	 */
	private ContactsData mFavoritesItem = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.favorites_activity);
		
		mFavoriteIndex = -1;
		mFavoritesItem = null;
		mEditMode = FAVORITE_VIEW_MODE;
		
		mFavoritesListView = (GridView)findViewById(R.id.favorites_list_view);
		mAdapter = new FavoritesListAdapter(this);
		mFavoritesListView.setAdapter(mAdapter);
		
		mFavoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem rebuilds the slot's data from the adapter's cursor. A null result means
				// the slot is empty, and the contact picker opens whatever the mode.
				mFavoriteIndex = position; 
				mFavoritesItem = (ContactsData)mAdapter.getItem(position);
				if ( mFavoritesItem == null ) {
					Intent intent = new Intent(Favorites.this, Contacts.class);
					// The slot index is also kept in mFavoriteIndex, and onActivityResult uses
					// that field.
					intent.putExtra("SelectType", 1);
					intent.putExtra("Position", mFavoriteIndex);
					startActivityForResult( intent, PICKUP_CONTACT_INFO );		 	
				}else 
				if ( mEditMode == FAVORITE_EDIT_MODE ) {
					Resources res = mContext.getResources ();
					AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
					msgDialog.setTitle(R.string.delete_favorites);
					msgDialog.setMessage(res.getString(R.string.delete_question) );				
					msgDialog.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which) {
			            	deleteFavorite(mFavoritesItem);
			            	return;
			            }
			        } );
					msgDialog.setButton2 ( res.getString(R.string.no), new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which) {
			            	return;
			            }
			        } );
					msgDialog.show();	
				}else{
					String phone_number = mFavoritesItem.getPhoneNumber();
					// The stored number is normalised by ContactHelper.fullNumber without local
					// bypass, then shown as the dialog title and used for the call or text.
					final String number = ContactHelper.fullNumber(phone_number, false);
		        	
		        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(number);
					
					builder.setNegativeButton(R.string.cancel, null);
					builder.setItems(R.array.select_favorites_options, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							switch(which){
							case MAKE_CALL://make a call
								makeCall(number);
								break;
							case SEND_SMS://send sms
								sendSms(number);
								break;
							}
						}
					});
					
					builder.show();					
				}
			}
		});
	}
	
	private void makeCall( String phone_number ) {
		// No call is placed here. The number and a CALL command are sent as a broadcast with this
		// action, to receivers registered for it.
		Intent intent = new Intent(GcallMain.ACTION_GCALL_COMMAND);
		intent.putExtra( GcallMain.EXTRA_COMMAND, "CALL" );
		intent.putExtra( GcallMain.EXTRA_CALL_NUMBER, phone_number );
		this.sendBroadcast(intent, GcallMain.PERMISSION_GCALL_COMMAND);
	}

	private void sendSms(String phone_number){
		// Separators are removed first, so a number made only of separators counts as empty and
		// brings up the warning dialog.
		String toCall = PhoneNumberUtils.stripSeparators( phone_number );
		
		if (toCall.length() == 0) {
			Resources res = getResources ();
			AlertDialog msgDialog = new AlertDialog.Builder(this).create();
			msgDialog.setMessage(res.getString(R.string.send_sms_warning));
			msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	         
	            	return;
	            }
	        } );
			msgDialog.show();
		}else {			
			Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
			
			// A leading plus is dropped and the fixed prefix is put in front. For example,
			// +821012345678 becomes 00766821012345678.
			if (toCall.startsWith ("+"))
				toCall = toCall.substring (1, toCall.length());
			
			toCall = GlobalConst.GCALL_PREFIX + toCall;
			sendIntent.putExtra("address",toCall);
			sendIntent.setType("vnd.android-dir/mms-sms");
			 
			try{
				// If no app handles the intent, the exception is swallowed and nothing is shown.
				startActivity(sendIntent);
			}catch(ActivityNotFoundException e){
						
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Releases the adapter's cursor and database before the activity goes. The field is set to
		// null so that onResume skips the adapter.
		if ( mAdapter != null ) {
			mAdapter.destroyAdapter();
			mAdapter = null;
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		 switch( requestCode ) {
		 case (PICKUP_CONTACT_INFO):
			 // Only a successful pick is stored; a cancel still clears mFavoriteIndex. The extras
			 // are read under FavoritesData field names, so the picker must return them under
			 // those keys. FIELD_FIELD1 becomes the search number, which is normalised before
			 // storage.
			 if ( resultCode == Activity.RESULT_OK ) {
				 String displayName = data.getStringExtra( FavoritesData.FIELD_DISPLAYNAME );
				 String phone = data.getStringExtra( FavoritesData.FIELD_PHONENUMBER );
				 String uid = data.getStringExtra( FavoritesData.FIELD_UID );
				 String identifier = data.getStringExtra( FavoritesData.FIELD_IDENTIFIER );
				 String searchnumber = data.getStringExtra( FavoritesData.FIELD_FIELD1 );
				 addFavorite ( mFavoriteIndex, displayName, phone, uid, identifier, searchnumber );
			}
			 mFavoriteIndex = -1;
			 break;
		 }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Queries again on every resume so that changes made elsewhere show in the grid.
		if ( mAdapter != null ) {
			mAdapter.buildFavoritesData();
			mAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}
	
	/**
	 * Both the activity and the adapter keep the mode. The activity uses it to choose what a tap
	 * does, and the adapter passes it to each slot view.
	 */
	private void setFavoriteMode( int mode ) {
		mEditMode = mode;
		mAdapter.setAdapterMode(mode);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns false without writing when no slot is pending, when the same contact id and phone
	 * are already a favorite, or when the insert fails. On success the cursor is rebuilt so the
	 * new entry appears.
	 */
	public boolean addFavorite( int position, String displayname, String phone, String id, String identifier, String searchnumber )
	{
		if ( position < 0 )
			return false;	
		
		if ( mAdapter.checkFavorite( id, phone ) )
			return false;
		
		if ( !mAdapter.insertFavorite( position, displayname, phone, id, identifier, searchnumber ) )
			return false;
		
		mAdapter.buildFavoritesData();
		mAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * The adapter's cursor is rebuilt only after a successful delete.
	 */
	private boolean deleteFavorite ( ContactsData favoritesItem ) {
		
		if ( !mAdapter.deleteFavorites( favoritesItem ) )
			return false;
		
		mAdapter.buildFavoritesData();
		mAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * Menu ids. The mode values match those in FavoritesListAdapter, which keeps its own copies.
	 */
	public static final int MENU_OPTION_EDIT = 11;
	public static final int MENU_OPTION_DONE = 12;
	public static final int FAVORITE_VIEW_MODE = 0;
	public static final int FAVORITE_EDIT_MODE = 1;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if ( menu != null ) {
			
			// Both items are always shown. Selecting either one sets its mode, even if that mode
			// is already active.
			menu.add ( 0, MENU_OPTION_EDIT, 0, R.string.opt_menu_edit).setIcon(R.drawable.ic_menu_edit);
			menu.add ( 0, MENU_OPTION_DONE, 0, R.string.opt_menu_done).setIcon(R.drawable.ic_menu_done);			
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch ( item.getItemId() ) {		
		 case MENU_OPTION_EDIT:
			 setFavoriteMode ( FAVORITE_EDIT_MODE );
			 break;
		 case MENU_OPTION_DONE:
			 setFavoriteMode ( FAVORITE_VIEW_MODE );
			 break;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( menu != null ) {
			// The menu is cleared and rebuilt each time it opens, so the items never appear twice.
			menu.clear();
			menu.add ( 0, MENU_OPTION_EDIT, 0, R.string.opt_menu_edit).setIcon(R.drawable.ic_menu_edit);
			menu.add ( 0, MENU_OPTION_DONE, 0, R.string.opt_menu_done).setIcon(R.drawable.ic_menu_done);
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Closes an open options menu when the activity pauses.
		closeOptionsMenu ();
		
		super.onPause();
	}
}
