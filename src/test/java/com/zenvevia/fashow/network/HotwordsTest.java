/*
 * Checks the hot word list in AddActivity. It loads the default language's words from a local
 * server, switches to language 9 through the picker, and copies a tapped word into the text field.
 * It shows the no_network toast both for an error status and for a server that is gone.
 */
package com.zenvevia.fashow.network;

import android.widget.EditText;
import android.widget.ListView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotwordsTest {

    /**
     * Returns an empty string while the adapter is missing or empty, so waitFor can poll before
     * the list loads without a null dereference.
     */
    private static String first(ListView list) {
        return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? "" : (String) list.getAdapter().getItem(0);
    }

    @Test
    public void hotWordsOfTheChosenLanguageFillTheTextAndOfflineToasts() throws Exception {
        DownloadServer server = new DownloadServer("downloads.example");
        HttpManager.downloadsHost = server.address();
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
        final AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        final ListView list = add.findViewById(R.id.hotword_listview);
        Host.waitFor(() -> first(list).equals("你好"));
        // The default language's list has three words.
        assertEquals(3, list.getAdapter().getCount());

        // language 9 (Hebrew) has its own list
        add.findViewById(R.id.lr_language).performClick();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Two long upward drags scroll the picker to the language 9 entry before confirming.
        Host.drag(((android.view.ViewGroup) popup.getContentView().findViewById(R.id.rl_loopview)).getChildAt(0), 50, 1000, 50, -3000, 50, -3000);
        popup.getContentView().findViewById(R.id.lr_confirm).performClick();
        Host.waitFor(() -> first(list).equals("שלום"));

        // Tapping the second word puts it into the text field.
        shadowOf(list).performItemClick(1);
        assertEquals("ברוכים הבאים", ((EditText) add.findViewById(R.id.et_text)).getText().toString());

        // an error status (404 from an empty server), then no server at all
        HttpManager.downloadsHost = new DownloadServer(java.nio.file.Files.createTempDirectory("empty").toString()).address();
        final AddActivity missing = Robolectric.buildActivity(AddActivity.class).setup().get();
        Host.waitFor(() -> missing.getString(R.string.no_network).equals(Host.latestToast()));
        // Clears earlier toasts so the next wait cannot match the previous no_network toast.
        org.robolectric.shadows.ShadowToast.reset();
        HttpManager.downloadsHost = server.address();
        // The address still points at the stopped server, so the request fails to connect and
        // gives the same toast.
        server.stop();
        final AddActivity offline = Robolectric.buildActivity(AddActivity.class).setup().get();
        Host.waitFor(() -> offline.getString(R.string.no_network).equals(Host.latestToast()));
    }
}
