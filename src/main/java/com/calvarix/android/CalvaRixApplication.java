/*
 * Sets up process-wide state once, when the application process starts. A preference flag guards a
 * one-time purge of four cached data files. It configures the shared image loader and its display
 * options, the notification channel, and Adjust session tracking, and it adds a process lifecycle
 * observer that asks RequestManager to check the token whenever the app comes back to the
 * foreground. The running instance and a typeface cache live in static fields filled by onCreate,
 * so getInstance and getTypeface depend on it having run. getUuid returns a per-install identifier
 * that is created on first request and then kept in the wfPrefs preferences.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class CalvaRixApplication extends MultiDexApplication implements LifecycleObserver {
    /**
     * Assigned in onCreate and null until then; the lifecycle observer below reads it to reach
     * RequestManager.
     */
    private static CalvaRixApplication instance;
    /**
     * Cache keyed by asset path. It is created in onCreate, so getTypeface must not be called
     * before the application has been created.
     */
    private static HashMap<String, Typeface> typefaces;
    /**
     * Channel id registered by createNotificationChannel. On API 26+, notifications posted with
     * this id take that channel's name and importance.
     */
    public static final String CHANNEL_ID = "com.android.calvarix.Notification";

    /**
     * Built in onCreate from the default options plus a loading placeholder; null before onCreate.
     */
    private DisplayImageOptions graphImageOptions;

    public DisplayImageOptions getGraphImageOptions() {
        return this.graphImageOptions;
    }

    /**
     * Forwards activity resume and pause to Adjust so its sessions follow the foreground activity;
     * the other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }

    public void onCreate() {
        File zoomDataFile;
        File clientParamsFile;
        File oldServerParamsFile;
        File serverParamsFile;
        super.onCreate();
        try {
            // one-time removal of cached files (workaround for google bug 154855417)
            SharedPreferences sp = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            // The flag is written only after all four deletes. If anything throws first, the catch
            // below swallows it, the flag stays unset, and the purge runs again on the next start.
            if (!sp.contains("fixed")) {
                zoomDataFile = new File(getFilesDir(), "ZoomTables.data");
                clientParamsFile = new File(getFilesDir(), "SavedClientParameters.data.cs");
                // The old and v1 parameter files both end with the package name, so each install
                // removes its own copies.
                oldServerParamsFile = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                serverParamsFile = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                // File.delete returns false for a missing file and the result is ignored, so files
                // that are already absent do not stop the purge.
                zoomDataFile.delete();
                clientParamsFile.delete();
                oldServerParamsFile.delete();
                serverParamsFile.delete();
                sp.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            //could not delete shared files
        }

        typefaces = new HashMap<>();
        instance = this;

        File cacheDir = getCacheDir();

        // Base options cache in memory and on disk, apply EXIF orientation and clear the view
        // before each load. They become the default for display calls that pass no options.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        // cloneFrom copies every base setting, then the graph preloader drawable is shown while an
        // image loads.
        this.graphImageOptions = new DisplayImageOptions.Builder()
                .cloneFrom(options)
                .showImageOnLoading(R.drawable.ic_graph_preloader)
                .build();

        // 2 * 1024 * 1024 = 2,097,152 bytes of LRU memory. The wrapper below also drops entries
        // older than 60 seconds, and the disk cache uses the same age limit.
        LruMemoryCache memoryCache = new LruMemoryCache(2 * 1024 * 1024);

        ImageLoaderConfiguration config;
        // Decoded images kept in memory are capped at 320x480. Five download threads run at
        // priority NORM_PRIORITY - 2 = 3, with a 5000 ms connect timeout and a 30000 ms read
        // timeout.
        config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(320, 480)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LimitedAgeMemoryCache(memoryCache, 60L))
                .discCache(new LimitedAgeDiscCache(cacheDir, 60L))
                .imageDownloader(new BaseImageDownloader(this, 5000, 30000))
                .defaultDisplayImageOptions(options)
                .build();

        // ImageLoader is a process singleton, so it is configured only if nothing has initialised
        // it yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }
        createNotificationChannel();

        // The production environment is used, and only errors from the SDK are logged.
        AdjustConfig adjustConfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production");
        adjustConfig.setLogLevel(LogLevel.ERROR);
        Adjust.onCreate(adjustConfig);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // ProcessLifecycleOwner reports the app as a whole, so onResume fires when the first
        // activity comes back after every activity has stopped, not on each activity switch.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                // The null check skips the token check when RequestManager gives no instance.
                if (RequestManager.getInstance(instance) != null) {
                    // Every callback is empty, so the token check's outcome has no effect here.
                    RequestManager.getInstance(instance).checkToken(new IAuthentificationListener() {
                        @Override
                        public void loginSuccess() {

                        }

                        @Override
                        public void loadPreferencesData() {

                        }

                        @Override
                        public void loginFailed() {

                        }

                        @Override
                        public void logoutSuccess() {

                        }
                    });
                }
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
            }
        });
    }

    public static CalvaRixApplication getInstance() {
        return instance;
    }

    /**
     * The first call for a name, for example "fonts/a.ttf", loads it from assets and stores it;
     * later calls return the same Typeface object.
     */
    public static Typeface getTypeface(Context context, String name) {
        if (typefaces.containsKey(name)) {
            return typefaces.get(name);
        } else {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
            typefaces.put(name, typeface);
            return typeface;
        }
    }

    /**
     * Runs on every process start; the system keeps a single channel for each id.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_category);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Produces a random UUID in upper case with Locale.ROOT, so the device locale cannot change
     * the letters, then appends ":Android".
     */
    private static void generateUuid(Context context) {
        String uuidGenerated = UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + ":Android";
        SharedPreferences prefs = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("uuid", uuidGenerated).apply();
    }

    /**
     * apply updates the in-memory preferences at once, so reading back right after generateUuid
     * already returns the new value. The "" default is returned only if the key is still absent.
     */
    public static String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
        boolean sharedPrefsContainsUuid = prefs.contains("uuid");
        if (!sharedPrefsContainsUuid) {
            generateUuid(context);
        }

        return prefs.getString("uuid", "");
    }
}
