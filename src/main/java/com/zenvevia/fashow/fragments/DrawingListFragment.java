/*
 * Shows the user's stored animations followed by preset batches, lets the user add, edit or delete
 * stored ones, and sends the selected batches over Bluetooth LE. loadDrawings rebuilds the list
 * and binds a new adapter, and setListeners then wires the shared main button, the add row,
 * swipe-delete and item taps. Both run on every resume and again whenever a GATT
 * services-discovered broadcast arrives. A send shows a waiting dialog that the result callback
 * replaces or dismisses, and the CommandCallback methods close it. Presets are recognised by a
 * first packet index of -1 and cannot be edited or deleted.
 */
package com.zenvevia.fashow.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddDrawingActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.adapter.DrawingAdapter;
import com.zenvevia.fashow.adapter.TextListAdapter;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.BluetoothLeService;
import com.zenvevia.fashow.bluetooth.CommandCallback;
import com.zenvevia.fashow.db.AnimationDao;
import com.zenvevia.fashow.presets.LedSizeManager;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.views.RoundProcessDialog;
import com.zenvevia.fashow.views.SlideListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：动画列表界面
 */

public class DrawingListFragment extends Fragment implements View.OnClickListener, CommandCallback {

    private View rootView = null;
    private Context context;
    private BluetoothHelper bluetoothHelper;
    /**
     * Stored animations come first and presets after them, so an adapter position indexes straight
     * into this list.
     */
    private List<PacketBatch> drawings;
    private DrawingAdapter drawingAdapter;
    /**
     * Shared by the add flow (id -1) and the edit flow (a real packet id), so one RESULT_OK branch
     * in onActivityResult reloads after either.
     */
    private static int REQUEST_CODE_ADD_DRAWING = 1001;
    private SlideListView listView;
    private RelativeLayout addButton;
    private AnimationDao drawingDatabase;

    private RoundProcessDialog progressDialog;

    private void initViews() {
        addButton = (RelativeLayout) rootView.findViewById(R.id.rl_add);
        listView = (SlideListView) rootView.findViewById(R.id.mylistview);
    }

    /**
     * Replaces the list with a fresh database read and appends presets after it, so presets always
     * sit at the end. A new adapter is built on each call, which drops anything the previous
     * adapter held.
     */
    private void loadDrawings() {
        drawings = drawingDatabase.listAnimations();
        List<PacketBatch> lists = LedSizeManager.getPresets();
        if (!lists.isEmpty()) {
            for (int i = 0; i < lists.size(); i++) {
                PacketBatch pb = lists.get(i);
                drawings.add(pb);
            }
        }
        drawingAdapter = new DrawingAdapter(context, drawings);
        listView.setAdapter(drawingAdapter);
    }

