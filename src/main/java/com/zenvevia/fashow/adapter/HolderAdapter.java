/*
 * Binds each Packet to a row that shows the bitmap decoded from its header and a delete button.
 * The button reports the row position through this class's own OnDeleteListener. Row height and
 * image size are chosen when a row is inflated, from the current LedSizeConfig size,
 * MainActivity.density and MainActivity.screenWidth, and recycled rows keep them.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.List;

public class HolderAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Packet> items;
	/**
	 * While this is null, delete clicks are ignored.
	 */
	private OnDeleteListener deleteListener;

	public interface OnDeleteListener {
		void onDelete(int position);
	}

	public HolderAdapter(Context context, List<Packet> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setItems(List<Packet> items) {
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HolderViewHolder holder;
		
		// 初始化列表
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawing_list_holder_item, null);
			holder = new HolderViewHolder(convertView);
			int mMainHeight,mLedHeight,mLedWidth;
			// By default the row is 81 dp and the image is 60 dp tall, spanning the screen width
			// minus 20 dp. At density 2 and screenWidth 1080, that gives a 162 px row and a 1040
			// by 120 px image.
			mMainHeight = (int) (81 * MainActivity.density);
			mLedHeight = (int) (60 * MainActivity.density);
			mLedWidth = (int) ((MainActivity.screenWidth - 20 * MainActivity.density));
			// 设置不同设备尺寸的列表宽高
			if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
				// The 16x32 size uses a 161 dp row and a 140 dp tall image at the default width.
				mMainHeight = (int) (161 * MainActivity.density);
				mLedHeight = (int) (70 * 2 * MainActivity.density);
				mLedWidth = (int) (MainActivity.screenWidth - 20 * MainActivity.density);
			} else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
				// The 32x32 size uses a 121 dp row and a square 100 dp image; every other size
				// keeps the defaults.
				mMainHeight = (int) (121 * MainActivity.density);
				mLedHeight = (int) (50 * 2 * MainActivity.density);
				mLedWidth = (int) (50 * 2 * MainActivity.density);
			}
			// The cast needs the image to sit inside a RelativeLayout, or it throws
			// ClassCastException.
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
			imageParams.width = mLedWidth;
			imageParams.height = mLedHeight;
			holder.image.setLayoutParams(imageParams);

			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mMainHeight));
			convertView.setTag(holder);
		} else {
			holder = (HolderViewHolder) convertView.getTag();
		}

		Packet packet = items.get(position);
		// The header is decoded into a new bitmap on every bind, with no caching.
		Bitmap source = AppUtils.decodeBitmap(packet.getHeader());
		holder.image.setBackground(new BitmapDrawable(source));
		// A new listener on each bind makes a recycled row report its current position.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteListener != null)
					deleteListener.onDelete(position);
			}
		});
		return convertView;
	}

	class HolderViewHolder {
		private ImageView image;
		private TextView deleteButton;

		HolderViewHolder(View v) {
			image = (ImageView) v.findViewById(R.id.iv_iamge);
			deleteButton = (TextView) v.findViewById(R.id.delete);
		}
	}
}
