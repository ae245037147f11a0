package com.solvador.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solvador.map.db.entity.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Steps that several job tests take: the splash's seed import, a downloaded map, a logged-in user,
 * a location fix, a view's text and the map screen's top coverage.
 */
public final class Steps {
    private Steps() {
    }

    /** Runs the splash until it leaves, which imports the seed tables (regions, city index, categories). */
    public static void seed() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Wait.until(launch::isFinishing);
    }

    /** A user logged in on this phone, with no account on the server stand-in. */
    public static void login(String profileNo) {
        User user = new User();
        user.setProfileNo(profileNo);
        user.setMobile("139" + profileNo);
        user.setToken("token-" + profileNo);
        App.get().setUser(user);
    }

    /** A map file as the engine leaves it after a download; the world's maps are at version 2. */
    public static File installMap(String id, int version) throws IOException {
        File file = new File(App.getDataStoragePath() + "maps/" + id + ".map");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("version=" + version + "\n");
        }
        return file;
    }

    /** A GPS fix at lat, lon, heading north-north-east at 5.5 m/s. */
    public static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(5.5f);
        l.setBearing(30);
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Wait.idle(100);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    /** The map screen's topmost coverage that is not hidden, if it is of that type, else null. */
    public static <T extends Fragment> T top(MapActivity map, Class<T> type) {
        List<Fragment> fragments = map.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (!f.isHidden()) {
                return type.isInstance(f) ? type.cast(f) : null;
            }
        }
        return null;
    }
}
