/*
 * Lets the user draw or edit one 32x32 pixel picture taken from a list of Packet objects that the
 * caller passes in, and hands the updated list back as the activity result. onCreate reads the
 * list and position. initViews then loads the chosen packet's body into the CustomDrawing32x32
 * view and registers this activity for Bluetooth events through sendPreviewMode. When the
 * "Preview" event arrives, the stored body is sent to the panel on a worker thread while a loading
 * dialog waits for onFinished. Completing either appends a new Packet or overwrites the one at
 * position and then finishes, and onDestroy later sends the play command to the panel.
 */
package com.zenvevia.fashow.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.CommandCallback;
import com.zenvevia.fashow.db.AnimationDao;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.CustomDrawing32x32;
import com.zenvevia.fashow.views.PromptDialog;
import com.zenvevia.fashow.views.RoundProcessDialog;

import java.io.Serializable;
import java.util.List;

/**
 *
 * 像素画默认或自定义使用（32x32）
 *
 */
public class Drawing32x32Activity extends AppCompatActivity implements View.OnClickListener,CommandCallback{

    /**
     * Set to this activity in onCreate and used for dialogs, toasts, resource strings and the DAO.
     */
    private Context context;

    //画图表
    private CustomDrawing32x32 drawingView;
    //返回按钮
    private RelativeLayout backLayout;
    //预览按钮
    private RelativeLayout previewLayout;
    //画笔图标
    private ImageView paintIcon;
    //橡皮擦图标
    private ImageView eraserIcon;
    //画笔
    private TextView paintText;
    //橡皮
    private TextView eraserText;
    //清空画图
    private TextView eliminateText;
    //完成并保存表情
    private TextView completeText;
    //保存表情过度进度条
    private ProgressBar progressBar;

    //编辑图数据单元列表（传递进来的绘画列表）
    private List<Packet> drawingList;
    //当前点击表情的位置(列表中第几个)，默认值-1表示新建页面
    private int position = -1;

    /**
     * Created in onCreate before initViews registers for Bluetooth events, so it already exists
     * when onValue shows it.
     */
    private RoundProcessDialog loadingDialog;           //加载对话框
    /**是否正在等待*/
    private boolean waiting = false;                    //是否正在等待

    /**
     * 设置画笔和橡皮画图模式
     *
     * @param isPaint true画图 false橡皮
     */
    private void setPaintMode(boolean isPaint) {
        // The icons and the label selection always flip as a pair, so exactly one of paint and
        // eraser looks active, and the view is then set to the same mode.
        if (isPaint) {
            paintIcon.setBackgroundResource(R.mipmap.paint_on);
            paintText.setSelected(true);
            eraserIcon.setBackgroundResource(R.mipmap.eraser_off);
            eraserText.setSelected(false);
        } else {
            paintIcon.setBackgroundResource(R.mipmap.paint_off);
            paintText.setSelected(false);
            eraserIcon.setBackgroundResource(R.mipmap.eraser_on);
            eraserText.setSelected(true);
        }
        drawingView.setPaintOrEraser(isPaint);
    }

    /**
     * 预览界面（需要播放动画）
     *
     * @param data 预览数据
     */
    private void openPreview(byte[][] data) {
        Intent intent = new Intent(context, CustomDrawingPreviewActivity.class);
        // Each frame goes under its own key: for three frames the bundle holds mDataLen=3 and
        // mData0, mData1, mData2, so a reader needs the count to know which keys exist. An empty
        // array still opens the preview, with mDataLen 0 and no frame keys.
        int length = data.length;
        Bundle bundle = new Bundle();
        bundle.putInt("mDataLen", length);
        for (int i = 0; i < length; i++) {
            bundle.putByteArray("mData" + i, data[i]);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.transparency_on, R.anim.transparency_oc);
    }

    /**
     * Must run after drawingList and position are read in onCreate, because it loads the selected
     * packet and registers the callback.
     */
    private void initViews() {
        drawingView = (CustomDrawing32x32) findViewById(R.id.custom_drawing);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        previewLayout = (RelativeLayout) findViewById(R.id.rl_preview);
        paintIcon = (ImageView) findViewById(R.id.iv_paint);
        eraserIcon = (ImageView) findViewById(R.id.iv_eraser);
        paintText = (TextView) findViewById(R.id.tv_paint);
        eraserText = (TextView) findViewById(R.id.tv_eraser);
        eliminateText = (TextView) findViewById(R.id.tv_eliminate);
        completeText = (TextView) findViewById(R.id.tv_complete);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_complete);

