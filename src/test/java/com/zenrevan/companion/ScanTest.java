package com.zenrevan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final float[] QUAD = { 0.18f, 0.22f, 0.82f, 0.22f, 0.82f, 0.72f, 0.18f, 0.72f };

    private Host host;
    private String states, scans;

    @Before
    public void startCamera() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new Host();
        host.call("start", "{}");
        host.answer(true);
        states = host.listen("state");
        scans = host.listen("scan");
    }

    @Test
    public void readsASettledCardOnceThenWaitsForItToClear() throws Exception {
        Bitmap card = frame(card(false, false), QUAD, 90);
        show(empty(), card, card, card, card);
        assertEquals(List.of("empty", "moving", "reading", "done"), states());
        assertEquals(1, Host.sent(scans).size());
        JSONObject scan = Host.sent(scans).get(0);
        String text = text(scan);
        assertTrue(text, text.contains("Lightning Bolt") && text.contains("123/250"));
        assertFalse(scan.getBoolean("manual"));
        assertFalse(scan.getBoolean("rotated"));
        assertTrue(scan.getString("image").startsWith("data:image/jpeg;base64,"));
    }

    // ----- The page's card, drawn here -----

    /** A 630x880 card: black border, name on top, number at the bottom, list symbol optional. */
    private static Bitmap card(boolean symbol, boolean upsideDown) throws Exception {
        Bitmap b = Bitmap.createBitmap(630, 880, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        c.drawRect(24, 24, 606, 810, p);
        if (symbol) {
            java.lang.reflect.Field f = ScannerPlugin.class.getDeclaredField("LIST_MASK");
            f.setAccessible(true);
            boolean[][] mask = (boolean[][]) f.get(null);
            for (int r = 0; r < 20; r++)
                for (int col = 0; col < 20; col++)
                    if (mask[r][col]) c.drawRect(20 + col * 1.8f, 815 + r * 1.8f, 21.8f + col * 1.8f, 816.8f + r * 1.8f, p);
        }
        p.setColor(Color.BLACK);
        p.setTextSize(50);
        c.drawText("Lightning Bolt", 44, 88, p);
        c.drawText("123/250", 44, 790, p);
        if (!upsideDown) return b;
        Matrix m = new Matrix();
        m.postRotate(180);
        return Bitmap.createBitmap(b, 0, 0, 630, 880, m, true);
    }

    private static Bitmap empty() {
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        return b;
    }

    /**
     * The raw frame, as the sensor stores it at that rotation, of a camera that sees the card where
     * the quad frames it on the preview, which shows the centre of the upright image, filled.
     */
    private Bitmap frame(Bitmap card, float[] quad, int rot) {
        View preview = ((ViewGroup) host.activity.getBridge().getWebView().getParent()).getChildAt(0);
        float vw = preview.getWidth(), vh = preview.getHeight();
        int iw = rot % 180 == 0 ? 1600 : 1200, ih = 2800 - iw;
        float cw = Math.min(iw, ih * vw / vh), ch = cw * vh / vw;
        Matrix toImage = new Matrix();
        toImage.setRectToRect(new RectF(0, 0, vw, vh),
            new RectF((iw - cw) / 2, (ih - ch) / 2, (iw + cw) / 2, (ih + ch) / 2), Matrix.ScaleToFit.FILL);
        float[] corners = new float[8];
        for (int i = 0; i < 8; i++) corners[i] = quad[i] * (i % 2 == 0 ? vw : vh);
        toImage.mapPoints(corners);
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[] { 0, 0, 630, 0, 630, 880, 0, 880 }, 0, corners, 0, 4);
        Bitmap upright = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(upright);
        c.drawColor(Color.GRAY);
        c.drawBitmap(card, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        Matrix back = new Matrix();
        back.postRotate(-rot);
        return Bitmap.createBitmap(upright, 0, 0, iw, ih, back, true);
    }

    private void show(Bitmap... frames) throws Exception {
        for (Bitmap f : frames) host.frame(f, null);
    }

    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (JSONObject o : Host.sent(states)) out.add(o.optString("state"));
        return out;
    }

    private static String text(JSONObject scan) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray lines = scan.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) s.append(lines.getJSONObject(i).getString("t")).append('\n');
        return s.toString();
    }
}
