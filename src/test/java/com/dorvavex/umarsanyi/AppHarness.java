package com.dorvavex.umarsanyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: one instance of each service the app starts or binds, fed the intents the app
 * sends, and the remote tracks served on localhost:18455 as the playlist names them.
 */
final class AppHarness implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final Map<String, String[]> served = new HashMap<>();
    final Map<String, Integer> hits = new HashMap<>();
    final List<String> started = new ArrayList<>();
    private final HttpServer server;
    private int startId;

    AppHarness() throws IOException {
        // The app's static state outlives a test in Robolectric's sandbox: each test starts as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio455104_PlaylistManager.setCurrentPlaylist(null);
        serve("/audio/track3.mp3", "audio/mpeg", "ID3 remote track bytes");
        serve("/stream/7.html", "text/html", "<html><body>3,1,9,50,7,128,Song, with comma</body></html>");
        server = HttpServer.create();
        for (long end = System.currentTimeMillis() + 120000; ; ) {
            try {
                server.bind(new InetSocketAddress("localhost", 18455), 0);
                break;
            } catch (java.net.BindException e) {
                // another run on this machine holds the port: wait for it
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] answer = served.get(path);
            synchronized (hits) {
                hits.merge(path, 1, Integer::sum);
            }
            byte[] body = answer != null ? answer[1].getBytes("ISO-8859-1") : new byte[0];
            if (answer != null) {
                exchange.getResponseHeaders().set("Content-Type", answer[0]);
            }
            exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        bindable(AudioService.class, "com.dorvavex.umarsanyi.audio.action.START");
        bindable(AudioService.class, "com.dorvavex.umarsanyi.audio.action.PLAY");
        bindable(AudioCacheService.class, null);
    }

    /** The device's part: what its decoders would tell of each shipped track (an asset is known by its offset). */
    void mediaInfo() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] files = app.getResources().getStringArray(R.array.Audio455104_track_files);
        for (String file : files) {
            MediaInfo info = new MediaInfo(file.endsWith("stream") ? -1 : 60000, 0);
            if (file.startsWith("http")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), info);
            } else {
                AssetFileDescriptor fd = app.getAssets().openFd("Audio455104/" + file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), info);
                fd.close();
            }
        }
    }

    void serve(String path, String type, String body) {
        served.put(path, new String[]{type, body});
    }

    int hits(String path) {
        synchronized (hits) {
            return hits.getOrDefault(path, 0);
        }
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands every intent the app started to its service, and runs what is due on the main thread. */
    void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent.getAction());
            // Robolectric records a bindService as a start too; the app starts the cache service only with an action.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds, at most ten seconds. */
    boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen as the launcher does, and waits for the playlist that the manager loads or expands. */
    ActivityController<Audio455104> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<Audio455104> controller = Robolectric.buildActivity(Audio455104.class,
                intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName()));
        controller.setup();
        await(() -> ReflectionHelpers.getField(controller.get(), "playlist") != null);
        return controller;
    }

    @Override
    public void close() {
        server.stop(0);
        // Work still running on a service's thread may broadcast after the test: nobody is there to receive it, or
        // its delivery would reach this test's screen during the next test's start.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Map<?, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
        synchronized (receivers) {
            receivers.clear();
            ReflectionHelpers.<Map<?, ?>>getField(broadcasts, "mActions").clear();
            ReflectionHelpers.<List<?>>getField(broadcasts, "mPendingBroadcasts").clear();
        }
    }
}
