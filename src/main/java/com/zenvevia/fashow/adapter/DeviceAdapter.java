package com.zenvevia.fashow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.DeviceInfo;

import java.util.List;

/**
 * Lists devices, showing each advertised name with a signal-strength icon.
 */
public class DeviceAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<DeviceInfo> devices;

	public DeviceAdapter(Context context, List<DeviceInfo> devices) {
		this.devices = devices;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_device, null);
			holder = new DeviceViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.device_name);
			holder.rssiIcon = (ImageView) convertView.findViewById(R.id.iv_riss);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		// The shared list is sorted in place on every bind, so rows always read it in descending
		// RSSI order.
		devices = sortByRssi(devices);
		DeviceInfo device = devices.get(position);
		holder.nameText.setText(device.getName());
		// Buckets by absolute value: 60 or less shows riss5, 61–80 riss4, 81–110 riss3, and
		// anything above riss2. For example, -75 shows riss4.
		int i = Math.abs(device.getRssi());
		if( i <= 60){
			holder.rssiIcon.setBackgroundResource(R.mipmap.riss5);
		}else if( i <= 80 && i > 60){
			holder.rssiIcon.setBackgroundResource(R.mipmap.riss4);
		}else if( i <= 110 && i > 80){
			holder.rssiIcon.setBackgroundResource(R.mipmap.riss3);
		}else {
			holder.rssiIcon.setBackgroundResource(R.mipmap.riss2);
		}
		return convertView;
	}

	/**
	 * Orders by RSSI, highest first, in O(n²) time. It swaps the RSSI, name, mac and state values
	 * between objects, not the objects themselves. Any other state stays with its original object,
	 * and outside references see the contents change.
	 */
	private List<DeviceInfo> sortByRssi(List<DeviceInfo> deviceList) {
		for (int i = 0; i < deviceList.size(); i++) {
			for (int j = i + 1; j < deviceList.size(); j++) {
				if (deviceList.get(i).getRssi() < deviceList.get(j).getRssi()) {
					// 交换
					int rssi = deviceList.get(i).getRssi();
					String name = deviceList.get(i).getName();
					String mac = deviceList.get(i).getMac();
					String state = deviceList.get(i).getState();
					deviceList.get(i).setRssi(deviceList.get(j).getRssi());
					deviceList.get(i).setName(deviceList.get(j).getName());
					deviceList.get(i).setMac(deviceList.get(j).getMac());
					deviceList.get(i).setState(deviceList.get(j).getState());
					deviceList.get(j).setRssi(rssi);
					deviceList.get(j).setName(name);
					deviceList.get(j).setMac(mac);
					deviceList.get(j).setState(state);
				}
			}
		}
		return deviceList;
	}

	class DeviceViewHolder {
		TextView nameText;
		ImageView rssiIcon;
	}
}
