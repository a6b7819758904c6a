/*
 * These tests exercise the scanner's frame analysis end to end. Each draws a card, projects it
 * into a raw sensor frame where a quad frames it on the preview, and hands it to the bound
 * analyzer through Host.frame. They then check the "state" events and "scan" results sent to the
 * page. They cover a single auto scan per settled card, a new read after a large move, upside-down
 * cards, scanNow at each rotation, pause and resume, quad reframing, and configure's gates. In
 * setup each test starts the camera with the permission granted and listens for both events.
 */
package com.zenrevan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Corners as fractions of the preview's width and height, clockwise from the top-left: (0.18,
     * 0.22), (0.82, 0.22), (0.82, 0.72), (0.18, 0.72).
     */
    private static final float[] QUAD = { 0.18f, 0.22f, 0.82f, 0.22f, 0.82f, 0.72f, 0.18f, 0.72f };

    private Host host;
    /**
     * The callbackIds that listen returns; Host.sent filters page messages by them to get each
     * event stream.
     */
    private String states, scans;

    @Before
    public void startCamera() throws Exception {
        host = new Host();
        host.call("start", "{}");
        host.answer(true);
        states = host.listen("state");
        scans = host.listen("scan");
    }

    @Test
    public void autoScanReadsASettledSharpCardOnce() throws Exception {
        // Rotation 90 matches the sensor orientation Host gives the camera, which Host.frame uses
        // when show passes null.
        Bitmap card = frame(card(false, false), QUAD, 90);
        // The grey frame reports empty, and the card then moves, reads and finishes; further
        // identical frames must not produce a second scan.
        show(empty(), card, card, card, card);
        assertEquals(List.of("empty", "moving", "reading", "done"), states());
        assertEquals(1, Host.sent(scans).size());
        JSONObject scan = Host.sent(scans).get(0);
        String text = text(scan);
        assertTrue(text, text.contains("Runewarden") && text.contains("68/189"));
        assertFalse(scan.getBoolean("manual"));
        assertFalse(scan.getBoolean("rotated"));
        assertTrue(scan.getDouble("listScore") < 0.2);

        // With auto off, a settled card stops at "ready" instead of being read.
        host.call("configure", "{\"auto\":false}");
        show(empty(), card, card, card);
        host.call("configure", "{\"auto\":true}");
        // Shrinking to 100x133 and scaling back up leaves too little detail, so the expected state
        // is "blurry" and no new scan.
        Bitmap blurry = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(card, 100, 133, true), 1200, 1600, true);
        show(empty(), blurry, blurry, blurry);
        assertEquals(List.of("empty", "moving", "reading", "done", "empty", "moving", "ready", "empty", "moving", "blurry"), states());
        assertEquals(1, Host.sent(scans).size());
    }

    @Test
    public void settledCardWaitsUntilItMovesALot() throws Exception {
        Bitmap card = frame(card(false, false), QUAD, 90);
        // A small shake stays under stillDiff; a move of a tenth of the screen is well over it.
        Bitmap shaken = frame(card(false, false), shift(QUAD, 0.004f), 90);
        Bitmap moved = frame(card(false, false), shift(QUAD, 0.1f), 90);
        // A shift of 0.004 after the read must not restart the card, while a shift of 0.1 brings a
        // new "moving" and a second read.
        show(card, card, shaken, card, moved, moved, moved);
        assertEquals(List.of("moving", "reading", "done", "moving", "reading"), states());
        assertEquals(2, Host.sent(scans).size());
    }

    @Test
    public void upsideDownCardIsReadTurnedAndShownUpright() throws Exception {
        // scanNow makes the very next frame be read without waiting for it to settle, and marks
        // the scan manual.
        host.call("scanNow", "{}");
        show(frame(card(true, true), QUAD, 90));
        JSONObject scan = Host.sent(scans).get(0);
        assertTrue(scan.getBoolean("rotated"));
        assertTrue(scan.getBoolean("manual"));
        String text = text(scan);
        assertTrue(text, text.contains("Runewarden") && text.contains("68/189"));
        // Line positions are fractions of the upright card, so a first line above 0.13 shows the
        // name was read at the top after turning.
        assertTrue(scan.getJSONArray("lines").getJSONObject(0).getDouble("y") < 0.13);
        // The list symbol sits in the thick bottom border once the card is upright.
        assertTrue(scan.getDouble("listScore") > 0.7);
        // The image arrives as a JPEG data URL; the prefix is stripped before decoding, and two
        // pixels of the result are sampled.
        byte[] jpeg = Base64.decode(scan.getString("image").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(shown.getPixel(200, 340)) < 60 && Color.red(shown.getPixel(200, 20)) > 200);
    }

    @Test
    public void scanNowReadsTheNextFrameAtOnceAtEveryRotation() throws Exception {
        // Each frame is stored rotated back by rot, and the same rot is passed to Host.frame, so
        // the analyzer must undo every angle to read the card.
        for (int rot : new int[] { 0, 90, 180, 270 }) {
            host.call("scanNow", "{}");
            host.frame(frame(card(false, false), QUAD, rot), rot);
        }
        assertEquals(4, Host.sent(scans).size());
        for (JSONObject scan : Host.sent(scans)) {
            assertTrue(scan.getBoolean("manual"));
            assertTrue(text(scan), text(scan).contains("Runewarden"));
        }
    }

    @Test
    public void pausedScannerSeesNoFramesAndResumesAfresh() throws Exception {
        // The first card frame reports "moving"; frames while paused must produce no events at
        // all.
        Bitmap card = frame(card(false, false), QUAD, 90);
        show(card);
        host.call("pause", "{}");
        show(card, card, card);
        assertEquals(List.of("moving"), states());
        host.call("resume", "{}");
        // After resume the first frame adds no event, and only the next still frame starts
        // reading, so the analysis starts over.
        show(card);
        assertEquals(List.of("moving"), states());
        show(card);
        assertEquals(List.of("moving", "reading"), states());
    }

    @Test
    public void newQuadReframesClampedAndWaitsForTheFrameToClear() throws Exception {
        // The x value 1.2 is expected to be clamped to 1, and the three-number quad to be ignored,
        // since frames drawn in the clamped quad are read.
        host.call("configure", "{\"quad\":[0.3,0.1,1.2,0.1,1.2,0.62,0.3,0.62]}");
        host.call("configure", "{\"quad\":[0.5,0.5,0.9]}");
        float[] clamped = { 0.3f, 0.1f, 1, 0.1f, 1, 0.62f, 0.3f, 0.62f };
        Bitmap card = frame(card(false, false), clamped, 90);
        // The card already in view under the new quad goes to "done" unread; only after an empty
        // frame is a card read in the new frame.
        show(card, card, card, empty(), card, card, card);
        assertEquals(List.of("moving", "done", "empty", "moving", "reading"), states());
        assertTrue(text(Host.sent(scans).get(0)), text(Host.sent(scans).get(0)).contains("Runewarden"));
    }

    @Test
    public void configureSetsTheEmptyStillAndSharpGates() throws Exception {
        Bitmap card = frame(card(false, false), QUAD, 90);
        // An emptyStd of 200 makes the card frame count as empty; stillDiff 0 then keeps the card
        // "moving"; minSharp 100000 makes it "blurry".
        host.call("configure", "{\"emptyStd\":200}");
        show(card);
        host.call("configure", "{\"emptyStd\":18,\"stillDiff\":0}");
        show(card, card, card);
        host.call("configure", "{\"stillDiff\":6,\"minSharp\":100000}");
        show(card, card);
        assertEquals(List.of("empty", "moving", "blurry"), states());
    }

    // ----- Cards and camera frames, drawn here -----

    /** A 630x880 card: black border, name on top, number at the bottom, list symbol optional. */
    private static Bitmap card(boolean symbol, boolean upsideDown) {
        // The white face leaves a 24 px black border on the top and sides and a thicker one from y
        // 810 to 880 at the bottom.
        Bitmap b = Bitmap.createBitmap(630, 880, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        c.drawRect(24, 24, 606, 810, p);
        if (symbol) {
            // The plugin's 20x20 LIST_MASK is drawn white in 1.8 px cells from (20, 815), inside
            // the bottom border.
            boolean[][] mask = ReflectionHelpers.getStaticField(ScannerPlugin.class, "LIST_MASK");
            for (int r = 0; r < 20; r++)
                for (int col = 0; col < 20; col++)
                    if (mask[r][col]) c.drawRect(20 + col * 1.8f, 815 + r * 1.8f, 21.8f + col * 1.8f, 816.8f + r * 1.8f, p);
        }
        p.setColor(Color.BLACK);
        p.setTextSize(50);
        c.drawText("Runewarden", 44, 88, p);
        c.drawText("68/189", 44, 790, p);
        // An upside-down card is the whole bitmap turned 180 degrees, so the name ends up at the
        // bottom.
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
        // The preview view is the WebView parent's first child, and its size sets the mapping from
        // quad to image.
        View preview = ((ViewGroup) host.activity.getBridge().getWebView().getParent()).getChildAt(0);
        float vw = preview.getWidth(), vh = preview.getHeight();
        // The upright image is 1600x1200 at 0 or 180 degrees and 1200x1600 at 90 or 270, since
        // 2800 - 1200 = 1600.
        int iw = rot % 180 == 0 ? 1600 : 1200, ih = 2800 - iw;
        // cw and ch give the largest centred region with the preview's shape, the part a filled
        // preview shows; for a 1080x1920 preview and a 1200x1600 image, cw = min(1200,
        // 1600·1080/1920 = 900) = 900 and ch = 1600.
        float cw = Math.min(iw, ih * vw / vh), ch = cw * vh / vw;
        Matrix toImage = new Matrix();
        toImage.setRectToRect(new RectF(0, 0, vw, vh),
            new RectF((iw - cw) / 2, (ih - ch) / 2, (iw + cw) / 2, (ih + ch) / 2), Matrix.ScaleToFit.FILL);
        float[] corners = new float[8];
        // Quad fractions become preview pixels at even x and odd y indices, then toImage moves
        // them into the upright image.
        for (int i = 0; i < 8; i++) corners[i] = quad[i] * (i % 2 == 0 ? vw : vh);
        toImage.mapPoints(corners);
        Matrix m = new Matrix();
        // setPolyToPoly maps the card's four corners onto the quad's, a perspective warp that can
        // skew as well as scale.
        m.setPolyToPoly(new float[] { 0, 0, 630, 0, 630, 880, 0, 880 }, 0, corners, 0, 4);
        Bitmap upright = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(upright);
        c.drawColor(Color.GRAY);
        c.drawBitmap(card, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        Matrix back = new Matrix();
        // Rotating by -rot stores the frame as the sensor would, so turning it by rot gives the
        // upright image back.
        back.postRotate(-rot);
        return Bitmap.createBitmap(upright, 0, 0, iw, ih, back, true);
    }

    private static float[] shift(float[] quad, float dx) {
        float[] q = quad.clone();
        // Only the x values at even indices move, so the card slides sideways by dx of the preview
        // width.
        for (int i = 0; i < 8; i += 2) q[i] += dx;
        return q;
    }

    private void show(Bitmap... frames) throws Exception {
        // A null rotation makes Host use the camera's sensor rotation.
        for (Bitmap f : frames) host.frame(f, null);
    }

    private List<String> states() {
        List<String> out = new ArrayList<>();
        // optString yields an empty string for a message without a state.
        for (JSONObject o : Host.sent(states)) out.add(o.optString("state"));
        return out;
    }

    private static String text(JSONObject scan) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray lines = scan.getJSONArray("lines");
        // Each line's "t" text is joined with newlines, so tests can search the whole reading with
        // contains.
        for (int i = 0; i < lines.length(); i++) s.append(lines.getJSONObject(i).getString("t")).append('\n');
        return s.toString();
    }
}
