/* Stand-in for ML Kit's TextRecognizer, whose recognizer is native code that runs only on a
   device (see README). It does the same work with Debian's tesseract: the bitmap, turned upright
   by the image's rotation as ML Kit does, is read as TSV words with their block, paragraph and
   line numbers, and those become Text blocks and lines with boxes in the turned image's pixels. */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private final ExecutorService exec = Executors.newSingleThreadExecutor();

    TextRecognizer() { }

    public Task<Text> process(InputImage image) {
        return Tasks.call(exec, () -> read(image));
    }

    public void close() { exec.shutdown(); }

    private static Text read(InputImage image) throws IOException, InterruptedException {
        Bitmap b = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix m = new Matrix();
            m.postRotate(image.getRotationDegrees());
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }
        File png = File.createTempFile("ocr", ".png");
        // Lines keyed by block, then by paragraph and line, in reading order.
        Map<Integer, Map<String, List<String[]>>> blocks = new TreeMap<>();
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String row;
                while ((row = in.readLine()) != null) {
                    // level page block par line word left top width height conf text
                    String[] f = row.split("\t");
                    if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
                    blocks.computeIfAbsent(Integer.parseInt(f[2]), k -> new LinkedHashMap<>())
                        .computeIfAbsent(f[3] + "." + f[4], k -> new ArrayList<>()).add(f);
                }
            }
            if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
        } finally {
            png.delete();
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (Map<String, List<String[]>> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            for (List<String[]> words : block.values()) {
                StringBuilder s = new StringBuilder();
                Rect box = null;
                for (String[] w : words) {
                    int left = Integer.parseInt(w[6]), top = Integer.parseInt(w[7]);
                    Rect r = new Rect(left, top, left + Integer.parseInt(w[8]), top + Integer.parseInt(w[9]));
                    if (box == null) box = r;
                    else box.union(r);
                    if (s.length() > 0) s.append(' ');
                    s.append(w[11].trim());
                }
                lines.add(new Text.Line(s.toString(), box));
            }
            out.add(new Text.TextBlock(lines));
        }
        return new Text(out);
    }
}
