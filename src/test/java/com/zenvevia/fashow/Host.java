package com.zenvevia.fashow;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.zenvevia.fashow.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to its caller: bindService creates the app's
 * services, as Android's BIND_AUTO_CREATE does, and hands their binders to the app.
 */
public class Host {
    public static void services() {
        bind(BluetoothLeService.class);
    }

    /** Connects the app to a panel stand-in as its scan screen does, and waits for the SW:ON it sends. */
    public static void connect(final com.zenvevia.fashow.stubs.LedPanel panel) throws Exception {
        BluetoothLeService.getInstance().connect(panel.device.getAddress());
        panel.accept();
        waitFor(() -> panel.commands.contains("SW:ON"));
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads go on; fails
     * after ten seconds.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The text of the latest toast; the app's toasts show it in their own view (MyToast). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null
                : ((android.widget.TextView) toast.getView().findViewById(R.id.textView1)).getText().toString();
    }

    private static void bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
