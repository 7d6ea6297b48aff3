/*
 * Exercises the text list on the words tab. Nine texts are stored before MainActivity is built, so
 * the list opens with nine rows and a footer. The test ticks every row and checks the limit of
 * eight. It then slides the first row open with Host.drag and deletes it, checks that a short
 * slide springs back and that slideBack closes an open row, and finally taps a row to open
 * AddActivity with that text's id.
 */
package com.zenvevia.fashow.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.views.SlideListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ControlFragmentListTest {

    @Test
    public void listTickAtMostEightSlideDeleteAndTapToEdit() {
        // The texts are stored before the activity is built, so the first layout already shows
        // them and hides the empty-list add icon.
        for (int i = 1; i <= 9; i++) {
            Host.storeText("T" + i, false);
        }
        Phone.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextInfoStore store = TextInfoStore.getInstance(main);
        SlideListView list = main.findViewById(R.id.mylistview);
        assertEquals(View.GONE, main.findViewById(R.id.iv_add_text).getVisibility());
        assertEquals(9 + 1, list.getAdapter().getCount()); // and the footer with its add icon
        assertEquals("T1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_data)).getText().toString());

        for (int i = 0; i < 9; i++) {
            list.getChildAt(i).findViewById(R.id.rl_choice).performClick();
        }
        // The ninth tick is refused with the length_out toast, so exactly eight texts stay
        // checked.
        assertEquals(8, store.getCheckedTextInfos().size());
        assertEquals(main.getString(R.string.length_out), Host.latestToast());

        // slide the first row open, then delete it
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        int deleteWidth = row.findViewById(R.id.delete).getWidth();
        // The drag starts 10 px from the right edge, passes through a point 50 px further left,
        // and ends deleteWidth left of its start. A slide of the full delete button's width leaves
        // the row scrolled by exactly that width.
        Host.drag(list, list.getWidth() - 10, y, list.getWidth() - 60, y, list.getWidth() - 10 - deleteWidth, y);
        assertEquals(deleteWidth, row.getScrollX());
        row.findViewById(R.id.delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(8, store.getAllTextInfos().size());
        assertEquals("T2", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_data)).getText().toString());

        // a short slide springs back; an open row closes with slideBack
        row = list.getChildAt(1);
        y = row.getTop() + row.getHeight() / 2f;
        // A 20 px slide is shorter than the delete button, so the row springs back to a scroll of
        // 0.
        Host.drag(list, list.getWidth() - 10, y, list.getWidth() - 30, y, list.getWidth() - 30, y);
        assertEquals(0, row.getScrollX());
        Host.drag(list, list.getWidth() - 10, y, list.getWidth() - 60, y, list.getWidth() - 10 - deleteWidth, y);
        list.slideBack();
        assertEquals(0, row.getScrollX());

        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), edit.getComponent().getClassName());
        // The intent's "id" extra is the id of the first text still stored, which is T2 after the
        // delete.
        assertEquals(store.getAllTextInfos().get(0).getId(), edit.getIntExtra("id", -1));
        assertTrue(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_add).isShown());
    }
}
