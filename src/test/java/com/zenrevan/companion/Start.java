package com.zenrevan.companion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app with Robolectric as the host (see Host) and plays the page's part from
 * a script, one line each: a page call as native-bridge.js posts it ({"type":"message",...}),
 * "grant" or "deny" to answer the camera permission, "frame FILE.png [ROTATION]" to hand a camera
 * frame to the scanner. It prints everything the bridge sends to the page, and what a user would
 * see or hear: the torch, zoom and exposure, each vibration, and each sound as a WAV file.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("companion.script", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private int shown, sounds;
    private String device = "";

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("MainActivity started; plugins: Scanner " + (host.activity.getBridge().getPlugin("Scanner") != null)
            + ", Device " + (host.activity.getBridge().getPlugin("Device") != null));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("companion.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            if (line.startsWith("{")) host.post(line);
            else if (w[0].equals("grant") || w[0].equals("deny")) host.answer(w[0].equals("grant"));
            else if (w[0].equals("frame")) {
                Bitmap raw;
                try (InputStream in = Files.newInputStream(Paths.get(w[1]))) { raw = BitmapFactory.decodeStream(in); }
                if (raw == null) throw new IllegalArgumentException("Not an image: " + w[1]);
                host.frame(raw, w.length > 2 ? Integer.valueOf(w[2]) : null);
            } else throw new IllegalArgumentException("Unknown script line: " + line);
            report(host);
        }
    }

    private void report(Host host) throws Exception {
        while (shown < Host.PAGE.size()) System.out.println("< " + Host.PAGE.get(shown++));
        Camera camera = host.camera();
        if (camera != null) {
            ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
            String now = "torch " + (camera.getCameraInfo().getTorchState().getValue() == TorchState.ON ? "on" : "off")
                + ", zoom " + (zoom == null ? "-" : zoom.getZoomRatio())
                + ", exposure " + camera.getCameraInfo().getExposureState().getExposureCompensationIndex();
            if (!now.equals(device)) System.out.println("camera: " + (device = now));
        }
        long buzz = host.vibrated();
        if (buzz > 0) System.out.println("vibrate: " + buzz + " ms");
        while (!Host.SOUNDS.isEmpty()) {
            File wav = new File("target/sounds/sound" + ++sounds + ".wav");
            wav.getParentFile().mkdirs();
            writeWav(Host.SOUNDS.remove(0), wav);
            System.out.println("sound: " + wav.getPath());
        }
    }

    private static void writeWav(short[] pcm, File f) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        Files.write(f.toPath(), b.array());
    }
}
