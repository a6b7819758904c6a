/*
 * Runs a card scanner for a Capacitor web app. A camera preview is placed behind a transparent
 * WebView, and an analyzer inspects frames to decide when a framed card has settled, then reads
 * its text on-device. The start call runs a permission check, then startCamera on the UI thread,
 * then bind, which attaches analyze to a single-thread executor. Each analyzed frame passes
 * through straighten, thumbnail and a settle state machine; state changes go out as "state"
 * events, and read sends the result as a "scan" event. Plugin calls write volatile settings, while
 * the analyzer's counters and thumbnails change only on the executor thread. beep plays a chime
 * and a buzz on request.
 */
package com.zenrevan.companion;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/* Native card scanner: a CameraX preview behind the WebView plus a
   frame analyzer. Each analyzed frame has the framed quad straightened
   to a flat 630x880 card; motion between frames of that crop decides
   when the card has settled, then ML Kit's on-device TextRecognizer
   reads it and the result goes out as a "scan" event. */
@CapacitorPlugin(
    name = "Scanner",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class ScannerPlugin extends Plugin {

    // Log tag for camera, focus and analyzer messages; saveTrainingCard logs under its own literal
    // tag instead.
    private static final String TAG = "CompanionScanner";
    // Motion thumbnail size.
    private static final int TW = 21, TH = 29;
    // 20x20 mask of the list symbol, '#' = set.
    private static final String[] LIST_TEMPLATE = {
        "..........#.........", ".........##.........",
        "....##...###..##....", "...##########.###...", "#################...", "####################",
        "####################", "..##################", "..#################.", "...###############..",
        "....#############...", ".....###########....", "......#########.....", "......########......",
        ".......######.......", "........#####.......", "........#####.......", ".........###........",
        ".........##.........", ".........##........."
    };
    // Boolean form of LIST_TEMPLATE, indexed [row][column]; listSymbolScore compares a 20x20
    // resampled blob against it cell by cell.
    private static final boolean[][] LIST_MASK;

    static {
        // Built once at class load, so every score reuses the same mask.
        LIST_MASK = new boolean[20][20];
        // Every template row must have exactly 20 characters, or charAt throws during class
        // initialization.
        for (int r = 0; r < 20; r++)
            for (int c = 0; c < 20; c++)
                LIST_MASK[r][c] = LIST_TEMPLATE[r].charAt(c) == '#';
    }

    // A single thread means analyze never overlaps itself, and the analyzer state is only touched
    // in sequence; plugin calls queue their resets of it here too.
    private final ExecutorService exec = Executors.newSingleThreadExecutor();

    // Set when the camera-provider future completes in startCamera; bind and stop use it, and it
    // stays null until the first successful start.
    private ProcessCameraProvider provider;
    // Null before the first bind and after stop; setTorch, setZoom, setExposure, zoomInfo and
    // focusAt test it before touching camera controls.
    private Camera camera;
    // Created on the first start and kept; later starts and stops only toggle its visibility.
    private PreviewView previewView;
    // Created in load and closed in handleOnDestroy; read calls it from the analyzer thread.
    private TextRecognizer recognizer;

    // Fractional quad [tl,tr,br,bl] over the preview view.
    private volatile float[] quad = { 0.18f, 0.22f, 0.82f, 0.22f, 0.82f, 0.72f, 0.18f, 0.72f };
    // Preview view size, kept by the layout listener. The analyzer can
    // run while the view is mid-resize, so warp math always reads this
    // snapshot, never the live view.

    private volatile int viewW = 1, viewH = 1;
    // Written by plugin calls on the bridge side and read by the analyzer thread, hence volatile;
    // scanRequested is cleared only by the analyzer once a read actually begins.
    private volatile boolean auto = true, paused = false, scanRequested = false;
    // Tunables in the analyzer's units: emptyStd is the gray-level standard deviation of the
    // thumbnail, stillDiff the mean absolute per-pixel change between thumbnails, minSharp the
    // Laplacian variance from sharpness.
    private volatile float emptyStd = 18f, stillDiff = 6f, minSharp = 60f;
    // Analyzer-thread state below this point is read and written only by tasks on exec, so it
    // needs no volatile.
    private float[] prevThumb;
    private float[] scannedThumb; // thumb of the last scanned card
    // Consecutive frames whose motion was under stillDiff; a value of 2 or more counts as settled.
    private int stillFrames = 0;
    // Time of the first still frame in the current run; read uses it to report settleMs.
    private long stillSince = 0;
    private boolean armed = true;      // ready to auto-fire: seen empty/moved
    // Starts empty, so the first state the analyzer reaches is always sent.
    private String lastState = "";
    // Time of the last frame that was processed; analyze uses it to skip frames that arrive less
    // than 65 ms later.
    private long lastFrame = 0;

    @Override
    public void load() {
        // One Latin-script recognizer for the plugin's lifetime; both orientation passes in read
        // share it.
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Without permission the call is held, and cameraPermission resumes it after the user
        // answers.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        startCamera(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) startCamera(call);
        else call.reject("Companion needs the camera to scan cards. Allow it in the phone's settings.");
    }

    private void startCamera(PluginCall call) {
        // Settings and quad are applied before binding, so the first analyzed frame already uses
        // the caller's framing and thresholds.
        readSettings(call);
        AppCompatActivity activity = getActivity();
        // View changes and window flags must happen on the UI thread; failures there reject the
        // call through the outer catch.
        activity.runOnUiThread(() -> {
            try {
                WebView web = getBridge().getWebView();
                // A transparent WebView lets the preview added behind it show through.
                web.setBackgroundColor(Color.TRANSPARENT);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (previewView == null) {
                    previewView = new PreviewView(activity);
                    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
                    ViewGroup parent = (ViewGroup) web.getParent();
                    // Index 0 puts the preview behind the WebView.
                    parent.addView(previewView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The listener keeps viewW and viewH at 1 or more, so straighten's scale stays
                    // positive even before the first layout.
                    previewView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                        viewW = Math.max(1, r - l);
                        viewH = Math.max(1, b - t);
                    });
                }
                previewView.setVisibility(View.VISIBLE);
                ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(activity);
                // Runs on the main executor once the provider is ready; the call resolves with
                // zoom limits only after bind succeeds.
                f.addListener(() -> {
                    try {
                        provider = f.get();
                        bind(activity);
                        JSObject ret = new JSObject();
                        ret.put("zoom", zoomInfo());
                        call.resolve(ret);
                    } catch (Exception e) {
                        Log.e(TAG, "camera start", e);
                        call.reject("The camera couldn't start: " + e.getMessage());
                    }
                }, ContextCompat.getMainExecutor(activity));
            } catch (Exception e) {
                call.reject("The camera couldn't start: " + e.getMessage());
            }
        });
    }

    private void bind(AppCompatActivity activity) {
        // Unbinding first makes a repeated start rebind cleanly instead of adding use cases to a
        // camera that is already bound.
        provider.unbindAll();
        ResolutionSelector previewSel = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY).build();
        ResolutionSelector analysisSel = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(new Size(1600, 1200), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build();
        Preview preview = new Preview.Builder().setResolutionSelector(previewSel).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setResolutionSelector(analysisSel)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build();
        analysis.setAnalyzer(exec, this::analyze);
        camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        // Focus and exposure lock onto the quad's centre as soon as the camera is bound.
        focusOnCard();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // After unbinding, camera is nulled so later torch, zoom and focus calls become no-ops
            // or rejections until the next start.
            if (provider != null) provider.unbindAll();
            camera = null;
            if (previewView != null) previewView.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) { paused = true; call.resolve(); }

    @PluginMethod
    public void resume(PluginCall call) { paused = false; exec.execute(() -> { prevThumb = null; stillFrames = 0; }); call.resolve(); }

    @PluginMethod
    public void configure(PluginCall call) {
        readSettings(call);
        // A new quad is a new framing: refind the card's distance.
        if (call.getArray("quad") != null) focusOnCard();
        call.resolve();
    }

    // Each setting changes only when its key is present, so configure can send any subset and keep
    // the rest.
    private void readSettings(PluginCall call) {
        try {
            JSArray q = call.getArray("quad");
            // A quad is accepted only with exactly 8 numbers; each is clamped to 0..1, so a value
            // of 1.4 becomes 1.
            if (q != null && q.length() == 8) {
                float[] n = new float[8];
                for (int i = 0; i < 8; i++) n[i] = (float) Math.max(0, Math.min(1, q.getDouble(i)));
                quad = n;
                // Queued on exec so the analyzer's own fields change only in sequence with
                // analyze; disarming means a card already in view is not auto-read until it is
                // removed or moved sharply.
                exec.execute(() -> {
                    scannedThumb = null;
                    armed = false; // fresh card framed: wait for it to clear
                });
            }
        } catch (Exception e) { /* keep existing quad */ }
        if (call.getBoolean("auto") != null) auto = call.getBoolean("auto");
        if (call.getFloat("emptyStd") != null) emptyStd = call.getFloat("emptyStd");
        if (call.getFloat("stillDiff") != null) stillDiff = call.getFloat("stillDiff");
        if (call.getFloat("minSharp") != null) minSharp = call.getFloat("minSharp");
    }


    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        // Reports whether this build saves each read card as a training PNG.
        r.put("training", BuildConfig.TRAINING);
        call.resolve(r);
    }

    // Force a read on the next analyzed frame (the Scan button).

    @PluginMethod
    public void scanNow(PluginCall call) { scanRequested = true; call.resolve(); }

    @PluginMethod
    public void setTorch(PluginCall call) {
        // A missing "on" counts as off; a camera without a flash unit ignores the request, but the
        // call still resolves.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) camera.getCameraControl().enableTorch(on);
        call.resolve();
    }

    @PluginMethod
    public void setZoom(PluginCall call) {
        Float r = call.getFloat("ratio");
        // The requested ratio goes straight to CameraX; the returned zoom info is read at once and
        // may still show the ratio from before the change.
        if (camera != null && r != null) camera.getCameraControl().setZoomRatio(r);
        JSObject ret = new JSObject();
        ret.put("zoom", zoomInfo());
        call.resolve(ret);
    }

    @PluginMethod
    public void setExposure(PluginCall call) {
        Integer i = call.getInt("index");
        JSObject ret = new JSObject();
        if (camera != null) {
            Range<Integer> range = camera.getCameraInfo().getExposureState().getExposureCompensationRange();
            // The index is clamped into the device range, so a range of -12..12 turns a request
            // for 20 into 12.
            if (i != null) camera.getCameraControl().setExposureCompensationIndex(
                Math.max(range.getLower(), Math.min(range.getUpper(), i)));
            // Returns the range so the UI can size its control; when the camera is off the result
            // is an empty object.
            ret.put("min", range.getLower());
            ret.put("max", range.getUpper());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void focus(PluginCall call) {
        // x and y are fractions of the preview view; missing ones fall back to the quad's centre
        // in focusAt.
        Float x = call.getFloat("x"), y = call.getFloat("y");
        focusAt(x, y, call);
    }

    // Focus and meter at the card quad's center, held until the next
    // request.

    private void focusOnCard() { focusAt(null, null, null); }

    // A null call means an internal refocus: errors are only logged, and nothing waits for the
    // focus result.
    private void focusAt(Float x, Float y, PluginCall call) {
        if (camera == null || previewView == null) {
            if (call != null) call.reject("The camera is off.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                float[] q = quad;
                // With the default quad the centre is ((0.18+0.82+0.82+0.18)/4,
                // (0.22+0.22+0.72+0.72)/4) = (0.5, 0.47).
                float fx = x != null ? Math.max(0, Math.min(1, x)) : (q[0] + q[2] + q[4] + q[6]) / 4f;
                float fy = y != null ? Math.max(0, Math.min(1, y)) : (q[1] + q[3] + q[5] + q[7]) / 4f;
                MeteringPoint p = previewView.getMeteringPointFactory()
                    .createPoint(previewView.getWidth() * fx, previewView.getHeight() * fy);
                // disableAutoCancel keeps focus and exposure locked on this point instead of
                // letting them time out.
                ListenableFuture<FocusMeteringResult> f = camera.getCameraControl().startFocusAndMetering(
                    new FocusMeteringAction.Builder(p, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                        .disableAutoCancel()
                        .build());
                // Resetting on exec means frames taken during refocus must settle again before any
                // auto read.
                exec.execute(() -> stillFrames = 0); // a new framing earns fresh settles
                if (call == null) return;
                f.addListener(() -> {
                    JSObject ret = new JSObject();
                    // A failed or cancelled focus future reports focused false instead of
                    // rejecting.
                    try { ret.put("focused", f.get().isFocusSuccessful()); }
                    catch (Exception e) { ret.put("focused", false); }
                    call.resolve(ret);
                }, ContextCompat.getMainExecutor(getActivity()));
            } catch (Exception e) {
                Log.w(TAG, "focus", e);
                if (call != null) call.reject("Couldn't focus: " + e.getMessage());
            }
        });
    }

    private JSObject zoomInfo() {
        JSObject z = new JSObject();
        if (camera != null) {
            // The zoom LiveData can be empty before the camera reports a state, and then the
            // result is an empty object.
            ZoomState s = camera.getCameraInfo().getZoomState().getValue();
            if (s != null) {
                z.put("min", s.getMinZoomRatio());
                z.put("max", s.getMaxZoomRatio());
                z.put("ratio", s.getZoomRatio());
            }
        }
        return z;
    }

    // ----- Analyzer ---------------------------------------------------

    private void analyze(ImageProxy image) {
        try {
            long now = System.currentTimeMillis();
            // 65 ms between processed frames caps the analyzer at about 15 per second; paused or
            // throttled frames still reach finally, which closes them.
            if (paused || now - lastFrame < 65) return; // ~15fps is plenty for motion
            lastFrame = now;
            Bitmap card = straighten(image);
            // straighten returns null when the quad points cannot form a matrix; that frame is
            // simply skipped.
            if (card == null) return;
            float[] thumb = thumbnail(card);
            float mean = 0;
            for (float v : thumb) mean += v;
            mean /= thumb.length;
            float var = 0;
            for (float v : thumb) { float d = v - mean; var += d * d; }
            // The thumbnail's standard deviation measures content: a blank or uniform area under
            // the quad falls below emptyStd, default 18.
            float std = (float) Math.sqrt(var / thumb.length);
            // The first frame after a start or resume has no predecessor and counts as perfectly
            // still.
            float motion = prevThumb == null ? 0 : diff(thumb, prevThumb);
            prevThumb = thumb;
            // A pending manual scan skips the empty, settle, armed, auto and sharpness gates, so
            // the button always reads the current frame.
            boolean manual = scanRequested;

            if (std < emptyStd && !manual) {
                scannedThumb = null;
                armed = true; // removed the card: next framing may auto-fire
                stillFrames = 0;
                state("empty", std, 0);
                return;
            }
            // A jump of more than four times stillDiff, 24 with the default 6, counts as a new
            // card being placed and re-arms auto scanning.
            if (motion > stillDiff * 4) armed = true;
            stillFrames = motion < stillDiff ? stillFrames + 1 : 0;
            if (stillFrames == 1) stillSince = now; // settle clock: still-since
            // At least two consecutive still frames are needed, so a single quiet frame during a
            // move does not fire.
            if (!manual && stillFrames < 2) { state("moving", std, 0); return; }
            // Disarmed after the last read: the same card stays in "done" until it is removed or
            // moved sharply.
            if (!manual && !armed) { state("done", std, 0); return; }
            if (!manual && !auto) { state("ready", std, 0); return; }

            float sharp = sharpness(card);
            // Sharpness is computed only once the card has settled and armed, which keeps the
            // Laplacian work off moving frames.
            if (!manual && sharp < minSharp) { state("blurry", std, sharp); return; }

            // Clearing both flags before read means a failed read is not retried automatically;
            // the card must clear or be re-armed first.
            scanRequested = false;
            armed = false; // next auto scan waits until the card clears
            state("reading", std, sharp);
            read(card, thumb, sharp, manual);
        } catch (Exception e) {
            Log.e(TAG, "analyze", e);
        } finally {
            // Closing every frame, including ones that returned early or threw, is what lets
            // CameraX deliver the next frame.
            image.close();
        }
    }

    private void state(String s, float std, float sharp) {
        // Only transitions are sent, so std and sharp values change on the web side only when the
        // state name changes.
        if (s.equals(lastState)) return;
        lastState = s;
        JSObject o = new JSObject();
        o.put("state", s);
        o.put("std", std);
        o.put("sharp", sharp);
        notifyListeners("state", o);
    }

    // Warp the quad region of the frame to a flat upright card by hand:
    // ImageAnalysis in RGBA_8888 hands us a bitmap directly (no YUV
    // plane math), and rectification is one polygon-to-polygon matrix
    // mapping the preview quad's VISIBLE area (PreviewView fills by
    // cropping) onto the 630x880 card, drawn filtered and anti-aliased.

    private Bitmap straighten(ImageProxy image) {
        Bitmap raw = image.toBitmap();
        int rot = image.getImageInfo().getRotationDegrees();
        // For 90 or 270 degree frames width and height swap, giving the size of the upright image
        // shown in the preview.
        int iw = rot % 180 == 0 ? raw.getWidth() : raw.getHeight();
        int ih = rot % 180 == 0 ? raw.getHeight() : raw.getWidth();
        // Visible window of the image, in preview-view px.
        float scale = Math.max(viewW / (float) iw, viewH / (float) ih);
        float offX = (viewW - iw * scale) / 2f, offY = (viewH - ih * scale) / 2f;
        float[] q = quad;
        float[] src = new float[8];
        for (int i = 0; i < 4; i++) {
            // The default top-left corner (0.18, 0.22) maps to ux=(194.4+270)/1.35=344 and
            // uy=475.2/1.35=352 in upright image pixels, which unrotate turns into raw (352, 856).
            float ux = (q[i * 2] * viewW - offX) / scale;
            float uy = (q[i * 2 + 1] * viewH - offY) / scale;
            float[] r = unrotate(ux, uy, rot, raw.getWidth(), raw.getHeight());
            src[i * 2] = r[0];
            src[i * 2 + 1] = r[1];
        }
        // Corner order tl, tr, br, bl must match the quad order, or the card comes out mirrored or
        // rotated.
        float[] dst = { 0, 0, CARD_W, 0, CARD_W, CARD_H, 0, CARD_H };
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(src, 0, dst, 0, 4)) return null;
        Bitmap card = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(card);
        // White background fills any part of the card that falls outside the camera frame.
        c.drawColor(Color.WHITE);
        c.drawBitmap(raw, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The raw frame bitmap is no longer needed once the card is drawn.
        raw.recycle();
        return card;
    }

    // Map a point from the upright rotated image back to raw bitmap
    // coordinates (the bitmap is as stored; rotation is metadata).
    private static float[] unrotate(float x, float y, int rot, int rw, int rh) {
        switch (rot) {
            // Inverse of the rotation applied for display: for 90 degrees an upright point (x, y)
            // sits at raw (y, rh - x).
            case 90: return new float[] { y, rh - x };
            case 180: return new float[] { rw - x, rh - y };
            case 270: return new float[] { rw - y, x };
            default: return new float[] { x, y };
        }
    }

    // Motion fuse: 21x29 grayscale of the flattened crop.
    private static float[] thumbnail(Bitmap card) {
        // 21x29 keeps roughly the card's 630:880 proportions, so motion and emptiness are judged
        // on a tiny grayscale copy.
        Bitmap t = Bitmap.createScaledBitmap(card, TW, TH, true);
        float[] g = new float[TW * TH];
        int[] px = new int[g.length];
        t.getPixels(px, 0, TW, 0, 0, TW, TH);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // Rec. 601 luma weights turn each ARGB pixel into a gray level from 0 to 255.
            g[i] = ((p >> 16) & 0xff) * 0.299f + ((p >> 8) & 0xff) * 0.587f + (p & 0xff) * 0.114f;
        }
        t.recycle();
        return g;
    }

    private static float diff(float[] a, float[] b) {
        float s = 0;
        for (int i = 0; i < a.length; i++) s += Math.abs(a[i] - b[i]);
        // Mean absolute difference per pixel on that 0-255 scale; both arrays are thumbnails of
        // the same size.
        return s / a.length;
    }

    // Variance of Laplacian over the top band (name row).
    private static float sharpness(Bitmap card) {
        // The band covers card pixels x 30..430 and y 25..100, within the 630x880 card.
        int x0 = 30, y0 = 25, w = 400, h = 75;
        Bitmap band = Bitmap.createBitmap(card, x0, y0, w, h);
        int sw = 320, sh = 60;
        // Scaling the band to 320x60 fixes the pixel count, so scores do not depend on band size.
        Bitmap s = Bitmap.createScaledBitmap(band, sw, sh, true);
        int[] px = new int[sw * sh];
        s.getPixels(px, 0, sw, 0, 0, sw, sh);
        float[] g = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            g[i] = ((p >> 16) & 0xff) * 0.299f + ((p >> 8) & 0xff) * 0.587f + (p & 0xff) * 0.114f;
        }
        double sum = 0, sum2 = 0;
        int n = 0;
        // Skipping the one-pixel border leaves 318x58 = 18444 Laplacian samples, each a
        // 4-neighbour second difference.
        for (int y = 1; y < sh - 1; y++)
            for (int x = 1; x < sw - 1; x++) {
                int idx = y * sw + x;
                float l = 4 * g[idx] - g[idx - 1] - g[idx + 1] - g[idx - sw] - g[idx + sw];
                sum += l;
                sum2 += l * l;
                n++;
            }
        band.recycle();
        s.recycle();
        double mean = sum / n;
        // Variance as E[l^2] minus mean squared; blur flattens the Laplacian and lowers it.
        return (float) (sum2 / n - mean * mean);
    }

    // Best IoU (0-1) between a bright blob near the card's bottom-left
    // corner and the 20x20 list-symbol mask.
    private float listSymbolScore(Bitmap card) {
        int w = card.getWidth(), h = card.getHeight();
        int[] px = new int[w * h];
        card.getPixels(px, 0, w, 0, 0, w, h);
        int[] g = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            g[i] = (int) (((c >> 16) & 0xff) * 0.299f + ((c >> 8) & 0xff) * 0.587f + (c & 0xff) * 0.114f);
        }
        // Left border: first column that is mostly dark in the lower part.
        int y0 = (int) (h * 0.55f);
        int rows = h - y0;
        // If no column qualifies, left stays 0 and bottom falls back to the last row.
        int left = 0;
        for (int x = 0; x < w; x++) {
            int d = 0;
            for (int y = y0; y < h; y++) if (g[y * w + x] < 80) d++;
            if (d > rows * 0.45f) { left = x; break; }
        }
        // Bottom border: lowest row that is mostly dark across the band.
        int xa = Math.min(w - 1, (int) (w * 0.1f) + left);
        int xb = Math.min(w, (int) (w * 0.6f) + left);
        int cols = Math.max(1, xb - xa);
        int bottom = h - 1;
        for (int y = h - 1; y >= 0; y--) {
            int d = 0;
            for (int x = xa; x < xb; x++) if (g[y * w + x] < 80) d++;
            if (d > cols * 0.45f) { bottom = y; break; }
        }
        float cw = w * 0.95f;
        // Blob-size threshold scales with the square of card width; for w=630, cw=598.5 and scale
        // is about 0.793.
        float scale = (cw / 672f) * (cw / 672f); // area scale
        // Search window around the corner: for w=630 it spans about 12 px left of the border to 84
        // px right, and 102 px above the bottom to 12 px below, clamped to the card.
        int wx0 = Math.max(0, (int) (left - cw * 0.02f));
        int wy0 = Math.max(0, (int) (bottom - 0.17f * cw));
        int wx1 = Math.min(w, (int) (left + 0.14f * cw));
        int wy1 = Math.min(h, (int) (bottom + 0.02f * cw));
        int pw = wx1 - wx0, ph = wy1 - wy0;
        if (pw < 10 || ph < 10) return 0;

        boolean[] seen = new boolean[pw * ph];
        // Each pixel is marked seen before it is pushed, so it enters the stack at most once and
        // pw*ph slots are enough.
        int[] stack = new int[pw * ph];
        int[] pts = new int[pw * ph];
        float best = 0;
        for (int sy = 0; sy < ph; sy++)
            for (int sx = 0; sx < pw; sx++) {
                int si = sy * pw + sx;
                // Blob pixels have gray level above 100; each unvisited bright pixel starts a new
                // 4-connected flood fill.
                if (seen[si] || g[(wy0 + sy) * w + wx0 + sx] <= 100) continue;
                // Flood-fill the bright blob from here.
                int sp = 0, n = 0;
                int bx0 = sx, bx1 = sx, by0 = sy, by1 = sy;
                stack[sp++] = si;
                seen[si] = true;
                while (sp > 0) {
                    int i = stack[--sp];
                    int x = i % pw, y = i / pw;
                    pts[n++] = i;
                    if (x < bx0) bx0 = x;
                    if (x > bx1) bx1 = x;
                    if (y < by0) by0 = y;
                    if (y > by1) by1 = y;
                    int[] nb = {
                        x + 1 < pw ? i + 1 : -1,
                        x > 0 ? i - 1 : -1,
                        y + 1 < ph ? i + pw : -1,
                        y > 0 ? i - pw : -1
                    };
                    for (int j : nb) {
                        if (j >= 0 && !seen[j] && g[(wy0 + j / pw) * w + wx0 + j % pw] > 100) {
                            seen[j] = true;
                            stack[sp++] = j;
                        }
                    }
                }
                int bw = bx1 - bx0 + 1, bh = by1 - by0 + 1;
                float ratio = (float) bh / bw;
                // Skip blobs touching the window edge, badly shaped or too small.
                if (bx0 <= 1 || by0 <= 1 || bx1 >= pw - 2 || by1 >= ph - 2
                        || ratio < 0.6f || ratio > 1.5f || n / scale < 50f) continue;
                Bitmap m = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                m.eraseColor(Color.BLACK);
                // The blob is redrawn white on black in its own bounding box, then resampled to
                // the mask's 20x20 grid.
                for (int k = 0; k < n; k++) m.setPixel(pts[k] % pw - bx0, pts[k] / pw - by0, Color.WHITE);
                Bitmap t = Bitmap.createScaledBitmap(m, 20, 20, true);
                int inter = 0, union = 0;
                for (int r = 0; r < 20; r++)
                    for (int c = 0; c < 20; c++) {
                        // A cell counts as set when its filtered red channel is at least 128.
                        boolean on = ((t.getPixel(c, r) >> 16) & 0xff) >= 128;
                        if (on && LIST_MASK[r][c]) inter++;
                        if (on || LIST_MASK[r][c]) union++;
                    }
                m.recycle();
                if (t != m) t.recycle();
                // Intersection over union with the mask; the best blob in the window wins, and 0
                // means no blob passed the filters.
                if (union > 0) best = Math.max(best, (float) inter / union);
            }
        return best;
    }

    // Writes the card as a PNG under the app's external "training" dir.
    private void saveTrainingCard(Bitmap card) {
        try {
            // Returns null when external storage is unavailable, and then nothing is saved.
            File dir = getContext().getExternalFilesDir("training");
            if (dir == null) return;
            dir.mkdirs();
            // Millisecond timestamps name the files, so successive saves do not overwrite each
            // other.
            File f = new File(dir, "card_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                card.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) { Log.w("Scanner", "training save failed", e); }
    }

    // ----- ML Kit read ------------------------------------------------

    /* Reads the straightened card and sends the lines, list score,
       timings and a small JPEG of the crop as a "scan" event. */
    private void read(Bitmap card, float[] thumb, float sharp, boolean manual) throws Exception {
        // Read upright first; if the layout doesn't look like a card,
        // read it again as upside down and keep the better layout.
        long t0 = System.currentTimeMillis();
        // Tasks.await blocks the analyzer thread for up to 4 s per pass; a timeout or failure
        // throws up to analyze, which logs it, and no scan event is sent.
        Text up = Tasks.await(recognizer.process(InputImage.fromBitmap(card, 0)), 4, TimeUnit.SECONDS);
        boolean rotated = false;
        Text best = up;
        // Scores are 0, 2 or 4, so the upside-down pass runs only when neither a name line nor a
        // number line was found.
        if (layoutScore(up) < 2) {
            Text down = Tasks.await(recognizer.process(InputImage.fromBitmap(card, 180)), 4, TimeUnit.SECONDS);
            // Upside down wins only on a strictly higher score; ties keep the upright read.
            if (layoutScore(down) > layoutScore(up)) {
                best = down;
                rotated = true;
            }
        }
        // Any crop we ship is upright.
        Bitmap shown = card;
        if (rotated) {
            Matrix rr = new Matrix();
            rr.postRotate(180);
            // A 180-degree turn keeps the 630x880 size, so line boxes, list score and JPEG all
            // refer to the same upright frame.
            shown = Bitmap.createBitmap(card, 0, 0, CARD_W, CARD_H, rr, true);
        }
        JSObject o = new JSObject();
        o.put("lines", lines(best, rotated));
        // A failure in the symbol search still sends the scan, with listScore 0.
        try { o.put("listScore", listSymbolScore(shown)); } catch (Exception e) { o.put("listScore", 0); }
        o.put("rotated", rotated);
        o.put("sharp", sharp);
        o.put("manual", manual);
        long t1 = System.currentTimeMillis();
        // Time from the first still frame to the start of the read; manual scans report 0.
        o.put("settleMs", !manual && stillSince != 0 ? t0 - stillSince : 0);
        o.put("readMs", t1 - t0);
        o.put("image", jpeg(shown)); // the crop the user verifies against
        // Records what was last read, on the analyzer thread.
        scannedThumb = thumb;
        if (BuildConfig.TRAINING) saveTrainingCard(shown);
        notifyListeners("scan", o);
    }

    // Card size used by straighten, read, layoutScore and lines.
    private static final int CARD_W = 630, CARD_H = 880;

    /* Orientation judge: 2 points for a name-like line in the top band,
       2 for a line with digits in the bottom band. */
    private static int layoutScore(Text t) {
        boolean name = false, number = false;
        for (Text.TextBlock b : t.getTextBlocks())
            for (Text.Line l : b.getLines()) {
                android.graphics.Rect r = l.getBoundingBox();
                if (r == null) continue;
                String s = l.getText();
                // Name band: top edge above 0.13*880 = 114.4 px with at least three ASCII letters
                // once other characters are removed.
                if (r.top < CARD_H * 0.13 && s.replaceAll("[^A-Za-z]", "").length() >= 3) name = true;
                // Number band: bottom edge below 0.86*880 = 756.8 px and at least one digit
                // anywhere in the line.
                if (r.bottom > CARD_H * 0.86 && s.matches(".*\\d{1,4}.*")) number = true;
            }
        return (name ? 2 : 0) + (number ? 2 : 0);
    }

    // Every recognized line with its box as 0-1 fractions of the card.
    private static JSArray lines(Text t, boolean rotated) {
        JSArray arr = new JSArray();
        for (Text.TextBlock b : t.getTextBlocks())
            for (Text.Line l : b.getLines()) {
                android.graphics.Rect r = l.getBoundingBox();
                if (r == null) continue;
                // A box at left 63, top 88 and 315x44 px becomes x 0.1, y 0.1, w 0.5, h 0.05.
                float x = r.left / (float) CARD_W, y = r.top / (float) CARD_H,
                    w = r.width() / (float) CARD_W, h = r.height() / (float) CARD_H;
                JSObject o = new JSObject();
                o.put("t", l.getText());
                o.put("x", x);
                o.put("y", y);
                o.put("w", w);
                o.put("h", h);
                arr.put(o);
            }
        return arr;
    }

    private static String jpeg(Bitmap b) {
        // 252x352 is two fifths of 630x880 on each side, which keeps the card's proportions.
        Bitmap small = Bitmap.createScaledBitmap(b, 252, 352, true); // 2/5
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 72, out);
        small.recycle();
        // Returned as a data URL so the web side can use it directly as an image source.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ----- Feedback -----------------------------------------------------

    private short[] coin, bump;

    @PluginMethod
    public void beep(PluginCall call) {
        // A missing "ok" counts as success and plays the rising chime.
        boolean ok = Boolean.TRUE.equals(call.getBoolean("ok", true));
        // A two-tone chime for ok, a lower two-tone bump otherwise, then
        // a short buzz.
        try {
            // Both sounds are built on the first beep and cached; a failure in building or playing
            // is logged, and the buzz and resolve still follow.
            if (coin == null) {
                // Built once: a rising coin and a falling bump.
                coin = chime(new float[] { 987.77f, 1318.51f }, new int[] { 70, 330 });
                bump = chime(new float[] { 392.00f, 293.66f }, new int[] { 110, 220 });
            }
            play(ok ? coin : bump);
        } catch (Exception e) { Log.w(TAG, "beep", e); }
        buzz();
        call.resolve();
    }

    private static final int RATE = 44100;

    /** Tones in sequence with odd harmonics, short fades at the seams and a decaying last tone. */
    private static short[] chime(float[] freqs, int[] ms) {
        int total = 0;
        // Each tone lasts RATE*ms/1000 samples: 70 ms gives 3087 and 330 ms gives 14553, 17640 in
        // total for the coin.
        for (int m : ms) total += RATE * m / 1000;
        short[] out = new short[total];
        int pos = 0;
        for (int n = 0; n < freqs.length; n++) {
            int len = RATE * ms[n] / 1000;
            boolean last = (n == freqs.length - 1);
            for (int i = 0; i < len; i++) {
                double t = i / (double) RATE;
                double ph = 2 * Math.PI * freqs[n] * t;
                // Fundamental plus third and fifth harmonics at 1/3 and 1/5; the sum never exceeds
                // 1+1/3+1/5, about 1.533 in magnitude.
                double v = Math.sin(ph) + Math.sin(3 * ph) / 3 + Math.sin(5 * ph) / 5;
                // Fade-in over 4 ms (about 176 samples) at the start of each tone.
                double env = Math.min(1, i / (RATE * 0.004)); // 4ms anti-click
                // The last tone decays as (1 - i/len)^1.6, reaching silence at its end; earlier
                // tones instead fade out over their final 3 ms.
                if (last) env *= Math.pow(1 - (double) i / len, 1.6);
                else env *= Math.min(1, (len - i) / (RATE * 0.003));
                // Scaling by 0.62/1.53 caps the peak near 13300, well inside the 16-bit range, so
                // the cast never wraps.
                out[pos++] = (short) (v * env * 0.62 * Short.MAX_VALUE / 1.53);
            }
        }
        return out;
    }

    /** One-shot PCM tone; the track is released after it has played. */
    private void play(short[] pcm) {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        AudioFormat fmt = new AudioFormat.Builder()
            .setSampleRate(RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build();
        // Static mode needs the whole clip up front; the buffer is sized in bytes, two per 16-bit
        // sample.
        AudioTrack track = new AudioTrack(attrs, fmt, pcm.length * 2,
            AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.write(pcm, 0, pcm.length);
        track.play();
        // Release once the tone plus a margin has played.
        new Handler(Looper.getMainLooper()).postDelayed(track::release, pcm.length * 1000L / RATE + 200);
    }

    private void buzz() {
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // Older devices lack VibrationEffect and take the plain duration; both paths buzz for
            // 40 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(40);
        } catch (Exception ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        // Shutting the executor down stops new analyzer tasks and queued resets from being
        // accepted; the recognizer is closed only if load created it.
        exec.shutdown();
        if (recognizer != null) recognizer.close();
    }
}
