/*
 * These tests drive the Scanner plugin's camera calls the way the page does, through Host. They
 * cover start with the permission denied and then granted, the preview placed behind the WebView,
 * a repeated start, and stop. They then cover torch, zoom, exposure and focus against the back
 * camera Host adds, and the beep's two sounds and vibration. Each test gets a fresh Host, which
 * clears the recorded page messages and sounds.
 */
package com.zenrevan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.view.PreviewView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Host host;

    @Before
    public void startApp() {
        host = new Host();
    }

    /**
     * Reads the flag straight from the window's layout params, so it shows what the plugin set on
     * start or cleared on stop.
     */
    private boolean keepsScreenOn() {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startAsksForTheCameraThenBindsItOnceBehindThePage() throws Exception {
        // The first start waits for the permission answer, so call returns null; its reply only
        // arrives, under callbackId "1", after answer delivers the denial.
        assertNull(host.call("start", "{}"));
        host.answer(false);
        JSONObject denied = Host.reply("1");
        assertFalse(denied.getBoolean("success"));
        assertTrue(denied.getJSONObject("error").getString("message").startsWith("Companion needs the camera to scan cards."));

        // Host numbers calls from 1, so this second start replies under "2"; its zoom min 1 and
        // max 8 come from the zoom ratio range Host gives the camera.
        host.call("start", "{}");
        host.answer(true);
        JSONObject zoom = Host.reply("2").getJSONObject("data").getJSONObject("zoom");
        assertEquals(1, zoom.getDouble("min"), 0);
        assertEquals(8, zoom.getDouble("max"), 0);
        assertEquals(1, zoom.getDouble("ratio"), 0);
        // The preview must be the parent's first child and the WebView the second, so the page
        // draws over the camera picture.
        ViewGroup parent = (ViewGroup) host.activity.getBridge().getWebView().getParent();
        assertTrue(parent.getChildAt(0) instanceof PreviewView);
        assertEquals(host.activity.getBridge().getWebView(), parent.getChildAt(1));
        assertTrue(keepsScreenOn());

        // A start while running must succeed at once without adding views or binding again; two
        // use cases stay bound, one of them the ImageAnalysis that Host.frame feeds.
        int views = parent.getChildCount();
        assertTrue(host.call("start", "{}").getBoolean("success"));
        assertEquals(views, parent.getChildCount());
        assertEquals(2, ((LifecycleCamera) host.camera()).getUseCases().size());

        // Stop drops the bound camera, hides the preview rather than removing it, and clears
        // keep-screen-on.
        assertTrue(host.call("stop", "{}").getBoolean("success"));
        assertNull(host.camera());
        assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void torchZoomExposureAndFocusDriveTheCamera() throws Exception {
        // Focus before start fails with an error instead of waiting for a camera.
        JSONObject off = host.call("focus", "{\"x\":0.5,\"y\":0.5}");
        assertEquals("The camera is off.", off.getJSONObject("error").getString("message"));
        host.call("start", "{}");
        host.answer(true);
        Camera camera = host.camera();

        host.call("setTorch", "{\"on\":true}");
        // 1 and 0 are CameraX's TorchState ON and OFF.
        assertEquals(1, (int) camera.getCameraInfo().getTorchState().getValue());
        host.call("setTorch", "{\"on\":false}");
        assertEquals(0, (int) camera.getCameraInfo().getTorchState().getValue());

        assertTrue(host.call("setZoom", "{\"ratio\":2.5}").getJSONObject("data").has("zoom"));
        // Zoom is applied asynchronously, so the main looper runs for 100 ms before the ratio is
        // read.
        Host.settle(() -> false, 100);
        assertEquals(2.5f, camera.getCameraInfo().getZoomState().getValue().getZoomRatio(), 0);

        // Index 40 lies outside the -12..12 range Host gives the camera, so the test expects it
        // clamped to 12; the reply carries that range.
        JSONObject range = host.call("setExposure", "{\"index\":40}").getJSONObject("data");
        assertEquals(-12, range.getInt("min"));
        assertEquals(12, range.getInt("max"));
        assertEquals(12, camera.getCameraInfo().getExposureState().getExposureCompensationIndex());
        host.call("setExposure", "{\"index\":-3}");
        assertEquals(-3, camera.getCameraInfo().getExposureState().getExposureCompensationIndex());

        // The stand-in camera has a fixed focus, so metering at a point reports no focus lock.
        assertFalse(host.call("focus", "{\"x\":0.3,\"y\":0.4}").getJSONObject("data").getBoolean("focused"));
    }

    @Test
    public void beepChimesUpForOkAndDownOtherwiseThenBuzzes() throws Exception {
        // Host.vibrated cancels the vibration it reports, so the second reading of 40 ms comes
        // from the second beep alone.
        assertTrue(host.call("beep", "{\"ok\":true}").getBoolean("success"));
        assertEquals(40, host.vibrated());
        host.call("beep", "{\"ok\":false}");
        assertEquals(40, host.vibrated());
        // One sound per beep, in order: the ok chime first, then the other.
        assertEquals(2, Host.SOUNDS.size());
        short[] coin = Host.SOUNDS.get(0), bump = Host.SOUNDS.get(1);
        // The first tenth of each sound is compared with its second half: the ok sound must rise
        // in pitch and the other must fall.
        assertTrue(pitch(coin, 0, 0.1) < pitch(coin, 0.5, 1));
        assertTrue(pitch(bump, 0, 0.1) > pitch(bump, 0.5, 1));
    }

    /** Zero crossings per sample over that part of the sound, which rises and falls with its pitch. */
    private static double pitch(short[] s, double from, double to) {
        // b stops one short so that s[i + 1] stays in range. For a 1000-sample sound from 0 to
        // 0.1, a = 0 and b = 99, so pairs 0..98 are checked and the count is divided by 99.
        int a = (int) (s.length * from), b = (int) (s.length * to) - 1, n = 0;
        for (int i = a; i < b; i++) if ((s[i] < 0) != (s[i + 1] < 0)) n++;
        return n / (double) (b - a);
    }
}
