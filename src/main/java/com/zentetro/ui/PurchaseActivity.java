/*
 * Shows a spinner of four prepaid amounts and a buy button that starts disabled, then tries to
 * bind to the store's billing service by action and package. A refused bind, or a
 * SecurityException thrown by it, shows the not-supported notice at once. A bind that connects
 * shows the same notice from onServiceConnected, and a disconnect disables the button again.
 * mBound records whether bindService succeeded, so onDestroy unbinds only in that case.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetro.R;

/**
 * In-app purchase of prepaid call credit. It binds to the store's billing service; where no such
 * service answers it says billing is not supported and nothing can be bought.
 */
public class PurchaseActivity extends Activity {

	private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";

	private Button mBuyButton;
	private boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The store answered, but no purchase flow is known to this app: nothing is bought.
			showNotSupported();
		}

		public void onServiceDisconnected(ComponentName name) {
			mBuyButton.setEnabled(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill);

		Spinner choices = (Spinner) findViewById(R.id.item_choices);
		ArrayAdapter<CharSequence> items = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		items.add(getString(R.string.prepaid1));
		items.add(getString(R.string.prepaid3));
		items.add(getString(R.string.prepaid5));
		items.add(getString(R.string.prepaid10));
		choices.setAdapter(items);

		mBuyButton = (Button) findViewById(R.id.buy_button);
		mBuyButton.setEnabled(false);

		Intent intent = new Intent(BILLING_ACTION);
		// Setting the package limits the intent to the store app; with no matching service
		// installed, bindService returns false.
		intent.setPackage(BILLING_PACKAGE);
		try {
			mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		if (!mBound) {
			showNotSupported();
		}
	}

	/**
	 * Writes the message into the billing_supported text, keeps the buy button disabled and
	 * repeats the message in a dialog whose only button closes it.
	 */
	private void showNotSupported() {
		((TextView) findViewById(R.id.billing_supported)).setText(R.string.billing_not_supported_message);
		mBuyButton.setEnabled(false);
		new AlertDialog.Builder(this).setTitle(R.string.billing_not_supported_title)
				.setMessage(R.string.billing_not_supported_message)
				.setPositiveButton(R.string.confirm, null).show();
	}

	@Override
	protected void onDestroy() {
		// unbindService on a connection that was never bound throws IllegalArgumentException,
		// hence the mBound check.
		if (mBound) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}
}
