/*
 * Shows stored DisplaySettings rows with their text, a check icon and a delete button, colouring
 * checked rows differently. A tap on the check area flips the item's flag and writes it to
 * TextInfoStore, refusing to check a ninth item by counting the checked rows in the store. A tap
 * on delete only reports the position to the OnDeleteListener set through setListener; removing
 * the item and refreshing the list are left to that listener.
 */
package com.zenvevia.fashow.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.models.DisplaySettings;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.List;

/**
 * 文本列表适配器
 */
@SuppressLint("InflateParams")
public class TextListAdapter extends BaseAdapter {

    /**
     * Row adapter for saved texts with a check toggle and a delete action; the check state lives
     * in the checked field of each item.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<DisplaySettings> dataList;
    private TextInfoStore store;
    private OnDeleteListener listener;

    public TextListAdapter(Context context, List<DisplaySettings> dataList) {
        this.context = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
        store = TextInfoStore.getInstance(context);
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextItemViewHolder clickHolder;

        if (convertView == null) {
            // The row is inflated with no parent, which the InflateParams suppression covers, and
            // the holder looks up its views once.
            convertView = inflater.inflate(R.layout.text_list_item, null);
            clickHolder = new TextItemViewHolder(convertView);
            convertView.setTag(clickHolder);
        } else {
            clickHolder = (TextItemViewHolder) convertView.getTag();
        }

        final DisplaySettings settings = dataList.get(position);
        clickHolder.dataText.setText(settings.getText());

        // Both icon and colour are set in each branch, since a recycled row may carry the other
        // state.
        if (settings.getChecked() == 1) {
            clickHolder.checkIcon.setBackgroundResource(R.mipmap.chek_ture);
            clickHolder.dataText.setTextColor(context.getResources().getColor(R.color.text_color3));
        } else {
            clickHolder.checkIcon.setBackgroundResource(R.mipmap.chek_false);
            clickHolder.dataText.setTextColor(context.getResources().getColor(R.color.text_color1));
        }

        // A final copy of the holder is needed for the anonymous listener, which also captures
        // this row's settings item.
        final TextItemViewHolder holder = clickHolder;
        clickHolder.choiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int flag;
                // 当前选中状态
                if (settings.getChecked() == 1) {
                    flag = 0;
                    // 取消选中
                    holder.checkIcon.setBackgroundResource(R.mipmap.chek_false);
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.text_color1));
                } else {
                    // 判断选中的数量是否超过8
                    List<DisplaySettings> list = store.getCheckedTextInfos();
                    if (list.size() >= 8) {
                        AppUtils.showToast(context, context.getResources().getString(R.string.length_out));
                        return;
                    }

                    // 选中
                    flag = 1;
                    holder.checkIcon.setBackgroundResource(R.mipmap.chek_ture);
                    holder.dataText.setTextColor(context.getResources().getColor(R.color.text_color3));
                }

                // Both the item in memory and the stored row are updated.
                settings.setChecked(flag);
                store.updateChecked(flag, settings.getId());
            }
        });

        clickHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is the one bound to this view; the listener decides what to
                    // remove.
                    listener.onDelete(position);
                }
            }
        });

        return convertView;
    }

    class TextItemViewHolder {
        private LinearLayout choiceLayout;
        private ImageView checkIcon;
        private TextView dataText;
        private TextView deleteText;

        TextItemViewHolder(View view) {
            choiceLayout = (LinearLayout) view.findViewById(R.id.rl_choice);
            checkIcon = (ImageView) view.findViewById(R.id.iv_ischek);
            dataText = (TextView) view.findViewById(R.id.tv_item_data);
            deleteText = (TextView) view.findViewById(R.id.delete);
        }
    }

    /**
     * Receives the adapter position of the row whose delete button was tapped.
     */
    public interface OnDeleteListener {
        void onDelete(int position);
    }
}
