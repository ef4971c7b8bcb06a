/*
 * Lists address book contacts under letter headers for a PinnedSectionListView and marks which
 * contacts are selected. addSectionHeader walks the given contacts and inserts a header entry
 * whenever a name's first character changes, so one list holds both header rows and contact rows.
 * getItemViewType tells the two apart through Contact.getSection, and the list view pins the
 * header rows. Contact rows show a device thumbnail for local contacts or load a URL image through
 * Universal Image Loader for the others.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.utility.ContactUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import garvevia.PinnedSectionListView;

/**
 * <h1>AddressBookAdapter class</h1> AddressBookAdapter is the adapter class for
 * displaying the address book contact list with pinned section headers
 * 
 */

public class AddressBookAdapter extends BaseAdapter implements
		PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Headers and contacts in display order. The field is final, so setDataSet refills this list
	 * instead of replacing it.
	 */
	private final ArrayList<Contact> mContactList = new ArrayList<Contact>();

	private LayoutInflater mLayoutInflater;

	/**
	 * Shared with the caller, not copied; its contents decide the check mark on each contact row.
	 */
	private HashSet<Contact> mSelectedContactList = new HashSet<Contact>(10);

	private Context mContext;

	/**
	 * View type ids. getViewTypeCount returns 2 to match them, so the list recycles header rows
	 * and contact rows separately.
	 */
	private final static int ITEM = 0;
	private final static int SECTION = 1;
	private ImageLoader mImageLoader;

	/**
	 * The Constructor
	 * 
	 * @param context
	 * @param contactList
	 * @param selectedlist
	 */
	public AddressBookAdapter(Context context, ArrayList<Contact> contactList,
			HashSet<Contact> selectedlist) {
		mSelectedContactList = selectedlist;
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mImageLoader = ImageLoader.getInstance();
		addSectionHeader(contactList);
	}

	/**
	 * getCount method returns size of mContactList i.e. number of rows to be
	 * displayed
	 */
	@Override
	public int getCount() {
		synchronized (mContactList) {
			return mContactList.size();
		}
	}

	/**
	 * getItem method returns the Contact object from the position
	 */
	@Override
	public Contact getItem(int position) {
		synchronized (mContactList) {
			return mContactList.get(position);
		}
	}

	/**
	 * getItemId method always returns 0
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return (viewType == SECTION);
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getSection() ? SECTION : ITEM;
	}

	/**
	 * AddressBookViewHolder class implements View Holder Pattern.
	 */
	private class AddressBookViewHolder {

		private TextView mContactHeaderTextView;
		private ImageView mContactPicImageView;
		private ImageView mSelectImageView;
		private TextView mContactDataTextView;
		private TextView mContactNameTextView;

	}

	/**
	 * getView method returns View for each row of ContactsList view, using the
	 * View Holder Pattern for faster view traversal and render.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Contact contact = getItem(position);

		// A recycled convertView already matches this row's type, because the list only passes
		// back views of the type reported by getItemViewType.
		if (convertView == null) {

			AddressBookViewHolder addressBookViewHolder = null;
			if (contact.getSection()) {
				convertView = mLayoutInflater.inflate(R.layout.section_view,
						null);
				addressBookViewHolder = getHolderSection(convertView);
				convertView.setTag(addressBookViewHolder);
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.invitecontact_item, null);
				addressBookViewHolder = getContactHolder(convertView);
				convertView.setTag(addressBookViewHolder);
			}
		}

		if (contact.getSection()) {
			setSectionHolder(convertView, position);
		} else {
			setContactHolder(convertView, position);
		}

		return convertView;

	}

	/**
	 * Rebuilds the rows: contacts is copied in as given with no headers added, then contactList is
	 * appended with headers. A null or empty selectionlist keeps the old selection.
	 */
	public void setDataSet(ArrayList<Contact> contactList,
			HashSet<Contact> selectionlist, ArrayList<Contact> contacts) {
		if (mContactList != null) {
			mContactList.clear();
			if (contacts != null) {
				mContactList.addAll(contacts);
			}
		}
		addSectionHeader(contactList);
		if (selectionlist != null && selectionlist.size() > 0) {
			mSelectedContactList = selectionlist;
		}
		notifyDataSetChanged();
	}

	/**
	 * A header is added each time a first character differs, ignoring case, from the last header,
	 * so contacts must arrive grouped by initial to get one header per letter. Null entries and
	 * entries with empty names are skipped. Example: "adam", "Amy", "bo", "3d" give header "a",
	 * adam, Amy, header "b", bo, header "#", 3d.
	 */
	private void addSectionHeader(ArrayList<Contact> contactList) {
		if (contactList != null) {
			Contact contact;
			String headerName = "";
			for (Contact contactMember : contactList) {
				if (contactMember != null
						&& !TextUtils.isEmpty(contactMember
								.getContactMemberName())) {
					String nameInitials = contactMember.getContactMemberName()
							.substring(0, 1);
					if (!isEmptyName(nameInitials)) {
						nameInitials = "#";
					}

					if (!nameInitials.equalsIgnoreCase(headerName)) {
						headerName = nameInitials;
						contact = new Contact(nameInitials, true);
						mContactList.add(contact);
					}
					mContactList.add(contactMember);
				}
			}
		}

	}

	/**
	 * True only when the string is one or more ASCII letters; digits and accented letters give
	 * false and are grouped under "#".
	 */
	private boolean isEmptyName(String name) {
		return (name.matches("[a-zA-Z]+"));
	}

	private void setContactHolder(View view, int position) {
		AddressBookViewHolder addressBookHolder = (AddressBookViewHolder) view
				.getTag();
		Contact contact = null;
		contact = mContactList.get(position);

		if (contact != null) {
			if (TextUtils.isEmpty(contact.getContactMemberName())) {
				addressBookHolder.mContactNameTextView.setVisibility(View.GONE);
			} else {
				addressBookHolder.mContactNameTextView
						.setVisibility(View.VISIBLE);
				addressBookHolder.mContactNameTextView.setText(contact
						.getContactMemberName());
			}
			addressBookHolder.mContactDataTextView.setText(contact
					.getContactMemberData());
		}

		if (addressBookHolder.mSelectImageView != null) {

			// A selected contact without a name shows the close icon and a named one shows the
			// checked icon; an unselected contact shows the unchecked icon.
			if (mSelectedContactList != null
					&& mSelectedContactList.contains(contact)) {

				if (TextUtils.isEmpty(contact.getContactMemberName())) {
					addressBookHolder.mSelectImageView
							.setImageDrawable(mContext.getResources()
									.getDrawable(
											R.drawable.search_view_close));
				} else {
					addressBookHolder.mSelectImageView
							.setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.checked));
				}
			} else {
				addressBookHolder.mSelectImageView.setImageDrawable(mContext
						.getResources().getDrawable(R.drawable.uncheck));
			}
		}
		// Cancels any image load still bound to this recycled ImageView and resets it to the
		// default picture, so an earlier row's image cannot appear here.
		mImageLoader.cancelDisplayTask(addressBookHolder.mContactPicImageView);
		addressBookHolder.mContactPicImageView
				.setImageResource(R.drawable.profile_default);
		// Local contacts use the device thumbnail, where an id of 0 means there is none; other
		// contacts load from their URL when it is non-empty. The default picture stays when
		// neither applies or the thumbnail is null.
		if (contact != null && contact.getIsLocal()) {
			if (contact.getProfilePicId() != 0) {
				Bitmap bitmap = ContactUtils.fetchThumbnail(
						contact.getProfilePicId(), mContext);
				if (bitmap != null) {
					// The corner radius is half the image size, which draws the thumbnail as a
					// circle.
					RoundedBitmapDisplayer.RoundedDrawable drawable = new RoundedBitmapDisplayer.RoundedDrawable(
							bitmap, (int) (mContext.getResources()
									.getDimension(
											R.dimen.chat_room_list_image_size) / 2),
							0);
					if (addressBookHolder.mContactPicImageView != null) {
						addressBookHolder.mContactPicImageView
								.setImageDrawable(drawable);
					}
				}
			}
		} else if (contact != null && contact.getProfilePicimgUrl() != null
				&& !contact.getProfilePicimgUrl().equals("")) {
			mImageLoader.displayImage(contact.getProfilePicimgUrl(),
					addressBookHolder.mContactPicImageView,
					TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
		}

	}

	private void setSectionHolder(View convertView, int position) {
		AddressBookViewHolder addressBookViewholder = (AddressBookViewHolder) convertView
				.getTag();
		Contact contact = mContactList.get(position);
		if (contact != null) {
			// Header text is shown in upper case, so the header "a" reads "A".
			addressBookViewholder.mContactHeaderTextView.setText(contact
					.getContactMemberName().toUpperCase(Locale.getDefault()));
		}

	}

	/**
	 * Header rows hold only the section name view; the other holder fields stay null.
	 */
	private AddressBookViewHolder getHolderSection(View view) {

		AddressBookViewHolder addressBookViewHolder = new AddressBookViewHolder();

		addressBookViewHolder.mContactHeaderTextView = (TextView) view
				.findViewById(R.id.sectionName);

		return addressBookViewHolder;

	}

	private AddressBookViewHolder getContactHolder(View view) {
		AddressBookViewHolder addressBookViewHolder = new AddressBookViewHolder();

		addressBookViewHolder.mContactPicImageView = (ImageView) view
				.findViewById(R.id.porfile_pic);
		addressBookViewHolder.mSelectImageView = (ImageView) view
				.findViewById(R.id.selectionimg);
		addressBookViewHolder.mContactDataTextView = (TextView) view
				.findViewById(R.id.textView2);
		addressBookViewHolder.mContactNameTextView = (TextView) view
				.findViewById(R.id.textView1);

		return addressBookViewHolder;
	}

}
