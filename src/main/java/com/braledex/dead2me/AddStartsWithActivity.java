/*
 * Form screen that saves a name with a phone-number fragment as a starts-with entry, then opens
 * the graveyard screen. onCreate wires the views and buttons, then calls handleIntent to prefill
 * the boxes from the launching intent. Submit saves only when both name and number are non-blank;
 * otherwise it shows the warning from getBlankWarning. The layout, the save step, the warning and
 * the prefill are protected methods, so a subclass can swap them while keeping the same flow. The
 * data source is opened in onCreate and onResume and closed in onPause.
 */
package com.braledex.dead2me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braledex.dead2me.database.ContactsDataSource;

import java.util.Locale;

public class AddStartsWithActivity extends AbstractActivity {
	
	private EditText mPhoneBox;
	private EditText mNameBox;
	private EditText mMessageBox;
	
	private Button mSubmitButton;
	private Button mCancelButton;

	/**
	 * Protected so a subclass's store override writes through the same connection this class opens
	 * and closes.
	 */
	protected ContactsDataSource datasource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		datasource = new ContactsDataSource(this);
		datasource.open();
		mSubmitButton = (Button) findViewById(R.id.submit_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mPhoneBox = (EditText) findViewById(R.id.phone_number);
		mNameBox = (EditText) findViewById(R.id.contact_name);
		mMessageBox = (EditText) findViewById(R.id.custom_message);
		// Hiding only changes visibility: submit still reads this box, which is empty unless
		// something filled it.
		if (!customMessagesEnabled()) {
			mMessageBox.setVisibility(View.GONE);
		} else {
			mMessageBox.setVisibility(View.VISIBLE);
		}
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AddStartsWithActivity.this, MainActivity.class));				
			}
		});
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mNameBox.getText().toString();
				String phone = mPhoneBox.getText().toString();
				String message = mMessageBox.getText().toString();
				if(!"".equals(name) && name != null && 
						!"".equals(phone) && phone != null) {
					// The typed number is reduced to its national form for the device's default
					// country before it is both stored and cached.
					String cleanPhone = ContactsDataSource.getNationalNumber(phone, Locale.getDefault().getCountry());
					store(name, cleanPhone, message);
					startActivity(new Intent(AddStartsWithActivity.this, GraveyardActivity.class));				
				} else {
					Toast.makeText(AddStartsWithActivity.this, getBlankWarning(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		handleIntent();
	}
	
	@Override
	protected void onResume() {
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}
	
	protected int getLayoutId() {
		return R.layout.activity_add_starts_with;
	}

	protected void store(String name, String cleanPhone, String message) {
		datasource.createStartsWith(name, cleanPhone, message);
		// The cache gets the same cleaned number that was written to the database.
		addToFragmentCache(cleanPhone);
	}

	protected String getBlankWarning() {
		return "Name and Number Fragment must not be blank";
	}

	protected void handleIntent() {
		Intent i = getIntent();
		if(i != null) {
			Bundle extras = i.getExtras();
			if(extras != null) {
				String name = extras.getString(Constants.NAME);
				String number = extras.getString(Constants.NUMBER);
				mNameBox.setText(name);
				mPhoneBox.setText(number);
			}
		}
	}

}
