/*
 * Shows a list of contacts as tombstone rows, each with the contact's name and the short locale
 * date of its last update. getView reuses a recycled row when one is given, with its child views
 * cached in a ViewHolder tag, and binds every row to its current contact. Clicks on the resurrect
 * button and on the tombstone image call back into the hosting activity, which must be a
 * GraveyardActivity because the context is cast to it.
 */
package com.braledex.dead2me.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braledex.dead2me.GraveyardActivity;
import com.braledex.dead2me.R;
import com.braledex.dead2me.database.dtos.Contact;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class TombstoneAdapter extends BaseAdapter {

	private Context mContext;
	private List<Contact> mContacts;
	private String dateFormat = "MM/dd/yyyy";

	private LayoutInflater mLayoutInflater;

	static class ViewHolder {
		TextView txtName;
		TextView txtDate;
		Button resurrectButton;
		ImageView tombstone;
	}

	public TombstoneAdapter(Context c, List<Contact> contacts) {

		this.mContacts = contacts;
		mContext = c;

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int idx) {
		return mContacts.get(idx);
	}

	/**
	 * Returns the contact's own id rather than its position in the list.
	 */
	@Override
	public long getItemId(int idx) {
		return mContacts.get(idx).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.tombstone, null);

			ViewHolder holder = new ViewHolder();

			holder.txtName = (TextView) v.findViewById(R.id.name);
			holder.txtDate = (TextView) v.findViewById(R.id.date);
			holder.resurrectButton = (Button) v.findViewById(R.id.resurrect_button);
			holder.tombstone = (ImageView) v.findViewById(R.id.tombstone);
			v.setTag(holder);
		}

		final Contact entry = mContacts.get(position);
		if (entry != null) {
			ViewHolder holder = (ViewHolder) v.getTag();

			holder.txtName.setText(entry.getName());
			// Selected so the name can scroll if too long.
			holder.txtName.setSelected(true);
			holder.txtDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(entry.getLastUpdate()));
			// The listeners are replaced on every bind so that a recycled row acts on the contact
			// it now shows, not on the one it held before.
			holder.resurrectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((GraveyardActivity) mContext).resurrect(entry);
				}
			});
			
			holder.tombstone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((GraveyardActivity) mContext).showDetails(entry);
				}
			});

		}
		return v;
	}

}