    /**
     * Must run after loadDrawings, because it attaches the delete listener to drawingAdapter.
     * mainImage is a static button that MainActivity shares, so this fragment takes over its click
     * listener each time it resumes.
     */
    private void setListeners() {
        MainActivity.mainImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        drawingAdapter.setDeleteListener(new TextListAdapter.OnDeleteListener() {

            @Override
            public void onDelete(int position) {
                // Assumes every batch has at least one packet, since the first packet's index is
                // what marks a preset.
                boolean preset = drawings.get(position).getPackets().get(0).getIndex() == -1;
                if (preset) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.no_delete));
                } else {
                    // The record is deleted from the database before it leaves the in-memory list,
                    // and the adapter is then told to redraw. slideBack closes the swiped row in
                    // both branches.
                    drawingDatabase.deleteAnimation(drawings.get(position));
                    drawings.remove(position);
                    drawingAdapter.notifyDataSetChanged();
                }
                listView.slideBack();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                boolean preset = drawings.get(position).getPackets().get(0).getIndex() == -1;
                if (preset) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.no_modify));
                } else {
                    Intent intent = new Intent(context, AddDrawingActivity.class);
                    // The packet id lets the editor open this batch. The add row passes -1
                    // instead.
                    intent.putExtra("id", drawings.get(position).getPacketId());
                    startActivityForResult(intent, REQUEST_CODE_ADD_DRAWING);
                    ((Activity) context).overridePendingTransition(R.anim.activity_bottom_open, R.anim.activity_disappear_open);
                }
            }
        });
    }

    /**
     * Stops at once when no device is connected. Otherwise it collects the items marked selected.
     * The no-selection toast only fires for a non-empty list, so with an empty list an empty batch
     * list goes on to be sent.
     */
    private void sendDrawings() {
        if (!bluetoothHelper.checkConnected(context)) {
            return;
        }

        List<PacketBatch> doneDrawings = new ArrayList<>();
        if (drawings.size() > 0) {
            for (PacketBatch item : drawings) {
                if (item.isSelected())
                    doneDrawings.add(item);
            }
            if (doneDrawings.isEmpty()) {
                AppUtils.showToast(context, context.getResources().getString(R.string.cheak_mull));
                return;
            }
        }
        // This 5 s dialog covers the wait until sendPacketBatches reports a result.
        progressDialog.showDialog(5000,
                R.string.wait_send, R.string.send_chao, false);    // 等待发送

        // The result may arrive off the UI thread, so the dialog and toast work is posted to it. A
        // positive result counts packets and sets the dialog time. For example, 10 gives 3200 ms,
        // raised to 5000; 50 gives 16000; 200 gives 64000, lowered to 60000. Zero or a negative
        // result means failure.
        bluetoothHelper.sendPacketBatches(doneDrawings, this, new BluetoothHelper.ResultCallback() {
            @Override
            public void onResult(final int result) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result > 0) {
                            // progress timeout scales with packet count, kept between 5 s and 60 s
                            int time = result * 320;
                            if (time < 5000) {
                                time = 5000;
                            }
                            if (time > 60000) {
                                time = 60000;
                            }
                            // Dismissing first replaces the 5 s waiting dialog with the longer
                            // sending dialog, so the two never stack.
                            progressDialog.dismissDialog();
                            progressDialog.showDialog(time, R.string.sending, R.string.send_chao, true);
                        } else {
                            progressDialog.dismissDialog();
                            AppUtils.showToast(context, context.getResources().getString(R.string.send_fail));
                        }
                    }
                });

            }
        });
    }

    /**
     * Once GATT services are discovered, the list is reloaded and the listeners rebound. The
     * receiver is registered on the activity context in onCreateView and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                loadDrawings();
                setListeners();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drawing, null);
        context = getActivity();
        drawingDatabase = AnimationDao.getInstance(context);
        bluetoothHelper = BluetoothHelper.getInstance();
        progressDialog = new RoundProcessDialog(context);
        initViews();

        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        context.registerReceiver(gattReceiver, filters);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebuilds the list the same way loadDrawings does, but keeps the current adapter and
        // swaps the list in through setItems. The delete and click handlers read the drawings
        // field, so they see the new list.
        if (requestCode == REQUEST_CODE_ADD_DRAWING && resultCode == Activity.RESULT_OK) {
            drawings = drawingDatabase.listAnimations();
            List<PacketBatch> lists = LedSizeManager.getPresets();
            if (!lists.isEmpty()) {
                for (int i = 0; i < lists.size(); i++) {
                    PacketBatch pb = lists.get(i);
                    drawings.add(pb);
                }
            }
            drawingAdapter.setItems(drawings);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* [CommandCallback] */
    @Override
    public void onFinished() {}

    /**
     * Called when sending fails. The pending dialog closes and a failure toast shows on the UI
     * thread.
     */
    @Override
    public void onFailed() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismissDialog();
                AppUtils.showToast(context, context.getResources().getString(R.string.send_fail));
            }
        });
    }

    /**
     * Only the "Text|Animation" command reply closes the dialog with a success toast. Any other
     * command is ignored.
     */
    @Override
    public void onValue(String command, int state) {
        if (command.equals("Text|Animation")) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismissDialog();
                    AppUtils.showToast(context, context.getResources().getString(R.string.send_ok));
                }
            });
        }
    }

    /**
     * Reloads and rebinds on every return to this screen, then sets the shared main button to the
     * send image.
     */
    @Override
    public void onResume() {
        loadDrawings();
        setListeners();
        MainActivity.mainImage.setBackgroundResource(R.drawable.send_selector);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The shared main button sends the selected batches. The add row opens the editor with id
        // -1 for a new animation.
        switch (v.getId()) {
            case R.id.iv_main:
                sendDrawings();
                break;
            case R.id.rl_add:
                Intent intent = new Intent(context, AddDrawingActivity.class);
                intent.putExtra("id", -1);
                startActivityForResult(intent, REQUEST_CODE_ADD_DRAWING);
                ((Activity) context).overridePendingTransition(R.anim.activity_bottom_open, R.anim.activity_disappear_open);
                break;
        }
    }

    /**
     * Pairs with the registerReceiver call in onCreateView.
     */
    @Override
    public void onDestroy() {
        if (gattReceiver != null)
            context.unregisterReceiver(gattReceiver);
        super.onDestroy();
    }
}
