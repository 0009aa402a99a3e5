/*
 * Shows the user's call history from a server as a list, with call, playback and add-to-contact
 * actions for each entry. On resume, when mobile or Wi-Fi is connected and the stored load flag is
 * unset, RecentCallsProcess shows a progress dialog and starts a worker thread. That thread runs
 * requestRecentCalls, which posts through postRecentCalls and parses the JSON reply into
 * mLoadedCalls. The thread then posts mResults to the handler, so on the UI thread it moves the
 * entries into the static mRecentCalls and refreshes the adapter. Tapping a row opens a dialog
 * whose options depend on whether that row has a recording.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetro.GcallMain;
import com.zentetro.GlobalConst;
import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.ContactHelper;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's recent calls fetched from the server.
 */
public class RecentCalls extends Activity {
    /**
     * Tag for every log line written by this activity.
     */
    private static final String THIS_FILE = "Recent Call List";

    /**
     * Created with the activity on the main thread, so runnables posted to it from the worker
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Holds the request URL, the user's phone number and udid, and the load_recents_call flag that
     * decides whether onResume fetches.
     */
    private AppPrefs mPrefs;

    /**
     * Set to this activity in onCreate; used for dialogs and for contact lookups, including
     * lookups made from the worker thread.
     */
    private Context mContext;

    /**
     * Shown while a fetch runs and dismissed by mResults or by onPause, whichever comes first.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Shared by every instance of this activity and filled by mResults on the UI thread, so the
     * list survives the activity being recreated and is shown again at once in onCreate.
     */
    private static ArrayList<RecentCallsItem> mRecentCalls = new ArrayList<RecentCallsItem>();

    /**
     * The list the worker thread read from a good reply, for mResults to show; null without one.
     */
    private ArrayList<RecentCallsItem> mLoadedCalls;

    private ListView mRecentCallsListView;

    /**
     * Bound to the list view in onCreate and given the static list, so a refresh is just a data
     * change followed by notifyDataSetChanged.
     */
    RecentCallsListAdapter mAdapter;

    public static final int CDR_LIMIT = 20;

    /**
     * Positions of the options in R.array.select_recent_options; the dialog passes the tapped
     * position as which.
     */
    private static final int MAKE_CALL = 0;

    private static final int LISTENING = 1;

    /**
     * Applies only to the array with a recording; in the array without one, adding a contact is at
     * position 1.
     */
    private static final int ADD_CONTACTS = 2;

    /**
     * True between onResume and onPause; mResults touches the UI only while it is set.
     */
    private boolean isShowing;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        isShowing = false;

        setContentView(R.layout.recent_calls_activity);

        // TAG: PREFERENCE LOADING
        mPrefs = new AppPrefs(this);

        mRecentCallsListView = (ListView) findViewById(R.id.recent_calls_list);
        // The empty view takes the list's place while the adapter reports no rows.
        mRecentCallsListView.setEmptyView(findViewById(R.id.empty_result));
        mRecentCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each row is a RecentCallsListView filled by the adapter, which carries the
                // number and recording URL of its entry.
                RecentCallsListView rv = (RecentCallsListView) view;

