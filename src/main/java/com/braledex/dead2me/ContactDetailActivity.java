/*
 * Edit screen for a stored entry passed in as a parcelable under "contact_key". onCreate fills the
 * name and formatted number from that entry, and also the message when custom messages are on.
 * Submit writes the edited values back and opens the graveyard screen. The entry's type picks the
 * table: "phone" goes through updateContact, and any other type through updateStartsWith. The data
 * source is opened in onCreate and onResume and closed in onPause.
 */
package com.braledex.dead2me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;

import java.util.Locale;

public class ContactDetailActivity extends AbstractActivity {
	
	private EditText mPhoneBox;
	private EditText mNameBox;
	private EditText mMessageBox;
	
	private Button mSubmitButton;
	private Button mCancelButton;

	private ContactsDataSource datasource;
	
	private Contact mContact;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		mContact = i.getParcelableExtra("contact_key");
		setContentView(R.layout.activity_add_contact);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		datasource = new ContactsDataSource(this);
		datasource.open();
		mSubmitButton = (Button) findViewById(R.id.submit_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mPhoneBox = (EditText) findViewById(R.id.phone_number);
		mNameBox = (EditText) findViewById(R.id.contact_name);
		mMessageBox = (EditText) findViewById(R.id.custom_message);
		if (!customMessagesEnabled()) {
			mMessageBox.setVisibility(View.GONE);
		} else {
			mMessageBox.setVisibility(View.VISIBLE);
			mMessageBox.setText(mContact.getCustomMessage());
		}
		
		// Stored numbers are in national form, so they are formatted for display; submit turns the
		// edited text back into national form with getNationalNumber.
		mPhoneBox.setText(ContactsDataSource.getFormattedNumber(mContact.getPhoneNumber()));
		mNameBox.setText(mContact.getName());
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactDetailActivity.this, MainActivity.class));				
			}
		});
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connection is opened for this save and closed once it is done, on both the
				// saved branch and the blank branch.
				datasource.open();
				String name = mNameBox.getText().toString();
				String phone = mPhoneBox.getText().toString();
				String cleanPhone = ContactsDataSource.getNationalNumber(phone, Locale.getDefault().getCountry());
				String message = mMessageBox.getText().toString();
				if(!"".equals(name) && name != null && 
						!"".equals(phone) && phone != null) {
					mContact.setName(name);
					mContact.setPhoneNumber(cleanPhone);
					mContact.setCustomMessage(message);
					// The entry's fields are changed in place before the update, so mContact holds
					// what was written.
					if (mContact.getType().equals("phone")) {
						datasource.updateContact(mContact);
					} else {
						datasource.updateStartsWith(mContact);
					}
					startActivity(new Intent(ContactDetailActivity.this, GraveyardActivity.class));				
				} else {
					Toast.makeText(ContactDetailActivity.this, "Name and Phone number must not be blank", Toast.LENGTH_SHORT).show();
				}
				datasource.close();
				// Runs after every submit, even when the blank check rejected the input.
				refreshCache();
			}
		});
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
}
