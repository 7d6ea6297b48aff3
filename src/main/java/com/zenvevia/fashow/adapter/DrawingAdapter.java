/*
 * Binds each PacketBatch to a row that shows its name, a preview taken from its first packet, a
 * selection check box and a delete button. Row and preview sizes come from the current
 * LedSizeConfig size and MainActivity.density. They are set only when a row is first inflated, so
 * recycled rows keep the sizes they were created with. Selection is stored on the PacketBatch
 * objects themselves, so toggling a box changes the caller's objects. A click never selects a
 * batch while eight or more are already selected. Delete clicks only report the row position to
 * the listener, and the adapter itself removes nothing.
 */
package com.zenvevia.fashow.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.presets.LedSizeManager;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Uses the interface declared in TextListAdapter; while it is null, delete clicks do nothing.
	 */
	private TextListAdapter.OnDeleteListener deleteListener;
	private List<PacketBatch> items;
	private LayoutInflater inflater;

	public DrawingAdapter(Context context, List<PacketBatch> items) {
		this.context = context;
		// The list is kept by reference, so selection changes made through the rows land in the
		// caller's objects.
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(TextListAdapter.OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setItems(List<PacketBatch> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawingViewHolder holder;

		// 初始化列表
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawing_list_item, null);
			holder = new DrawingViewHolder(convertView);

			// 调整列表条目宽高
			int itemH = (int) (61 * MainActivity.density);
			LinearLayout.LayoutParams imageParams;
			int mLedHeight,mLedWidth;
			if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
				itemH = (int) (61 * 2 * MainActivity.density);
				mLedHeight = 60;
				mLedWidth = 120;
			} else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
				itemH = (int) (61 * 2 * MainActivity.density);
				mLedHeight = 100;
				mLedWidth = 100;
			} else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
				itemH = (int) (61 * 2 * MainActivity.density);
				mLedHeight = 40;
				mLedWidth = 120;
			}else {
				mLedHeight = 30;
				mLedWidth = 120;
			}
			// The cast needs imageLayout to sit inside a LinearLayout; any other parent throws
			// ClassCastException here.
			imageParams = (LinearLayout.LayoutParams) holder.imageLayout.getLayoutParams();
			imageParams.width = (int) (mLedWidth * MainActivity.density);
			imageParams.height = (int) (mLedHeight * MainActivity.density);
			holder.imageLayout.setLayoutParams(imageParams);

			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemH));
			
			convertView.setTag(holder);
		} else {
			holder = (DrawingViewHolder) convertView.getTag();
		}
		final PacketBatch batch = items.get(position);
		holder.nameText.setText(batch.getName());
		
		List<Packet> packets = batch.getPackets();
		// With no packets, the preview background is left as it is.
		if(!packets.isEmpty()){
			Packet packet = packets.get(0);
			// An index of -1 uses the drawable resource from getPreviewId; any other index decodes
			// the bitmap from the packet header.
			if(packet.getIndex() == -1){
				holder.image.setBackgroundResource(packet.getPreviewId());
			}else{
				Bitmap source = AppUtils.decodeBitmap(packet.getHeader());
				holder.image.setBackground(new BitmapDrawable(source));
			}

		}

		// The icon is set on every bind because a recycled row still shows the previous batch's
		// state.
		if(batch.isSelected()){
			holder.checkIcon.setBackgroundResource(R.mipmap.drawing_cheak_true);
		}else{
			holder.checkIcon.setBackgroundResource(R.mipmap.drawing_cheak_flase);
		}

		holder.checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(batch.isSelected()){
					batch.setSelected(false);
					holder.checkIcon.setBackgroundResource(R.mipmap.drawing_cheak_flase);
				}else{
					// countSelected scans the whole list on each click. With eight or more already
					// selected, a toast is shown and the batch stays unselected. Deselecting is
					// never limited.
					if (countSelected() >= 8)
						AppUtils.showToast(context, context.getResources().getString(R.string.length_out));
					else{
						batch.setSelected(true);
						holder.checkIcon.setBackgroundResource(R.mipmap.drawing_cheak_true);
					}
				}
			}
		});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deleteListener != null){
					// Reports the position captured at this bind; a new listener is attached on
					// every bind, so a recycled row reports its current position.
					deleteListener.onDelete(position);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Counts selected batches by collecting them in a temporary list and returning its size; an
	 * empty list gives zero.
	 */
	private int countSelected() {
		List<PacketBatch> batches = new ArrayList<PacketBatch>();
		for (PacketBatch item : items) {
			if (item.isSelected()) {
				batches.add(item);
			}
		}
		return batches.size();
	}

	class DrawingViewHolder {
		private ImageView image;
		private RelativeLayout imageLayout;
		private RelativeLayout checkLayout;
		private TextView nameText;
		private TextView deleteButton;
		private ImageView dotIcon;
		private ImageView checkIcon;

		DrawingViewHolder(View v) {
			checkLayout = (RelativeLayout) v.findViewById(R.id.rl_ischek);
			imageLayout = (RelativeLayout) v.findViewById(R.id.rl_iview);
			image = (ImageView) v.findViewById(R.id.iv_iamge);
			checkIcon = (ImageView) v.findViewById(R.id.iv_ischek);
			deleteButton = (TextView) v.findViewById(R.id.delete);
			nameText = (TextView) v.findViewById(R.id.tv_mame);
			dotIcon = (ImageView) v.findViewById(R.id.iv_animaldot);
			// The dot drawable is chosen once, when the holder is created, so it follows the size
			// in effect at inflation.
			dotIcon.setBackgroundResource(LedSizeManager.getSizeDrawable());
		}
	}
}
