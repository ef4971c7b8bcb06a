/*
 * Lists configuration environments, each row showing the name in upper case, its URL and a tick
 * icon when the entry is checked. getItem returns null, so code handling a tapped row has to look
 * the Config up by position in its own list.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.config.Config;

import java.util.ArrayList;
import java.util.Locale;

public class EnviornmentConfigListAdapter extends BaseAdapter{
	
	
	private ArrayList<Config> mEnvList;
	private LayoutInflater mLayoutInflater;
	
	public EnviornmentConfigListAdapter(Context context, ArrayList<Config> envList) {
		
		mEnvList = envList;		
		mLayoutInflater = LayoutInflater.from(context);
	
	}

	@Override
	public int getCount() {
		// A null list counts as 0 rows.
		return ((mEnvList != null && mEnvList.size() > 0) ? mEnvList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only newly inflated rows get a holder; recycled rows reuse the one in their tag.
		if(convertView == null) {
			
			convertView = mLayoutInflater.inflate(R.layout.enviornment_config_list_item, null);
			ViewHolder viewHolder = getHolder(convertView);
			convertView.setTag(viewHolder);
		}
		
		setHolder(convertView, position);
		
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView mTickIcon;
		private TextView mDisplayText;
		private TextView mDisplayURL;
		
	}
	
	
	/**
	 * Get holder for view
	 * */
	private ViewHolder getHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.mTickIcon = (ImageView) v.findViewById(R.id.check_image);
		holder.mDisplayText = (TextView) v.findViewById(R.id.env_name);
		holder.mDisplayURL = (TextView) v.findViewById(R.id.env_url);

		return holder;
	}
	
	
	private void setHolder(final View convertView, final int position) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// The name is upper-cased with the English locale, so the result does not vary with the
		// device's language settings.
		Config config = mEnvList.get(position);	

		/* Show display text and its respective URL*/
		
		holder.mDisplayText.setText(config.getConfigName().toUpperCase(Locale.ENGLISH));
		holder.mDisplayURL.setText(config.getConfigURL());

		// The tick is set both ways because rows are recycled; GONE also frees the space the icon
		// would take.
		if (config.isChecked()) {
			holder.mTickIcon.setVisibility(View.VISIBLE);
		} else {
			holder.mTickIcon.setVisibility(View.GONE);
		}
		
	}

	

}
