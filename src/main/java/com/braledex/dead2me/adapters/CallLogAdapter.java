/*
 * Shows a list of logged calls in a list view, one row per call in list order. getView inflates
 * the row layout only when no recycled view is given, keeps its child views in a ViewHolder stored
 * as the view's tag, then fills in the name, number, type icon and time. A date header appears
 * above a row whenever its short-format date differs from the row before, so calls from the same
 * day must sit next to each other in the list.
 */
package com.braledex.dead2me.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braledex.dead2me.R;
import com.braledex.dead2me.models.LoggedCall;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	private Context mContext;
	private List<LoggedCall> mLoggedCalls;
	private Date mCurrentDate = new Date(System.currentTimeMillis());

	private Resources mResources;
	private int mLayoutId;
	private LayoutInflater mLayoutInflater;
	private String mToday;
	private String mYesterday;

	static class ViewHolder {
		TextView txtSeparator;
		TextView txtCachedName;
		TextView txtNumber;
		TextView txtCallDate;
		ImageView imageType;

	}

	/**
	 * Keeps a reference to the given list rather than copying it. The Today and Yesterday strings
	 * are computed once here, so they stay fixed for the whole life of the adapter.
	 */
	public CallLogAdapter(Context context, int layoutId, List<LoggedCall> loggedCalls) {
		this.mLoggedCalls = loggedCalls;
		this.mContext = context;
		mResources = mContext.getResources();
		this.mLayoutId = layoutId;

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Date today = new Date();
		mToday = DateFormat.getDateInstance(DateFormat.SHORT).format(today);

		// Subtracts one calendar day, so on the first of a month the Yesterday string falls on the
		// last day of the previous month.
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.add(Calendar.DATE, -1);
		Date yesterday = c.getTime();
		mYesterday = DateFormat.getDateInstance(DateFormat.SHORT).format(yesterday);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			v = mLayoutInflater.inflate(mLayoutId, null);

			ViewHolder holder = new ViewHolder();

			holder.txtCachedName = (TextView) v.findViewById(R.id.cached_name);
			holder.txtNumber = (TextView) v.findViewById(R.id.number);
			holder.txtSeparator = (TextView) v.findViewById(R.id.separator);
			holder.imageType = (ImageView) v.findViewById(R.id.type);
			holder.txtCallDate = (TextView) v.findViewById(R.id.call_date);
			v.setTag(holder);
		}

		LoggedCall call = mLoggedCalls.get(position);
		if (call != null) {
			ViewHolder holder = (ViewHolder) v.getTag();

			holder.txtCachedName.setText(call.getCachedName());
			holder.txtNumber.setText(call.getNumber());
			holder.imageType.setImageDrawable(getIcon(call.getType()));
			holder.txtCallDate.setText(call.getFormattedTime());
			
			// Visibility is set in both branches because a recycled row may still have its header
			// shown or hidden from an earlier position.
			if (needsSeparator(call, position)) {
				holder.txtSeparator.setVisibility(View.VISIBLE);
				holder.txtSeparator.setText(getSeparatorLabel(call.getDate()));
			} else {
				holder.txtSeparator.setVisibility(View.GONE);
			}

		}
		return v;
	}

	/**
	 * Returns the short locale date, replaced by Today or Yesterday when it equals the strings
	 * built in the constructor; for example, a call from the previous day formats to the same
	 * string as mYesterday and so becomes Yesterday.
	 */
	private String getSeparatorLabel(Date date) {
		String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(date);

		if (dateString.equals(mToday)) {
			dateString = "Today";
		} else if (dateString.equals(mYesterday)) {
			dateString = "Yesterday";
		}

		return dateString;
	}

	/**
	 * Returns true when a separator is required
	 * 
	 * @param call
	 *            the call at this position
	 * @param pos
	 *            the position in the list
	 * @return true if the call starts a new day
	 */
	private boolean needsSeparator(LoggedCall call, int pos) {
		// The first row always gets a header. A later row gets one only when its short date string
		// differs from the previous row's, so calls at 09:00 and at 17:00 on the same day share
		// one header.
		boolean result = true;

		if (pos != 0) {
			
			LoggedCall prevCall = mLoggedCalls.get(pos - 1);
			
			String previousDate = DateFormat.getDateInstance(DateFormat.SHORT).format(
					prevCall.getDate());
			String thisDate = DateFormat.getDateInstance(DateFormat.SHORT).format(call.getDate());

			if (previousDate.equals(thisDate)) {
				result = false;
			} 
		} 
		
		return result;
	}

	@Override
	public int getCount() {
		return mLoggedCalls.size();
	}

	@Override
	public Object getItem(int position) {
		return mLoggedCalls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the icon
	 * 
	 * @param type
	 *            the type of the call
	 * @return the icon for the call type, or null if unknown
	 */
	private Drawable getIcon(Integer type) {
		Drawable icon = null;

		// Any type other than incoming, outgoing or missed leaves the icon null.
		switch (type) {
		case android.provider.CallLog.Calls.INCOMING_TYPE:
			icon = mResources.getDrawable(R.drawable.ic_action_phone_incoming);
			break;
		case android.provider.CallLog.Calls.OUTGOING_TYPE:
			icon = mResources.getDrawable(R.drawable.ic_action_phone_outgoing);
			break;
		case android.provider.CallLog.Calls.MISSED_TYPE:
			icon = mResources.getDrawable(R.drawable.ic_action_phone_missed);
		}

		return icon;
	}

}
