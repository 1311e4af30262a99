/*
 * Converts the bitmap to grey levels, runs Tesseract over it and walks its result iterator word by
 * word, opening a new block or line whenever the word begins one, so the Text follows Tesseract's
 * layout.
 */
package stubs.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ML Kit's Latin text recognition (TextRecognition.getClient and its TextRecognizer),
 * which cannot run on a JVM: its client needs ML Kit's init provider and its recognizer Android
 * native code. The recognizer here hands the pixels of an InputImage.fromBitmap to Tesseract (tess4j
 * over Debian's libtesseract5, English data from tesseract-ocr-eng, found by JNA through the system's
 * library paths) and answers a completed Task with a Text of Tesseract's blocks, lines and words,
 * each with its text and bounding box. Registered for every Robolectric run in robolectric.properties.
 */
@Implements(TextRecognition.class)
public class ShadowTextRecognition {
    /**
     * Where tesseract-ocr-eng puts eng.traineddata.
     */
    public static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final int BLOCK = 0, LINE = 2, WORD = 3;

    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // The options argument is ignored, so every options object gives the same English
        // recognizer, unlike ML Kit, whose options choose the script model.
        return new Recognizer();
    }

    static class Recognizer implements TextRecognizer {
        @Override
        public Task<Text> process(InputImage image) {
            Bitmap bitmap = image.getBitmapInternal();
            if (bitmap == null) return Tasks.forException(new UnsupportedOperationException("only InputImage.fromBitmap"));
            // The image's rotation is not applied before recognition, unlike ML Kit, and the task
            // is already complete when returned instead of finishing in the background.
            return Tasks.forResult(recognize(bitmap));
        }

        @Override
        public Task<Text> process(Bitmap bitmap, int rotation) {
            return process(InputImage.fromBitmap(bitmap, rotation));
        }

        /**
         * MlImage, media Image and ByteBuffer inputs throw here, where ML Kit recognizes them.
         */
        @Override
        public Task<Text> process(MlImage image) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(Image image, int rotation) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(Image image, int rotation, Matrix matrix) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getDetectorType() {
            return TYPE_TEXT_RECOGNITION;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }

    /**
     * Tesseract on the bitmap's pixels (as grey levels, 203 dpi like a receipt printer).
     */
    static Text recognize(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer grey = ByteBuffer.allocateDirect(pixels.length);
        for (int p : pixels) grey.put((byte) ((Color.red(p) + Color.green(p) + Color.blue(p)) / 3));
        grey.flip();
        TessAPI api = TessAPI.INSTANCE;
        TessBaseAPI tess = api.TessBaseAPICreate();
        try {
            if (api.TessBaseAPIInit3(tess, TESSDATA, "eng") != 0) throw new IllegalStateException("no eng.traineddata in " + TESSDATA);
            api.TessBaseAPISetImage(tess, grey, width, height, 1, width);
            api.TessBaseAPISetSourceResolution(tess, 203);
            api.TessBaseAPIRecognize(tess, null);
            List<Text.TextBlock> blocks = new ArrayList<>();
            TessResultIterator words = api.TessBaseAPIGetIterator(tess);
            if (words == null) return new Text("", blocks);
            TessPageIterator page = api.TessResultIteratorGetPageIterator(words);
            List<Text.Line> lines = null;
            List<Text.Element> elements = null;
            StringBuilder all = new StringBuilder();
            for (boolean more = true; more; more = api.TessResultIteratorNext(words, WORD) == 1) {
                Rect word = box(api, page, WORD);
                if (word == null) break;
                if (api.TessPageIteratorIsAtBeginningOf(page, BLOCK) == 1) {
                    lines = new ArrayList<>();
                    String text = text(api, words, BLOCK);
                    all.append(all.length() > 0 ? "\n" : "").append(text);
                    blocks.add(new Text.TextBlock(text, box(api, page, BLOCK), List.of(), "und", null, lines));
                }
                if (api.TessPageIteratorIsAtBeginningOf(page, LINE) == 1) {
                    elements = new ArrayList<>();
                    lines.add(new Text.Line(text(api, words, LINE), box(api, page, LINE), List.of(), "und", null, elements,
                            0, api.TessResultIteratorConfidence(words, LINE) / 100));
                }
                elements.add(new Text.Element(text(api, words, WORD), word, List.of(), "und", null,
                        0, api.TessResultIteratorConfidence(words, WORD) / 100, List.of()));
            }
            api.TessResultIteratorDelete(words);
            return new Text(all.toString(), blocks);
        } finally {
            api.TessBaseAPIDelete(tess);
        }
    }

    private static String text(TessAPI api, TessResultIterator words, int level) {
        Pointer utf8 = api.TessResultIteratorGetUTF8Text(words, level);
        if (utf8 == null) return "";
        String text = utf8.getString(0, "UTF-8").trim();
        api.TessDeleteText(utf8);
        return text;
    }

    /**
     * Null at the end of the page (or on an empty one).
     */
    private static Rect box(TessAPI api, TessPageIterator page, int level) {
        IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1), right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
        if (api.TessPageIteratorBoundingBox(page, level, left, top, right, bottom) != 1) return null;
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }
}
