package com.zenrevan.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.media.Image;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android, a back camera and the web page play on a device: builds
 * MainActivity as Android would, with a stand-in back camera in Robolectric's camera service, posts
 * the page's calls through the WebView's "androidBridge" and keeps what the bridge sends back to the
 * page, answers the camera permission as the user would, and hands frames to the bound analyzer as
 * CameraX would. Its shadows are registered in robolectric.properties.
 */
public class Host {
    /** Everything the bridge sent to the page, as the JSON handed to window.Capacitor.fromNative. */
    public static final List<JSONObject> PAGE = new ArrayList<>();
    /** Every sound written to an AudioTrack, as 16-bit samples. */
    public static final List<short[]> SOUNDS = Collections.synchronizedList(new ArrayList<>());

    public final MainActivity activity;
    private final MessageHandler bridge;
    private ShadowActivity.PermissionsRequest answered;
    private int calls;
    private long lastFrame;

    public Host() {
        // CameraX is process-wide; a new run starts it afresh, as a new process would.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.shutdown();
        settle(shutdown::isDone, 5000);
        PAGE.clear();
        SOUNDS.clear();
        // A phone-sized screen: at Robolectric's default 320x470 no output size fits the preview.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        addBackCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge");
        settle(() -> false, 100);
    }

    private static void addBackCamera() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1600, 1200));
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] { new Size(1600, 1200), new Size(1920, 1080), new Size(640, 480) }) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
            sizes.addOutputSize(ImageFormat.PRIVATE, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** Posts one page call, in the JSON form native-bridge.js posts, and waits for its reply. */
    public void post(String json) throws Exception {
        JSONObject call = new JSONObject(json);
        String id = call.optString("callbackId");
        bridge.postMessage(json);
        if (call.optString("methodName").equals("addListener")) settle(() -> false, 50);
        // A call can also wait on the user's answer to a permission request.
        else settle(() -> reply(id) != null || asking() != null, 5000);
    }

    /** Posts a page call of Scanner's method with the given options and returns its reply, or null. */
    public JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        post("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Scanner\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return reply(id);
    }

    /** Listens for a Scanner event as the page does; returns the callbackId its events come with. */
    public String listen(String event) throws Exception {
        call("addListener", "{\"eventName\":\"" + event + "\"}");
        return String.valueOf(calls);
    }

    /** The data of everything sent to the page under that callbackId, in order. */
    public static List<JSONObject> sent(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (PAGE) {
            for (JSONObject o : PAGE) if (o.optString("callbackId").equals(callbackId)) out.add(o.optJSONObject("data"));
        }
        return out;
    }

    /** The reply to the page call with that callbackId, or null. */
    public static JSONObject reply(String callbackId) {
        synchronized (PAGE) {
            for (JSONObject o : PAGE) if (o.optString("callbackId").equals(callbackId)) return o;
        }
        return null;
    }

    private ShadowActivity.PermissionsRequest asking() {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // The request is pending once the activity has sent it to the system.
        boolean sent = ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest");
        return r == answered || !sent ? null : r;
    }

    /** Answers the pending permission request as the user would, then waits for the call's reply. */
    public void answer(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest r = asking();
        if (r == null) throw new IllegalStateException("No permission is being asked for.");
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        int before = PAGE.size();
        // The system clears the pending request as it delivers the answer.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        settle(() -> PAGE.size() > before, 5000);
    }

    /** The camera the plugin bound, or null while it is off. */
    public Camera camera() {
        return ReflectionHelpers.getField(activity.getBridge().getPlugin("Scanner").getInstance(), "camera");
    }

    /**
     * Hands one raw frame, as stored, to the analyzer on the executor the plugin gave CameraX, at
     * the given rotation (or the camera's own when null), and waits until the analyzer closes it.
     */
    public void frame(Bitmap raw, Integer rotation) throws Exception {
        LifecycleCamera camera = (LifecycleCamera) camera();
        ImageAnalysis analysis = null;
        for (UseCase u : camera.getUseCases()) if (u instanceof ImageAnalysis) analysis = (ImageAnalysis) u;
        ImageAnalysis.Analyzer analyzer = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzer");
        Executor executor = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzerExecutor");
        int rot = rotation != null ? rotation : camera.getCameraInfo().getSensorRotationDegrees();
        // Frames come in real time; the analyzer drops those within 65 ms of the last.
        long wait = lastFrame + 70 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        lastFrame = System.currentTimeMillis();
        Frame f = new Frame(raw, ImmutableImageInfo.create(TagBundle.emptyBundle(), lastFrame * 1000000, rot, new Matrix(), 0));
        executor.execute(() -> analyzer.analyze(f));
        settle(() -> f.closed.getCount() == 0, 30000);
        settle(() -> false, 50);
    }

    /** Runs the main looper until done says so or the time is up. */
    public static void settle(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) break;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the phone is vibrating, and for how long; the vibration is then over. */
    public long vibrated() {
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (!shadowOf(v).isVibrating()) return 0;
        v.cancel();
        return shadowOf(v).getMilliseconds();
    }

    /** A frame as CameraX hands it over in RGBA_8888; its bitmap is given, not decoded by JNI. */
    private static final class Frame implements ImageProxy {
        final CountDownLatch closed = new CountDownLatch(1);
        private final Bitmap bitmap;
        private final ImageInfo info;

        Frame(Bitmap bitmap, ImageInfo info) {
            this.bitmap = bitmap;
            this.info = info;
        }

        @Override public void close() { closed.countDown(); }
        @Override public Rect getCropRect() { return new Rect(0, 0, getWidth(), getHeight()); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return bitmap.getWidth(); }
        @Override public int getHeight() { return bitmap.getHeight(); }
        @Override public ImageInfo getImageInfo() { return info; }
        @Override public Image getImage() { return null; }
        @Override public Bitmap toBitmap() { return bitmap.copy(Bitmap.Config.ARGB_8888, false); }

        @Override
        public PlaneProxy[] getPlanes() {
            int w = getWidth(), h = getHeight();
            int[] px = new int[w * h];
            bitmap.getPixels(px, 0, w, 0, 0, w, h);
            ByteBuffer rgba = ByteBuffer.allocateDirect(px.length * 4);
            for (int p : px) rgba.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            rgba.rewind();
            return new PlaneProxy[] { new PlaneProxy() {
                @Override public int getRowStride() { return w * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return rgba; }
            } };
        }
    }

    /** The WebView: keeps each script the bridge runs on the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        private static final String CALL = "window.Capacitor.fromNative(";

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (!script.startsWith(CALL)) return;
            try {
                JSONObject o = new JSONObject(script.substring(CALL.length(), script.length() - 1));
                synchronized (PAGE) { PAGE.add(o); }
            } catch (Exception e) {
                throw new IllegalStateException(script, e);
            }
        }
    }

    /** The speaker: keeps each sound the app writes as 16-bit samples. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            SOUNDS.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** Robolectric has no ServiceWorkerController, which the bridge sets a client on. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