                if (rv != null) {
                    final String number = rv.getNumber();
                    final String rec_file = rv.getRecFile();
                    int array_options = R.array.select_recent_options_without_record;

                    // A non-empty recording URL selects the option array that includes playback.
                    if (rec_file != null && rec_file.length() > 0) {
                        array_options = R.array.select_recent_options;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setTitle(number);
                    builder.setNegativeButton(R.string.cancel, null);

                    // Each array needs its own listener because the same position means a
                    // different action in each.
                    if (array_options == R.array.select_recent_options) {
                        builder.setItems(array_options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                case MAKE_CALL:
                                    makeCall(number);
                                    break;

                                case LISTENING:
                                    Listening(rec_file, number);
                                    break;

                                case ADD_CONTACTS:
                                    addContacts(number);
                                    break;

                                default:
                                    break;
                                }
                            }
                        });
                    } else {
                        builder.setItems(array_options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                case MAKE_CALL:
                                    makeCall(number);
                                    break;

                                // without a record there is no listening option
                                case 1:
                                    addContacts(number);
                                    break;

                                default:
                                    break;
                                }
                            }
                        });
                    }

                    builder.show();
                }
            }
        });

        mAdapter = new RecentCallsListAdapter(this);
        mRecentCallsListView.setAdapter(mAdapter);
        // The adapter shares the static list, so entries loaded by an earlier instance show before
        // any new fetch.
        mAdapter.setData(mRecentCalls);
        mAdapter.notifyDataSetChanged();
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
    }

    private void addContacts(String number) {

        // Separators are stripped, e.g. "010-1234-5678" becomes "01012345678"; a number with no
        // digits left ends up empty and gets a warning instead.
        String toCall = PhoneNumberUtils.stripSeparators(number);
        boolean existUser = false;
        long uid = 0;

        if (toCall.length() == 0) {
            AlertDialog msgDialog;
            Resources res = getResources();

            msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.add_contacts_warning));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                }
            });
            msgDialog.show();

            return;
        }

        // A plus sign is added when missing, so both the lookup and a new contact use the number
        // with a leading plus.
        if (!toCall.startsWith("+")) {
            toCall = "+" + toCall;
        }

        // find phone number
        Cursor c = ContactHelper.getContactsByPhoneNumber(mContext, toCall);

        // Only the first match's _ID is used; a null cursor or no match means the number counts as
        // unknown.
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    existUser = true;
                    uid = c.getLong(c.getColumnIndex(BaseColumns._ID));
                }
            }
            c.close();
        }

        // An unknown number opens the show-or-create-contact screen with the number filled in as
        // mobile; a known one opens that contact for editing.
        if (!existUser) {
            Intent intent = new Intent();
            intent.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.fromParts("tel", toCall, null));
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
            intent.putExtra(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            // When no activity handles the intent, the exception is caught and the tap does
            // nothing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, uid));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Returns true when the mobile or Wi-Fi network reports a connection.
     */
    private Boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo network_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only mobile and Wi-Fi are checked, so any other connection type counts as offline; a
        // phone without one of them has no info for it.
        if ((network_3g != null && network_3g.isConnected()) || (network_wifi != null && network_wifi.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    private void makeCall(String number) {

        // The call is delegated by broadcast to whatever receives this action.
        Intent intent = new Intent(GcallMain.ACTION_GCALL_COMMAND);
        intent.putExtra(GcallMain.EXTRA_COMMAND, "CALL");
        intent.putExtra(GcallMain.EXTRA_CALL_NUMBER, number);
        // Sent with a receiver permission, so only receivers holding PERMISSION_GCALL_COMMAND get
        // the command.
        RecentCalls.this.sendBroadcast(intent, GcallMain.PERMISSION_GCALL_COMMAND);
    }

    /**
     * Opens RecordPlayer with the recording URL and the number as extras under RECORD_URL and
     * PHONE_NUMBER.
     */
    private void Listening(String rec_file, String phone_number) {
        Intent phonePlayer = new Intent(this, RecordPlayer.class);

        phonePlayer.putExtra("RECORD_URL", rec_file);
        phonePlayer.putExtra("PHONE_NUMBER", phone_number);

        startActivity(phonePlayer);
    }

    @Override
	protected void onPause() {

        // Cleared first so that a result the worker posts after this point is dropped by mResults.
        isShowing = false;
        closeOptionsMenu();
        // The next resume asks again, with a dialog of its own.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
	protected void onResume() {
        // Set before any fetch starts, so mResults, which runs later on this thread, sees the
        // activity as showing.
        isShowing = true;

        super.onResume();

        // The history is fetched only once per stored flag: mResults sets "load_recents_call" to
        // true after a good reply, and later resumes skip the request while it stays true.
        if (isOnline()) {
            boolean load_recents = mPrefs.getPreferenceBooleanValue("load_recents_call");

            if (!load_recents) {
                Log.d(THIS_FILE, "RESUME : START");
                RecentCallsProcess();
            }
        }
    }

    /**
     * Runs on the worker thread. When RESPONSE.RES_CODE is "0" it builds one item per
     * CDR_INFO.ITEMS entry and stores the list in mLoadedCalls. A missing reply, any other code or
     * any parse error leaves mLoadedCalls unchanged.
     */
    private int requestRecentCalls(String phone_number, String udid) {

        String rs = null;

        Log.d(THIS_FILE, "REQUEST RECENT CALLS : START");
        rs = postRecentCalls(phone_number, udid);
        Log.d(THIS_FILE, "REQUEST RECENT CALLS : END");

        Log.d(THIS_FILE, "RESULT : " + rs);

        // A null reply means postRecentCalls failed; an empty body is handled the same way.
        if (rs == null || rs.length() == 0) {
            return 0;
        }

        // The reply is read into a list of its own, which mResults puts in the shared list on the
        // UI thread; a failed request keeps the previous entries on screen.
        ArrayList<RecentCallsItem> recentCalls = new ArrayList<RecentCallsItem>();

        // JSON
        try {
            JSONObject jObject = new JSONObject(rs);
            JSONObject responseObject = jObject.getJSONObject("RESPONSE");

            Log.d("RES_CODE", responseObject.getString("RES_CODE"));
            Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
            Log.d("RES_DESC ", responseObject.getString("RES_DESC"));

            if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) {
                JSONObject cdrObject = jObject.getJSONObject("CDR_INFO");
                JSONArray cdrItemArray = cdrObject.getJSONArray("ITEMS");

                for (int i = 0; i < cdrItemArray.length(); i++) {
                    int id = cdrItemArray.getJSONObject(i).getInt("ID");
                    String time = cdrItemArray.getJSONObject(i).getString("TIME");
                    String dur = cdrItemArray.getJSONObject(i).getString("DUR");
                    String number = cdrItemArray.getJSONObject(i).getString("NUMBER");
                    String rec = cdrItemArray.getJSONObject(i).getString("REC");
                    // The display name is looked up in the device contacts for each number, so
                    // this query runs once per item on the worker thread.
                    String name = ContactHelper.getContactsNameByPhoneNumber(mContext, number);

                    // Every entry gets call type "1"; the adapter later parses both this and the
                    // duration as integers.
                    recentCalls.add(new RecentCallsItem(id, time, dur, "1", name, number, rec));
                }
                // Stored only after the whole array is parsed, so an exception part-way through
                // leaves the partial list unused.
                mLoadedCalls = recentCalls;

                if (cdrItemArray.length() > 0) {
                    Log.d(THIS_FILE, "RECENTS DATA SIZE =" + Integer.toString(cdrItemArray.length()));
                }

            } else {
                Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
            }

        } catch (Exception e) {
            Log.e(THIS_FILE, "JSON", e);
        }

        // Always returns 0 whatever the outcome; the result lives in mLoadedCalls.
        return 0;
    }

    /**
     * Posts with no body and sends the caller number as the caller_id query parameter; udid is not
     * sent. Returns the whole response body, or null on a protocol or I/O error.
     */
    private String postRecentCalls(String number, String udid) {
        String url_gw = mPrefs.getPreferenceStringValue("url_get_cdr_info");
        String recents_url = url_gw + "?caller_id=" + number;

        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(recents_url);

        try {
            httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);

            Log.d(THIS_FILE, "HTTPS POST EXEC");

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line terminators, so a multi-line JSON body is joined into one line,
            // which still parses.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();

            return sb.toString();

        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);

        } catch (IOException e) {
            Log.e(THIS_FILE, "IOException", e);
        }

        return null;
    }

    /**
     * Posted by the worker thread to handler, so it runs on the UI thread and may touch views and
     * the shared list.
     */
    final Runnable mResults = new Runnable() {
		public void run() {
            // Results that arrive after onPause are not applied, and the load flag is left unset
            // so the next resume tries again; so is it after a failed request.
            if (isShowing) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (mLoadedCalls != null) {
                    Log.d(THIS_FILE, "LOAD RECENT CALLS !!!");
                    mPrefs.setPreferenceBooleanValue("load_recents_call", true);
                    mRecentCalls.clear();
                    mRecentCalls.addAll(mLoadedCalls);
                    mLoadedCalls = null;
                }

                // Rebinding and notifying even without new data redraws the current list once the
                // dialog is gone.
                mAdapter.setData(mRecentCalls);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Starts one fetch. Without a stored phone number it returns before showing any dialog;
     * otherwise it shows the progress dialog and runs the request on a new thread.
     */
    private void RecentCallsProcess() {
        String title;
        String description;
        String myPhoneNumber;
        String myUdid;

        Resources res = mContext.getResources();

        title = res.getString(R.string.lookup_recents);
        description = res.getString(R.string.lookup_recents_desc);

        // load configuration information
        myPhoneNumber = mPrefs.getPreferenceStringValue("user_phone_number");
        myUdid = mPrefs.getPreferenceStringValue("user_udid");

        if (myPhoneNumber == null || myPhoneNumber.length() == 0) {
            return;
        }

        mProgressDialog = ProgressDialog.show(this, title, description, false);

        // Fire off a thread to do some work that we shouldn't do directly in
        // the UI thread
        Thread t = new Thread() {
			@Override
			public void run() {
                // The return value is ignored; success shows only through mLoadedCalls.
                requestRecentCalls(myPhoneNumber, myUdid);

                // Posted after both success and failure, so mResults closes the dialog either way
                // while the activity is showing.
                handler.post(mResults);
            }
        };
        t.start();

    }
}
