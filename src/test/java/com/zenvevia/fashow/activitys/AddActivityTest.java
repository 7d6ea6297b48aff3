/*
 * Walks the text editor, AddActivity, through its own views. It is reached from MainActivity's add
 * button, checks the 60-unit input cap, picks an item on every wheel row, lets the sliders snap,
 * and saves one row to TextInfoStore. It then shows that an empty text is refused, and reopens the
 * saved row by its id to edit it in place. The single method carries state from step to step: the
 * launch intent is reused for a second editor, and the saved row's id drives the edit.
 */
package com.zenvevia.fashow.activitys;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.models.DisplaySettings;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {

    /**
     * The id must name a TextView or a subclass such as EditText, otherwise the cast throws.
     */
    private static String text(AddActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the wheel popup of a row, turns the wheel to its first (up) or last item, confirms. */
    private static void pick(AddActivity activity, int row, boolean last) {
        activity.findViewById(row).performClick();
        // This returns the popup most recently shown anywhere in the app. The click just above
        // must open one, or this would return a stale popup.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The wheel is taken to be the first child of the rl_loopview container inside the popup.
        View wheel = ((ViewGroup) popup.getContentView().findViewById(R.id.rl_loopview)).getChildAt(0);
        // The vertical travel goes far outside the view in one direction or the other, so the
        // wheel ends at an end of its list rather than at a counted item.
        Host.drag(wheel, 50, 1000, 50, last ? -3000 : 5000, 50, last ? -3000 : 5000);
        // The row labels asserted afterwards are read only after this confirm click.
        popup.getContentView().findViewById(R.id.lr_confirm).performClick();
    }

    /**
     * setProgress reports fromUser as false and never calls onStopTrackingTouch. The release
     * handler is therefore called by hand, and the snapping checked below happens inside it.
     */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void addCutPickSnapSaveRefuseEmptyAndEdit() throws Exception {
        // Set before MainActivity is built, as in Start.
        HttpManager.downloadsHost = new DownloadServer("downloads.example").address();
        Phone.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_add_text).performClick();
        // getNextStartedActivity removes and returns the intent the add button started. The same
        // intent is used again later to open a second, separate editor.
        Intent add = shadowOf(main).getNextStartedActivity();
        AddActivity activity = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        assertEquals(activity.getString(R.string.add), text(activity, R.id.tv_title));
        EditText input = activity.findViewById(R.id.et_text);

        // A char array holds '\0' by default, so replacing it yields 61 A's. That is one more than
        // the cap, so the cut to 60 can be seen.
        input.setText(new String(new char[61]).replace('\0', 'A'));
        assertEquals(60, input.getText().length());
        // The counter shows used units over the cap of 60.
        assertEquals("60/60", text(activity, R.id.tv_byte));

        // Every row takes its last item except font size, which takes its first. The asserted
        // labels (3, language9, 12) and the mode and effect values checked after saving come from
        // these ends.
        pick(activity, R.id.lr_ascll_type, true);
        pick(activity, R.id.lr_language, true);
        pick(activity, R.id.lr_font_size, false);
        pick(activity, R.id.lr_mode, true);
        pick(activity, R.id.lr_special_effects, true);
        assertEquals("3", text(activity, R.id.tv_ascll_type));
        assertEquals(activity.getString(R.string.language9), text(activity, R.id.tv_language));
        assertEquals("12", text(activity, R.id.tv_font_size));
        // ascii type 3 counts every letter twice: 31 letters are cut to 30
        input.setText(new String(new char[31]).replace('\0', 'B'));
        // 31 letters counted twice are 62 units, over the cap of 60. The cut to 30 letters gives
        // exactly 60, which the editor shows again as 60/60 when it is reopened.
        assertEquals(30, input.getText().length());

        SeekBar speed = activity.findViewById(R.id.seekbar_speed);
        SeekBar interval = activity.findViewById(R.id.seekbar_interval);
        slide(speed, 30);
        slide(interval, 65);
        // On release each bar moves to a fixed stop: speed 30 lands on 26 with label 2, and
        // interval 65 lands on 73 with label 3. The saved speed and interval are these labels, not
        // the raw progress.
        assertEquals(26, speed.getProgress());
        assertEquals("2", text(activity, R.id.tv_speed));
        assertEquals(73, interval.getProgress());
        assertEquals("3", text(activity, R.id.tv_interval));

        // A successful save both shows save_ok and finishes the activity; both are checked.
        activity.findViewById(R.id.lr_save).performClick();
        assertEquals(activity.getString(R.string.save_ok), Host.latestToast());
        assertTrue(activity.isFinishing());
        // Exactly one row proves this save made the store's only insert.
        List<DisplaySettings> rows = TextInfoStore.getInstance(activity).getAllTextInfos();
        assertEquals(1, rows.size());
        DisplaySettings saved = rows.get(0);
        assertEquals(input.getText().toString(), saved.getText());
        assertEquals(12, saved.getFontSize());
        assertEquals(UnitCount.language9, saved.getLanguage());
        // The last mode item maps to special_type116 and the last effect item to special_type2232.
        assertEquals(UnitCount.special_type116, saved.getMode());
        assertEquals(UnitCount.special_type2232, saved.getEffect());
        assertEquals(2, saved.getSpeed());
        assertEquals(3, saved.getInterval());
        assertEquals(3, saved.getAsciiType());

        // an empty text is refused
        AddActivity empty = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        ((EditText) empty.findViewById(R.id.et_text)).setText("X");
        // The field was given "X" first, so clearing it is the only reason the text is empty when
        // save is pressed.
        empty.findViewById(R.id.rl_empty_text).performClick();
        empty.findViewById(R.id.lr_save).performClick();
        assertEquals(empty.getString(R.string.please_enter_text), Host.latestToast());
        // A refused save leaves the activity running.
        assertFalse(empty.isFinishing());

        // editing loads the row and updates it in place
        Intent edit = new Intent(activity, AddActivity.class).putExtra("id", saved.getId());
        // An id extra puts the editor into edit mode: the title becomes editor and every field is
        // loaded from the stored row.
        AddActivity editor = Robolectric.buildActivity(AddActivity.class, edit).setup().get();
        assertEquals(editor.getString(R.string.editor), text(editor, R.id.tv_title));
        assertEquals(saved.getText(), ((EditText) editor.findViewById(R.id.et_text)).getText().toString());
        assertEquals("60/60", text(editor, R.id.tv_byte)); // 30 letters of ascii type 3, counted
        assertEquals(editor.getString(R.string.special_type116), text(editor, R.id.tv_mode));
        // The interval comes back as the snapped stop 73, not as the 65 the slider was first
        // given.
        assertEquals(73, ((SeekBar) editor.findViewById(R.id.seekbar_interval)).getProgress());
        ((EditText) editor.findViewById(R.id.et_text)).setText("EDITED");
        editor.findViewById(R.id.lr_save).performClick();
        // Still one row, with the same id, so the edit replaced the row rather than adding a
        // second one.
        rows = TextInfoStore.getInstance(activity).getAllTextInfos();
        assertEquals(1, rows.size());
        assertEquals("EDITED", rows.get(0).getText());
        assertEquals(saved.getId(), rows.get(0).getId());
    }
}
