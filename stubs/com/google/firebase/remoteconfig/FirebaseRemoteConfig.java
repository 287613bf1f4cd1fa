// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: no Firebase servers here. It serves the
// app's XML defaults (<defaultsMap><entry><key/><value/></entry>) and, on fetchAndActivate, activates the
// values of the local JSON object file named by the system property fit.remoteConfigFile; an unset or
// missing file fails the fetch. Within the minimum fetch interval (on SystemClock) the file is not read
// again and the values last fetched are activated. Tasks complete on the main looper.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FirebaseRemoteConfig {

    public static final String CONFIG_FILE_PROPERTY = "fit.remoteConfigFile";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchedAt;
    private long minimumFetchIntervalInSeconds = new FirebaseRemoteConfigSettings.Builder().getMinimumFetchIntervalInSeconds();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reads the defaults at once, so that they are served before the task completes. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = value = null;
                    }
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
                throw e;
            });
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        }
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> null);
    }

    /** True when the activated values differ from those active before. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                if (fetched == null || now - fetchedAt >= minimumFetchIntervalInSeconds * 1000) {
                    fetched = readConfigFile();
                    fetchedAt = now;
                }
                boolean changed = !active.equals(fetched);
                active.clear();
                active.putAll(fetched);
                return changed;
            }
        });
    }

    private static Map<String, String> readConfigFile() throws Exception {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException(CONFIG_FILE_PROPERTY + " is not set");
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, String.valueOf(json.get(key)));
        }
        return values;
    }

    /** The active value, else the default, else "". */
    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * An active value that is not a whole number gives 0 in this stub, with no fall back to the
     * default, unlike Firebase, which then tries the default before returning 0.
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Likewise an active value that does not parse gives 0.0 here, where Firebase tries the
     * default first.
     */
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Only "true" (any case) and "1" count as true here, and any other active value gives false at
     * once. Firebase also takes t, yes, y and on, and falls back to the default when the active
     * value is neither a true nor a false word.
     */
    public boolean getBoolean(String key) {
        String value = getString(key).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
