/*
 * Shows every stored contact and starts-with entry in a grid and lets the user restore or edit
 * them. onCreate loads both lists into mContacts, which backs the adapter, then closes the data
 * source. resurrect reopens the data source, deletes the entry, and updates the list and the
 * adapter together. showDetails hands an entry to the edit screen, and showDialog opens the
 * context dialog.
 */
package com.braledex.dead2me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.GridView;
import android.widget.Toast;

import com.braledex.dead2me.adapters.TombstoneAdapter;
import com.braledex.dead2me.database.ContactsDataSource;
import com.braledex.dead2me.database.dtos.Contact;
import com.braledex.dead2me.fragments.GraveyardContextDialogFragment;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.ArrayList;
import java.util.List;

public class GraveyardActivity extends AbstractActivity {

	/**
	 * Static, so it counts creations of this screen across all instances in the process. An ad is
	 * shown on every third creation, for example on counts 3 and 6 but not on 1, 2, 4 or 5.
	 */
	private static int adCounter = 0;

	private ContactsDataSource datasource;
	private List<Contact> mContacts;
	private TombstoneAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graveyard_grid);

		adCounter++;

		datasource = new ContactsDataSource(this);
		datasource.open();
		mContacts = new ArrayList<Contact>();
		mContacts.addAll(datasource.getAllContacts());
		mContacts.addAll(datasource.getFragmentList());
		mAdapter = new TombstoneAdapter(GraveyardActivity.this,
				mContacts);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		// Shown when neither list returned any entries.
		gridview.setEmptyView(findViewById(R.id.empty_list_view));
		gridview.setAdapter(mAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		datasource.close();
		// Show an ad on every third visit
		if (adCounter % 3 == 0) {
			AdBuddiz.showAd(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void resurrect(Contact c) {
		datasource.open();
		// Type "phone" deletes from contacts; any other type is deleted as a starts-with entry.
		if (c.getType().equals("phone")) {
			datasource.deleteContact(c);
		} else {
			datasource.deleteStartsWith(c);
		}
		mContacts.remove(c);
		datasource.close();
		refreshCache();
		mAdapter.notifyDataSetChanged();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A message is sent only when "notify_list" is "both" or "on_resurrect"; with no stored
		// value it defaults to "neither". The text is the saved "resurrect_message", or the
		// resurrected_message string when that is unset.
		String sendMessage = prefs.getString("notify_list", "neither");
		if (sendMessage.equals("both") || sendMessage.equals("on_resurrect")) {
			String text = getResources().getString(R.string.resurrected_message);
			String mess = prefs.getString("resurrect_message", text);
			sendDirectMessage(this, c.getPhoneNumber(), mess);
		}
		Toast.makeText(this, c.getName() + " is no longer dead to you.", Toast.LENGTH_SHORT).show();
	}

	public void showDetails(Contact c) {
		Intent i = new Intent(this, ContactDetailActivity.class);
		i.putExtra("contact_key", c);
		startActivity(i);
	}

	void showDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// Create and show the dialog.
		DialogFragment newFragment = GraveyardContextDialogFragment.newInstance();
		ft.add(newFragment, null);
		ft.commitAllowingStateLoss();
	}

}