        // The view reports its own pixel size, and both width and height in the layout params are
        // overwritten with it; the cast assumes the board's parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drawingView.getLayoutParams();
        //设置画图表宽高
        params.width = drawingView.getViewWidth();
        params.height = drawingView.getViewHeight();
        drawingView.setLayoutParams(params);

        // Syncs the buttons with whatever mode the view starts in, instead of assuming paint.
        setPaintMode(drawingView.isPaintOrEraser());
        // Only an index inside the list loads stored data; with position -1 (new picture) or an
        // index past the end, the board stays as the view created it.
        if (position >= 0 && position < drawingList.size()) {
            byte[] drawinData = drawingList.get(position).getBody();
            drawingView.setDrawingData(drawinData);
        }
        //添加蓝牙回调
        BluetoothHelper.getInstance().sendPreviewMode(this);
    }

    private void bindClicks() {
        backLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        paintIcon.setOnClickListener(this);
        eraserIcon.setOnClickListener(this);
        paintText.setOnClickListener(this);
        eraserText.setOnClickListener(this);
        eliminateText.setOnClickListener(this);
        completeText.setOnClickListener(this);
    }

    /**
     * 是否保存Dialog
     */
    private void showSaveDialog(){
        // Shown only from onBackPressed when closing would lose work; cancelling just closes the
        // prompt and leaves the editor open.
        final PromptDialog isSaveDialog = new PromptDialog(context);
        isSaveDialog.setMessage(context.getResources().getString(R.string.is_save));
        isSaveDialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onConfirm() {
                // Confirming saves as the complete button does, which returns the list and closes.
                isSaveDialog.dismiss();
                onClick(completeText);
            }

            @Override
            public void onCancel() {
                isSaveDialog.dismiss();
            }
        });
        isSaveDialog.show();
    }

    /**
     * 清空画板Dialog
     */
    private void showClearDialog(){
        final PromptDialog clearDrawingDialog = new PromptDialog(context);
        clearDrawingDialog.setMessage(context.getResources().getString(R.string.is_clear_drawing));
        clearDrawingDialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onConfirm() {
                // Runs only on confirm, so cancelling leaves both the board and the panel
                // untouched.
                drawingView.clearDrawing();
                //BLE清空
                BluetoothHelper.getInstance().sendReset();
                clearDrawingDialog.dismiss();
            }

            @Override
            public void onCancel() {
                clearDrawingDialog.dismiss();
            }
        });
        clearDrawingDialog.show();
    }

    /**
     * 蓝牙回调
     * @param event 事件
     * @param code 代码
     */
    @Override
    public void onValue(String event, int code){
        // Only the "Preview" event is acted on; other events and the code value are ignored.
        switch (event){
            case "Preview":
                if(this.drawingList.isEmpty()){
                    break;
                }
                // With an empty list or a position outside it nothing is sent and no dialog
                // appears, which covers a new picture, where position is -1.
                if(position >= 0 && position < this.drawingList.size()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The pause runs on its own thread, so the 500 ms wait and the
                                // sendFrames call do not hold up the thread that delivered the
                                // event.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Sends the stored body of the packet at position rather than what is
                            // on the board now, and passes this activity so onFinished can close
                            // the dialog.
                            BluetoothHelper.getInstance().sendFrames(drawingList.get(position).getBody(), Drawing32x32Activity.this);
                        }
                    }).start();
                    // waiting is set before the dialog is shown, so onFinished only dismisses a
                    // dialog opened here. runOnUiThread is used so the dialog is touched on the UI
                    // thread whichever thread delivers the event.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waiting =true;
                            loadingDialog.showDialog(2000, R.string.wait_for);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onFinished() {
        // An onFinished call with no pending wait is ignored. The flag is cleared on the UI thread
        // together with the dismiss.
        if (!waiting) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waiting = false;
                loadingDialog.dismissDialog();
            }
        });
    }

    @Override
    public void onFailed(){

    }

    @Override
    public void onBackPressed(){
        //判断是否可以直接关闭
        boolean canFinish;
        //判断是否是新建页面
        if (this.position == -1) {
            // For a new picture, leaving without a prompt is allowed only when nothing has been
            // drawn.
            canFinish = drawingView.isDrawingDataEmpty();
        } else {
            // When editing, leaving without a prompt is allowed only if the view reports no change
            // from the loaded data.
            canFinish = !drawingView.isDrawingDataChange();
        }
        if (canFinish) {
            finish();
            overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
        } else {
            showSaveDialog();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_back:
                onBackPressed();
                break;
            // Builds the preview from the view's own preview frames; the Bluetooth link is not
            // involved here.
            case R.id.rl_preview:
                //预览
                openPreview(drawingView.getDrawingDataPreview());
                break;
            case R.id.iv_paint:
            case R.id.tv_paint:
                //画笔
                setPaintMode(true);
                break;
            case R.id.iv_eraser:
            case R.id.tv_eraser:
                //橡皮
                setPaintMode(false);
                break;
            case R.id.tv_eliminate:
                //清空
                if (!drawingView.isDrawingDataEmpty()) {
                    showClearDialog();
                }
                break;
            case R.id.tv_complete:
                //完成
                progressBar.setVisibility(View.VISIBLE);
                completeText.setVisibility(View.GONE);
                completeText.setEnabled(false);
                byte[] drawingData = drawingView.getDrawingData();
                // An empty drawing or a missing thumbnail shows the data_null toast and leaves the
                // list unchanged, and the break skips finish.
                if (drawingData.length > 0) {
                    byte[] bitmap = drawingView.getBitmap();
                    if (bitmap != null && bitmap.length > 0) {
                                /*编辑数据单元*/
                        if (position == -1) {
                            // 新增表情
                            Packet drawingDataHoder = new Packet();
                            //设置定义格式
                            // an index that no stored frame and no drawing in the list has
                            int index = AnimationDao.getInstance(context).nextFrameId();
                            for (Packet item : drawingList) {
                                // Example: if nextFrameId gives 5 and the list holds indexes 3 and
                                // 7, the loop raises the value to 8, above both the DAO value and
                                // every list entry.
                                index = Math.max(index, item.getIndex() + 1);
                            }
                            // Total is set to the list size before the add, which equals the place
                            // the new packet takes: with two packets already present it gets 2.
                            drawingDataHoder.setIndex(index);
                            //添加ID
                            drawingDataHoder.setTotal(drawingList.size());
                            //添加数据
                            drawingDataHoder.setBody(drawingData);
                            //添加缩略图
                            drawingDataHoder.setHeader(bitmap);
                            drawingList.add(drawingDataHoder);
                        } else {
                            //修改表情
                            if (drawingList.isEmpty()) {
                                // An edit position with an empty list restores the button and
                                // keeps the screen open without returning a result.
                                completeText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                completeText.setEnabled(true);
                                break;
                            }
                            Packet drawingDataHoder = drawingList.get(position);
                            // The packet is changed in place, so the returned list carries the
                            // edit; total is set to position, the same place-in-list rule used for
                            // new packets.
                            drawingDataHoder.setTotal(position);
                            drawingDataHoder.setBody(drawingData);
                            drawingDataHoder.setHeader(bitmap);
                        }
                        completeText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        completeText.setEnabled(true);
                        // 返回并更新数据
                        Intent intent = new Intent();
                        // The whole list, untouched packets included, is returned under the same
                        // key it arrived with.
                        intent.putExtra("drawingDataHoderList", (Serializable) drawingList);
                        setResult(RESULT_OK, intent);
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.data_null));
                        completeText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        completeText.setEnabled(true);
                        break;
                    }
                } else {
                    AppUtils.showToast(context, context.getResources().getString(R.string.data_null));
                    completeText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    completeText.setEnabled(true);
                    break;
                }
                // Reached only after a successful add or edit, since each failure branch breaks
                // out of the switch first.
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_32x32);
        StatusBarUtils.setStatusBarColor( this, R.color.top_bg );
        context = Drawing32x32Activity.this;

        loadingDialog = new RoundProcessDialog(context);

        //获取传递过来的画图列表和位置
        drawingList = (List<Packet>) getIntent().getSerializableExtra("drawingDataHoderList");
        // With no position extra the value is -1, which puts every check in this class into
        // new-picture mode.
        position = getIntent().getIntExtra("position", -1);
        // initViews comes before bindClicks so listeners attach to views that have already been
        // looked up.
        initViews();
        bindClicks();
    }

    @Override
    protected void onDestroy() {
        // 移除BLE回调
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 200 ms after onDestroy returns, not inline. It puts the
                // panel back in play mode (WM:PT), with no callback.
                BluetoothHelper.getInstance().sendPlayTest(null);
            }
        }, 200);

        // super.onDestroy runs at once; only the Bluetooth command is deferred through the
        // Handler.
        super.onDestroy();
    }

}
