/*
 * Lists a contact's email addresses. Each row shows the label, the address, an email icon and a
 * selection image that is always visible. A null or empty input list leaves the adapter with its
 * own empty list, so getCount returns 0.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.entity.ContactEmailObject;

import java.util.ArrayList;

import garvevia.TeamchatTextView;

public class EmailListAdapter extends BaseAdapter {

	private ArrayList<ContactEmailObject> mContactEmailObjects = new ArrayList<ContactEmailObject>();
	private Context mContext;

	public EmailListAdapter(Context context, ArrayList<ContactEmailObject> contactList) {

		this.mContext = context;
		// A non-empty list is kept by reference, not copied.
		if (contactList != null && contactList.size() > 0) {
			mContactEmailObjects = contactList;
		}
	}

	@Override
	public int getCount() {

		// Locks on the list object; setContactHolder reads it without that lock.
		synchronized (mContactEmailObjects) {

			return mContactEmailObjects.size();

		}
	}

	@Override
	public ContactEmailObject getItem(int position) {

		synchronized (mContactEmailObjects) {

			return mContactEmailObjects.get(position);

		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);

		if (convertView == null) {
			// Inflated without a parent, so the layout's root parameters are not applied against
			// the list view.
			convertView = mLayoutInflater.inflate(R.layout.phone_email_view_template, null);

			EmailListViewHolder holder = getContactHolder(convertView);
			convertView.setTag(holder);
		}

		setContactHolder(convertView, position);

		return convertView;
	} 

	private static class EmailListViewHolder {
		private ImageView mIconView;
		private TeamchatTextView mPhView;
		private TeamchatTextView mLabelView;
		private ImageView mSelectImageView;

	}

	private EmailListViewHolder getContactHolder(View view) {

		EmailListViewHolder addressBookViewHolder = new EmailListViewHolder();
		addressBookViewHolder.mIconView = (ImageView) view.findViewById(R.id.icon_contacttype);
		addressBookViewHolder.mPhView = (TeamchatTextView) view.findViewById(R.id.phnum_email);
		addressBookViewHolder.mLabelView = (TeamchatTextView) view.findViewById(R.id.ph_email_label);
		addressBookViewHolder.mSelectImageView = (ImageView) view.findViewById(R.id.selectionimg);

		return addressBookViewHolder;

	}

	private void setContactHolder(View view, int position) {

		// A null entry or a view without a holder leaves the row's existing text and icons
		// unchanged.
		ContactEmailObject phObj = mContactEmailObjects.get(position);
		EmailListViewHolder phHolder = (EmailListViewHolder) view.getTag();

		if (phObj != null && phHolder != null) {
			phHolder.mLabelView.setText(phObj.getLabel());
			phHolder.mPhView.setText(phObj.getEmail());
			phHolder.mIconView.setImageResource(R.drawable.email_icon_green);
			phHolder.mSelectImageView.setVisibility(View.VISIBLE);

		}
	}

}
