package com.zenvevia.fashow.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.zenvevia.fashow.bluetooth.BluetoothLeService;
import com.zenvevia.fashow.music.MusicPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the phone's part that Robolectric leaves to its caller; not part of the app.
 * bindService creates the app's services, as Android's BIND_AUTO_CREATE does, and hands their
 * binders to the app; the media library holds the songs it is given (see Songs).
 */
public class Phone {
    public static void services() {
        bind(BluetoothLeService.class);
    }

    /**
     * The phone's media library: songs (path, duration in ms) in MediaStore's audio table, each
     * playable by the media player; then the app's music service can be bound.
     */
    public static void songs(Object... pathsAndDurations) {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < pathsAndDurations.length; i += 2) {
            rows.add(new Object[]{pathsAndDurations[i], pathsAndDurations[i + 1]});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) pathsAndDurations[i]),
                    new ShadowMediaPlayer.MediaInfo(((Long) pathsAndDurations[i + 1]).intValue(), 0));
        }
        Songs.rows = rows;
        Robolectric.setupContentProvider(Songs.class, "media");
        bind(MusicPlayerService.class);
    }

    private static void bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        // The service is created here before the app calls bindService, and unbinding never
        // destroys it; Android creates it when the bind arrives and destroys it after the last
        // unbind.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
