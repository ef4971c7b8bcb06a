/*
 * Adapts a contact's phone entries into rows, each showing a number, its label and a visible
 * selection image, with a view holder kept in each row's tag and refilled on every getView call.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.entity.ContactPhoneObject;

import java.util.ArrayList;

import garvevia.TeamchatTextView;

public class PhoneNumListAdapter extends BaseAdapter {

    private ArrayList<ContactPhoneObject> mContactPhoneList;
    private Context mContext;

    /**
     * Constructor
     *
     * @param context     context
     * @param contactList list
     */
    public PhoneNumListAdapter(Context context,
                               ArrayList<ContactPhoneObject> contactList) {
        // A null or empty argument leaves a fresh empty list, so the count never reads a null
        // list; a non-empty list is kept by reference rather than copied.
        mContactPhoneList = new ArrayList<>();
        this.mContext = context;
        if (contactList != null && contactList.size() > 0) {
            this.mContactPhoneList = contactList;
        }
    }

    @Override
    public int getCount() {
        // Size and item reads lock on the list object itself.
        synchronized (mContactPhoneList) {
            return mContactPhoneList.size();
        }
    }

    @Override
    public ContactPhoneObject getItem(int position) {
        synchronized (mContactPhoneList) {
            return mContactPhoneList.get(position);
        }
    }

    @Override
    public long getItemId(int positon) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        PhListViewHolder addressBookViewHolder;
        View rowView = convertView;
        // Only a newly inflated row gets a holder; a recycled row keeps the holder in its tag, and
        // setContactHolder reads it back from there.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.phone_email_view_template, null);
            addressBookViewHolder = getContactHolder(rowView);
            rowView.setTag(addressBookViewHolder);
        }
        setContactHolder(rowView, position);

        return rowView;
    }

    private class PhListViewHolder {
        private TeamchatTextView mPhView;
        private TeamchatTextView mLabelView;
        private ImageView mSelectImageView;
    }

    private PhListViewHolder getContactHolder(View view) {

        PhListViewHolder addressBookViewHolder = new PhListViewHolder();
        addressBookViewHolder.mSelectImageView = (ImageView) view.findViewById(R.id.selectionimg);
        addressBookViewHolder.mPhView = (TeamchatTextView) view.findViewById(R.id.phnum_email);
        addressBookViewHolder.mLabelView = (TeamchatTextView) view.findViewById(R.id.ph_email_label);
        return addressBookViewHolder;
    }

    /**
     * Binds the label and number for the position and makes the selection image visible. If the
     * item or the tagged holder is null, the row is left unchanged.
     */
    private void setContactHolder(View view, int position) {

        ContactPhoneObject phObj = mContactPhoneList.get(position);
        PhListViewHolder phHolder = (PhListViewHolder) view.getTag();
        if (phObj != null && phHolder != null) {
            phHolder.mLabelView.setText(phObj.getLabel());
            phHolder.mPhView.setText(phObj.getPhone());
            phHolder.mSelectImageView.setVisibility(View.VISIBLE);
        }
    }
}
