/*
 * Binds a list of MusicTrack items to rows of the music popup, showing each name and marking the
 * row whose position equals the player's current index. Row views are reused through a holder kept
 * in the view tag, and a tap on a row hands the whole list and that position to the selection
 * listener, if one is set.
 */
package com.zenvevia.fashow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.music.MusicManager;
import com.zenvevia.fashow.music.MusicTrack;
import com.zenvevia.fashow.views.MusicListPopupWindow;

import java.util.List;

/**
 * 音乐播放列表Adapter
 */
public class MusicListAdapter extends BaseAdapter {

    private List<MusicTrack> musicList;
    private LayoutInflater inflater;
    private MusicManager player;
    private MusicListPopupWindow.OnSongSelectedListener selectedListener;

    public MusicListAdapter(Context context, MusicManager player, List<MusicTrack> musicList, MusicListPopupWindow
            .OnSongSelectedListener selectedListener) {
        this.player = player;
        this.musicList = musicList;
        this.selectedListener = selectedListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MusicViewHolder holder;
        // A row is inflated only when no recycled view is given; a reused view brings its holder
        // back from the tag.
        if (convertView == null) {
            holder = new MusicViewHolder();
            convertView = inflater.inflate(R.layout.popup_music_item, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_music_name);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.iv_bofang);
            convertView.setTag(holder);
        } else {
            holder = (MusicViewHolder) convertView.getTag();
        }

        MusicTrack track = musicList.get(position);
        holder.nameText.setText(track.getName());

        // The icon is set on every bind, since a reused row may still show the playing icon from
        // another position.
        if (position == player.getCurrentIndex()) {
            holder.playIcon.setBackgroundResource(R.mipmap.music_play_on);
        } else {
            holder.playIcon.setBackgroundResource(R.drawable.bt_left);
        }

        // The listener is set again on each bind so that it captures this row's position rather
        // than the one the view showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onSelected(musicList, position);
                }
            }
        });

        return convertView;
    }

    class MusicViewHolder {
        TextView nameText;
        ImageView playIcon;
    }
}
