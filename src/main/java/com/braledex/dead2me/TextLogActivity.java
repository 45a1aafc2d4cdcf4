package com.braledex.dead2me;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

public class TextLogActivity extends AbstractListActivity {

	private ActionBar.OnNavigationListener mOnNavigationListener;
	private SpinnerAdapter mSpinnerAdapter;

	/** The list of calls */
	private List<LoggedCall> mNumbers;

	/** The list of filtered list */
	private List<LoggedCall> mFilteredList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log);

		mOnNavigationListener = new ActionBar.OnNavigationListener() {
			// Get the same strings provided for the
			// drop-down's ArrayAdapter
			String[] strings = getResources().getStringArray(R.array.call_type);

			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {

				// Filter the calls by the selected type
				String selectedFilter = strings[position];
				filterCalls(selectedFilter);
				return true;

			}

		};

		mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.call_type, R.layout.sherlock_spinner_item);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);

		mNumbers = new ArrayList<LoggedCall>();
		// Get the calls

		// Run query
		Uri uri = android.provider.CallLog.Calls.CONTENT_URI;
		String[] strFields = {
				// The numbers will come from here
				android.provider.CallLog.Calls.NUMBER,
				// And the type of number from here
				android.provider.CallLog.Calls.TYPE,
				// Cached name info from here
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, android.provider.CallLog.Calls.DATE };
		// With this ORDER
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

		// Make the query.
		Cursor callCursor = getContentResolver().query(uri, // URI to query
				strFields, // fields to return
				null, // no conditions specified
				null, // no arguments to conditions
				strOrder); // order by date descending

		// An empty call log leaves mNumbers empty, and the list shows nothing.
		if (callCursor.moveToFirst()) {
			do {
				int numberIdx = callCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
				int nameIdx = callCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
				int typeIdx = callCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
				int labelIdx = callCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);
				int dateIdx = callCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);

				mNumbers.add(new LoggedCall(callCursor.getString(numberIdx), callCursor.getString(nameIdx), callCursor.getInt(typeIdx), callCursor
						.getInt(labelIdx), callCursor.getLong(dateIdx)));
			} while (callCursor.moveToNext());
		}
		callCursor.close();

		// Populate the list
		mFilteredList = mNumbers;

		CallLogAdapter adapter = new CallLogAdapter(this, R.layout.call_log_item, mFilteredList);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// position indexes mFilteredList. filterCalls replaces the list and the adapter together,
		// so both always refer to the same rows.
		LoggedCall call = mFilteredList.get(position);

		// Open the block screen prefilled with the selected call
		Intent blockIntent = new Intent(this, AddContactActivity.class);
		blockIntent.putExtra(Constants.NAME, call.getCachedName());
		blockIntent.putExtra(Constants.NUMBER, call.getNumber());				
		startActivity(blockIntent);
		
	}
	
	/**
	 * Filters the call log in the memory
	 * 
	 * @param selectedFilter
	 *            the call type to show, or "All"
	 */
	public void filterCalls(String selectedFilter) {

		mFilteredList = new ArrayList<LoggedCall>();

		// "All" must match exactly. Other filters are compared against getTypeText ignoring case,
		// so "Missed" matches "missed".
		if ("All".equals(selectedFilter)) {
			mFilteredList = mNumbers;
		} else {
			for (LoggedCall call : mNumbers) {
				String filteredType = call.getTypeText();
				if (filteredType.toLowerCase().equals(selectedFilter.toLowerCase())) {
					mFilteredList.add(call);
				}
			}
		}

		CallLogAdapter adapter = new CallLogAdapter(this, R.layout.call_log_item, mFilteredList);
		setListAdapter(adapter);
	}

}
