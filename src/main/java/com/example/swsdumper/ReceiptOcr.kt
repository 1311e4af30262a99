/*
 * Produces a receipt's text, either from text supplied by the caller or by running ML Kit text
 * recognition on a Base64-encoded image. Construction resolves the text at once, and recognition
 * records in ocrSucceeded whether a result was produced.
 */
package com.example.swsdumper

import android.graphics.BitmapFactory
import android.util.Base64
import app.ocr.FlaggedLabel
import app.ocr.Segment
import app.ocr.TextLayout
import com.example.swsdumper.data.local.ReceiptParams
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class ReceiptOcr(
    @JvmField val receiptParams: ReceiptParams,
    initialText: String?,
    @JvmField val imageBase64: String?,
) {
    /**
     * Declared before resolvedText so its false default is set first. recognizeText, run by the
     * next initializer, can then set it to true without being overwritten.
     */
    @JvmField var ocrSucceeded: Boolean = false
    @JvmField val resolvedText = if (initialText.isNullOrEmpty()) {
        recognizeText(imageBase64)
    } else {
        initialText
    }

    fun recognizeText(base64: String?): String? {
        if (base64.isNullOrEmpty()) {
            return null
        }

        // Input that is not valid Base64 throws here, outside runCatching, so the exception
        // reaches the constructor.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val res = if (bitmap != null) {
            runCatching {
                val image = InputImage.fromBitmap(bitmap, 0)
                // Tasks.await blocks until recognition finishes. On the main thread it throws, and
                // runCatching turns that into the failed FlaggedLabel.
                val result = Tasks.await(recognizer.process(image))
                val segments = mutableListOf<Segment>()

                for (block in result.textBlocks) {
                    for (line in block.lines) {
                        for (element in line.elements) {
                            // Elements without a bounding box cannot be positioned, so they are
                            // skipped.
                            val bbox = element.boundingBox ?: continue
                            segments.add(
                                Segment(
                                    text = element.text,
                                    left = bbox.left,
                                    top = bbox.top,
                                    right = bbox.right,
                                    bottom = bbox.bottom,
                                ),
                            )
                        }
                    }
                }

                val text = TextLayout.layoutText(segments)
                FlaggedLabel(true, text)
            }.getOrDefault(
                FlaggedLabel(false, "")
            )
        } else {
            FlaggedLabel(false, "")
        }
        recognizer.close()
        // A flagged result counts as success even when the laid-out text is empty.
        if (res.flag) {
            ocrSucceeded = true
            return res.label
        }
        return null
    }
}
