/*
 * Shows each string as a list row, prefixed by its one-based number; views are reused through a
 * holder stored in the row's tag.
 */
package com.zenvevia.fashow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.fashow.R;

import java.util.List;

public class HotwordAdapter extends BaseAdapter {
	private List<String> words;
	private Context context;
	private LayoutInflater inflater;

	public HotwordAdapter(Context context, List<String> words) {
		this.words = words;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The count follows the list given at construction, which is held by reference.
		return words.size();
	}

	@Override
	public Object getItem(int position) {
		return words.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotwordViewHolder holder;
		if (convertView == null) {
			// The row is inflated with no parent, so the layout root's own layout parameters are
			// not applied.
			convertView = inflater.inflate(R.layout.hotword_listview_item, null);
			holder = new HotwordViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.tv_hotword);
			holder.index = (TextView) convertView.findViewById(R.id.tv_xuhao);
			convertView.setTag(holder);
		} else {
			holder = (HotwordViewHolder) convertView.getTag();
		}
		holder.text.setText(words.get(position));
		// The label is one-based and ends in a comma, so position 0 reads "1," and position 9
		// reads "10,".
		holder.index.setText((position + 1) + ",");
		return convertView;
	}

	class HotwordViewHolder {
		TextView text;
		TextView index;
	}
}
