/*
 * Lists the device call log, newest first, and lets the user filter it by call type from an
 * action-bar drop-down. onCreate reads every row once into mNumbers. filterCalls builds
 * mFilteredList from mNumbers and replaces the list adapter. A tap looks up the call at the tapped
 * position in mFilteredList, so that list must always be the one behind the current adapter. The
 * tap then opens the add-contact screen prefilled with the call's cached name and number.
 */
package com.braledex.dead2me;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.braledex.dead2me.adapters.CallLogAdapter;
import com.braledex.dead2me.models.LoggedCall;

import java.util.ArrayList;
import java.util.List;

public class CallLogActivity extends AbstractListActivity {

	private SpinnerAdapter mSpinnerAdapter;
	private ActionBar.OnNavigationListener mOnNavigationListener;
	private List<LoggedCall> mNumbers;
	private List<LoggedCall> mFilteredList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log);

		// For FilterList
		mOnNavigationListener = new ActionBar.OnNavigationListener() {

			// Read from the same array resource as the spinner adapter, so a selected position
			// indexes the same label the user sees.
			String[] strings = getResources().getStringArray(R.array.call_type);

			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				String filter = strings[position];
				filterCalls(filter);
				return true;
			}
		};

		mSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.call_type,
						R.layout.sherlock_spinner_item);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter,
				mOnNavigationListener);

		// For Data source:
		mNumbers = new ArrayList<LoggedCall>();

		String[] fields = { android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.TYPE,
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
				android.provider.CallLog.Calls.DATE };
		String sortOrder = android.provider.CallLog.Calls.DATE + " DESC";

		// Selection and its arguments are null, so every call log row is returned, sorted by DATE
		// with the newest first.
		Cursor callCursor = getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, fields, null, null,
				sortOrder);

		if (callCursor.moveToFirst()) {
			do {
				int number_index = callCursor
						.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
				int name_index = callCursor
						.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
				int type_index = callCursor
						.getColumnIndex(android.provider.CallLog.Calls.TYPE);
				int number_type_index = callCursor
						.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);
				int date_index = callCursor
						.getColumnIndex(android.provider.CallLog.Calls.DATE);

				mNumbers.add(new LoggedCall(callCursor
						.getString(number_index), callCursor
						.getString(name_index),
						callCursor.getInt(type_index), callCursor
								.getInt(number_type_index), callCursor
								.getLong(date_index)));

			} while (callCursor.moveToNext());
		}
		// Every row has already been copied into a LoggedCall object, so the cursor can be closed
		// before the list is shown.
		callCursor.close();

		// For showing:
		mFilteredList= mNumbers;

		CallLogAdapter adapter = new CallLogAdapter(this,
				R.layout.call_log_item, mFilteredList);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		//Gets the item
		LoggedCall call = mFilteredList.get(position);

		Intent blockIntent = new Intent(CallLogActivity.this,
				AddContactActivity.class);
		blockIntent.putExtra(Constants.NAME, call.getCachedName());
		blockIntent.putExtra(Constants.NUMBER, call.getNumber());
		
		startActivity(blockIntent);
	}

	/**
	 * The label "All" must match exactly, and it shares mNumbers itself rather than a copy. Any
	 * other label keeps the calls whose type text equals it ignoring case, so "missed" and
	 * "Missed" select the same calls. Each call sets a new adapter rather than updating the old
	 * one.
	 */
	public void filterCalls(String filter) {
		mFilteredList = new ArrayList<LoggedCall>();

		if ("All".equals(filter)) {
			mFilteredList = mNumbers;
		} else {
			for (LoggedCall call : mNumbers) {
				if (call.getTypeText().toLowerCase()
						.equals(filter.toLowerCase())) {
					mFilteredList.add(call);
				}
			}
		}

		CallLogAdapter adapter = new CallLogAdapter(this,
				R.layout.call_log_item, mFilteredList);
		setListAdapter(adapter);

	}
}
