/*
 * Shows a full-width popup, 70% of the screen tall, that lists songs under two tabs: local songs
 * from MusicManager and a hot list fetched by MusicListLoader. Which tab is current is recorded
 * only in the visibility of the indicator images iv_local_list and iv_hot_list. Asynchronous
 * results from the network load and from a local rescan are written to musicList, followed by
 * message 0 to the handler, which rebuilds the adapter. Message 1 shows a no-network toast.
 * Picking a song is passed on to OnSongSelectedListener through the adapter.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.adapter.MusicListAdapter;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.network.MusicListCallback;
import com.zenvevia.fashow.network.MusicListLoader;
import com.zenvevia.fashow.music.MusicManager;
import com.zenvevia.fashow.music.MusicTrack;

import java.util.ArrayList;
import java.util.List;

public class MusicListPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    private MusicManager musicPlayer;
    private List<MusicTrack> musicList;
    private OnSongSelectedListener mListener;
    private int mWidth;
    private int mHeight;
    private View mConvertView;
    public static String TAG = MusicListPopupWindow.class.getSimpleName();
    private ListView lv_musiclist;
    private TextView tv_msg, tv_close, tv_refresh;
    private LinearLayout lr_MusicList, lr_noMusic, lr_close;
    private MusicListAdapter listAdapter;
    private RelativeLayout rl_local_list, rl_hot_list;
    private ImageView iv_local_list, iv_hot_list;
    private ProgressBar progressBar;
    /**
     * Holds the time when the latest rescan started; the scan callback uses it to work out how
     * long the scan took.
     */
    private long time = 0;

    /**
     * The handler is bound to the looper of the thread that constructs the popup, so list updates
     * from loader or scan callbacks reach the views through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // When the list is empty, this branch only shows the message and stops the
                    // spinner; it does not change which panel is visible.
                    if (musicList.size() > 0) {
                        lr_noMusic.setVisibility(View.GONE);
                        lr_MusicList.setVisibility(View.VISIBLE);
                        listAdapter = new MusicListAdapter(context, musicPlayer, musicList, mListener);
                        lv_musiclist.setAdapter(listAdapter);
                    } else {
                        tv_msg.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    AppUtils.showToast(context, context.getResources().getString(R.string.no_network));
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    public interface OnSongSelectedListener {
        void onSelected(List<MusicTrack> musicTrackList, int pos);
    }

    public MusicListPopupWindow(Context context, OnSongSelectedListener listener) {
        super();

        this.context = context;
        this.mListener = listener;
        musicPlayer = MusicManager.getInstance();
        mConvertView = LayoutInflater.from(context).inflate(R.layout.popup_music_list, null);
        setContentView(mConvertView);
        //屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        // The popup takes 70% of the screen height; for example, a 1920 px screen gives 1344 px.
        mHeight = (int) (dm.heightPixels * 0.7);
        setWidth(mWidth);
        setHeight(mHeight);

        setFocusable(true);
        setTouchable(true);
        // Because outside touches are allowed, they reach the touch interceptor below as
        // ACTION_OUTSIDE.
        setOutsideTouchable(true);
        initViews();
        initEvent();
    }

    private void initEvent() {
        lr_close.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        tv_refresh.setOnClickListener(this);
        rl_local_list.setOnClickListener(this);
        rl_hot_list.setOnClickListener(this);

        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup closes it and is consumed here.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

    }

    private void initViews() {
        lr_MusicList = (LinearLayout) mConvertView.findViewById(R.id.lr_MusicList);
        lv_musiclist = (ListView) mConvertView.findViewById(R.id.lv_musiclist);
        tv_msg = (TextView) mConvertView.findViewById(R.id.tv_msg);
        lr_noMusic = (LinearLayout) mConvertView.findViewById(R.id.lr_noMusic);
        lr_close = (LinearLayout) mConvertView.findViewById(R.id.lr_close);
        tv_close = (TextView) mConvertView.findViewById(R.id.tv_close);
        tv_refresh = (TextView) mConvertView.findViewById(R.id.tv_refresh);
        rl_local_list = (RelativeLayout) mConvertView.findViewById(R.id.rl_local_list);
        rl_hot_list = (RelativeLayout) mConvertView.findViewById(R.id.rl_hot_list);
        iv_local_list = (ImageView) mConvertView.findViewById(R.id.iv_local_list);
        iv_hot_list = (ImageView) mConvertView.findViewById(R.id.iv_hot_list);
        progressBar = (ProgressBar) mConvertView.findViewById(R.id.progressBar);
        // Opens on the local tab; this has to run after every view above has been looked up,
        // because it changes their visibility.
        setLocalMusicList();
    }

    /**
     * Before the load starts, the current list is emptied in place and the adapter is notified, so
     * old rows disappear while the hot list loads.
     */
    private void setHotMusicList() {
        if (musicList != null) {
            musicList.clear();
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        MusicListLoader.loadMusicList(context, TAG, new MusicListCallback() {
            @Override
            public void onSuccess(List<MusicTrack> musicTrackList) {
                // a hot list that arrives after the local tab was chosen again is dropped
                if (iv_hot_list.getVisibility() != View.VISIBLE) return;
                // This runs in the loader's callback, and the handler reads musicList afterwards
                // to rebuild the adapter.
                musicList = musicTrackList;
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure() {
                // On failure only the toast is shown, and the list stays as it was cleared above.
                handler.sendEmptyMessage(1);
            }
        });
    }

    private void setLocalMusicList() {
        // The songs are copied into a new ArrayList, so the adapter holds a different list object
        // from the one MusicManager returns.
        List<MusicTrack> songList = musicPlayer.getSongs();
        if (songList.size() > 0) {
            musicList = new ArrayList<MusicTrack>();
            for (int i = 0; i < songList.size(); i++) {
                musicList.add(songList.get(i));
            }
            lr_noMusic.setVisibility(View.GONE);
            lr_MusicList.setVisibility(View.VISIBLE);
            listAdapter = new MusicListAdapter(context, musicPlayer, musicList, mListener);
            lv_musiclist.setAdapter(listAdapter);
        } else {
            lr_noMusic.setVisibility(View.VISIBLE);
            lr_MusicList.setVisibility(View.GONE);
            tv_msg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lr_close:
            case R.id.tv_close:
                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.rl_local_list:
                // The tab reloads only when it is not already selected, so tapping the current tab
                // again does nothing.
                if (iv_local_list.getVisibility() == View.GONE) {
                    iv_local_list.setVisibility(View.VISIBLE);
                    iv_hot_list.setVisibility(View.GONE);
                    setLocalMusicList();
                }
                break;
            case R.id.rl_hot_list:
                if (iv_hot_list.getVisibility() == View.GONE) {
                    iv_hot_list.setVisibility(View.VISIBLE);
                    iv_local_list.setVisibility(View.GONE);
                    setHotMusicList();
                }
                break;
            case R.id.tv_refresh:
                tv_msg.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                time = System.currentTimeMillis();
                musicPlayer.scanSongs(context, new MusicManager.SongsLoadedListener() {
                    @Override
                    public void onSongsLoaded(List<MusicTrack> musicTrackList) {
                        // A scan that finished between 200 and 2000 ms is held for that same time
                        // again on the callback's thread; for example, a 500 ms scan waits another
                        // 500 ms. Scans of 200 ms or less, and of 2000 ms or more, are not
                        // delayed.
                        long lTime = (System.currentTimeMillis() - time);
                        if (lTime< 2000 && lTime>200) {
                            try {
                                Thread.sleep(lTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The rescanned local songs replace the list whichever tab is currently
                        // selected.
                        musicList = musicTrackList;
                        handler.sendEmptyMessage(0);
                    }
                });
                break;

            default:
                break;
        }
    }

}
