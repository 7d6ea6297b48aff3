/*
 * Shows the stored text entries from TextInfoStore in a sliding list and drives the connected
 * device over Bluetooth: it sends the entries, toggles power, opens scanning and opens AddActivity
 * to add or edit an entry. onClick calls BluetoothHelper and passes this fragment as the
 * CommandCallback. Results come back through onValue and onFailed, are packed into Messages and
 * handled by handler, which closes the RoundProcessDialog and either updates the power icon or
 * shows a toast. texts is shared with TextListAdapter and reloaded from the store on every
 * onResume.
 */
package com.zenvevia.fashow.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvevia.resources.PermissionHelper;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.activitys.ScannActivity;
import com.zenvevia.fashow.adapter.TextListAdapter;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.BluetoothLeService;
import com.zenvevia.fashow.bluetooth.CommandCallback;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.models.DisplaySettings;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.views.RoundProcessDialog;
import com.zenvevia.fashow.views.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class ControlFragment extends Fragment implements View.OnClickListener, CommandCallback, 
            ActivityCompat.OnRequestPermissionsResultCallback {

    private TextInfoStore textStore;
    private Context context;
    private BluetoothHelper bluetoothSender;

    private View rootView = null;
    private SlideListView listView;
    private TextListAdapter adapter;

    private View footerView;
    private RoundProcessDialog progressDialog;
    private RelativeLayout scanLayout,powerLayout;
    private ImageView addTextIcon,powerIcon,addIcon;
    private LayoutInflater inflater;
    /**
     * Holds the value sendSwitch sends on the next power press. updatePowerState(1) sets it to 0
     * and any other status sets it to 1, so it is the opposite of the shown state.
     */
    private int powerState = 0;
    /**
     * Shared by reference with the adapter. refreshTextList replaces it with a new list loaded
     * from the store.
     */
    private List<DisplaySettings> texts = new ArrayList<>();

    // what 0: sending failed, what 1: result of a command
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the thread whose Looper the Handler was bound to when the fragment was
            // built, so the dialog and toast calls happen there and not directly inside the
            // callbacks.
            switch (msg.what) {
                case 0:
                    progressDialog.dismissDialog();
                    AppUtils.showToast(context,context.getResources().getString(R.string.send_fail));
                    break;
                case 1:
                    Bundle b = msg.getData();
                    String str = b.getString("str");
                    int re = b.getInt("re");
                    // Only these two action strings are handled, and any other action leaves the
                    // dialog open. ONOFF passes the device's reply to updatePowerState, which also
                    // closes the dialog.
                    if(str.equals("ONOFF")){
                        updatePowerState(re);
                    }else if(str.equals("Text|Animation")){
                        progressDialog.dismissDialog();
                        AppUtils.showToast(context,context.getResources().getString(R.string.send_ok));
                    }
            }
            return false;
        }
    });

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_text, null);
        context = getActivity();
        textStore = TextInfoStore.getInstance(context);
        bluetoothSender = BluetoothHelper.getInstance();

        this.inflater = LayoutInflater.from(context);
        progressDialog = new RoundProcessDialog(context);

        initViews();
        bindListeners();

        // Syncs the power icon and powerState with the state the BLE service reports, but only
        // when the service instance exists. Otherwise powerState keeps its initial 0.
        if (BluetoothLeService.getInstance() != null)
            updatePowerState(BluetoothLeService.getInstance().getPowerState());

		return rootView;
	}

    private void initViews() {
        listView = (SlideListView) rootView.findViewById(R.id.mylistview);
        addTextIcon = (ImageView) rootView.findViewById(R.id.iv_add_text);
        powerIcon = (ImageView) rootView.findViewById(R.id.iv_power);
        scanLayout = (RelativeLayout)rootView.findViewById(R.id.rl_scan);
        powerLayout = (RelativeLayout)rootView.findViewById(R.id.rl_power);

        // The footer takes a list position after the last entry, which is why item clicks are
        // bounded by texts.size().
        footerView = LayoutInflater.from(context).inflate(R.layout.list_footerview, null);
        listView.addFooterView(footerView);

        addIcon = (ImageView) footerView.findViewById(R.id.iv_add);
        initAdapter();
    }

    private void initAdapter() {
        // The adapter holds this exact list reference. Whenever texts is reassigned, the adapter
        // has to be rebuilt.
        adapter = new TextListAdapter(context, texts);
        listView.setAdapter(adapter);
        adapter.setListener(new TextListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int index) {
                listView.slideBack();
                // The row is deleted from the store by its id before texts.remove runs, so index
                // still points at the right entry.
                textStore.deleteTextInfo(texts.get(index).getId());
                texts.remove(index);
                refreshTextList();
                // refreshTextList rebuilds the adapter only when entries remain. This call
                // covers the case where the last entry was deleted.
                initAdapter();
            }
        });
    }

    private void bindListeners(){
        // mainImage is a static view owned by MainActivity. This fragment sets itself as its click
        // listener, and onResume also sets its background.
        MainActivity.mainImage.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        powerLayout.setOnClickListener(this);
        addTextIcon.setOnClickListener(this);
        addIcon.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position < texts.size()) {
                    Intent tintent = new Intent(context, AddActivity.class);
                    tintent.putExtra("id", texts.get(position).getId());
                    startActivity(tintent);
                    ((Activity) context).overridePendingTransition(R.anim.activity_bottom_open,
                            R.anim.activity_disappear_open);
                }
            }
        });
    }

    private void refreshTextList() {
        // Each call loads a new list object, which the current adapter does not hold until
        // initAdapter runs.
        texts = textStore.getAllTextInfos();
        if(texts.size() > 0){
            listView.setVisibility(View.VISIBLE);
            addTextIcon.setVisibility(View.GONE);
            initAdapter();
        }else{
            // With no entries the list is hidden and the add icon is shown in its place. The
            // adapter is left as it was.
            listView.setVisibility(View.GONE);
            addTextIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes any open progress dialog first, because an ONOFF reply ends the wait that the power
     * button started.
     */
    private void updatePowerState(int status) {
        progressDialog.dismissDialog();
        if (status == 1) {
            powerIcon.setBackgroundResource(R.mipmap.power_on);
            powerState = 0;
        } else {
            powerIcon.setBackgroundResource(R.mipmap.power_off);
            powerState = 1;
        }
    }

    @Override
    public void onValue(String action,int result) {

        // Packs the action name and result into the bundle under the keys "str" and "re", which
        // the handler reads back.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("str", action);
        b.putInt("re", result);
        msg.setData(b);
        msg.what = 1;
        handler.sendMessage(msg);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onFailed() {
        // Sends what 0, which the handler turns into a closed dialog and a failure toast.
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    @Override
    public void onResume() {

        // Reloading on every resume picks up store changes made while another screen, such as
        // AddActivity, was shown.
        refreshTextList();

        // mainImage is shared, so each return here sets its background to send_selector.
        MainActivity.mainImage.setBackgroundResource(R.drawable.send_selector);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_main:

                    if(bluetoothSender.checkConnected(context)) {
                        // This first dialog waits 5000 ms for sendTextInfos to report how much it will
                        // send.
                        progressDialog.showDialog(5000, R.string.wait_send, R.string.send_chao, false);
                        // This fragment receives per-command results as the CommandCallback, while
                        // the ResultCallback reports the send size. That report is moved onto the
                        // UI thread with runOnUiThread before the dialog is touched.
                        bluetoothSender.sendTextInfos(context,this,new BluetoothHelper.ResultCallback() {
                            @Override
                            public void onResult(final int result) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A result of -1 closes the dialog silently and 0 closes
                                        // it with a failure toast. Any other value replaces the
                                        // first dialog with one timed to the size of the send.
                                        if(result == -1){
                                            progressDialog.dismissDialog();
                                        }else if(result == 0){
                                            progressDialog.dismissDialog();
                                            AppUtils.showToast(context,context.getResources().getString(R.string.send_fail));
                                        }else {
                                            // Allows 320 ms per reported unit, clamped to
                                            // 5000–60000 ms. For example, result 10 gives 3200,
                                            // which is raised to 5000; 50 gives 16000; 200 gives
                                            // 64000, which is cut to 60000. A negative result
                                            // other than -1 also ends at 5000.
                                            int delay = result * 320;
                                            if (delay < 5000)
                                                delay = 5000;
                                            if (delay > 60000)
                                                delay = 60000;
                                            progressDialog.dismissDialog();
                                            progressDialog.showDialog(delay, R.string.sending, R.string.send_chao, true);
                                        }
                                    }
                                });
                            }
                        });
                    }
                break;

            case R.id.rl_power:
                if(bluetoothSender.checkConnected(context)){
                    // A false return shows only a failure toast. A true return opens a 5000 ms
                    // wait, which the ONOFF reply through onValue ends.
                    if(bluetoothSender.sendSwitch(powerState,this)){
                        progressDialog.showDialog(5000,R.string.sending,R.string.send_chao,false);
                    }else{
                        AppUtils.showToast(context,context.getResources().getString(R.string.send_fail));
                    }
                }
                break;

            case R.id.rl_scan:
                startScan();
                break;
            case R.id.iv_add_text:
            case R.id.iv_add:
                Intent intent = new Intent(context,AddActivity.class);
                // An id of -1 opens AddActivity for a new entry. Existing entries pass their
                // stored id.
                intent.putExtra("id",-1);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_bottom_open,
                        R.anim.activity_disappear_open);
                break;
        }
    }

    public void startScan(){
        // Request code 5 has to match the check in permissionCallback, which opens ScannActivity
        // only for that code.
        PermissionHelper.requestPermission(this,5,permissionCallback);
    }
    /**
     * startScan and onRequestPermissionsResult share this callback, so a grant that the system
     * delivers later reaches the same code.
     */
    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionGranted(int request_code) {
            if (request_code == 5) {
                Intent intent = new Intent(context, ScannActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_left_open,
                        R.anim.activity_disappear_open);
            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards the system's permission result to PermissionHelper with the same callback that
        // startScan used.
        PermissionHelper.handlePermissionsResult(getActivity(),requestCode,permissions,grantResults,permissionCallback);
    }
}
