package stubs.android;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for ML Kit's InputImage.fromBitmap, which logs its use through MlKitContext, never
 * initialised under Robolectric (ML Kit's init provider does not run): it makes the same image of
 * the bitmap without logging, for ShadowTextRecognition's recognizer. Registered for every
 * Robolectric run in robolectric.properties.
 */
@Implements(InputImage.class)
public class ShadowInputImage {
    @Implementation
    protected static InputImage fromBitmap(Bitmap bitmap, int rotation) {
        return ReflectionHelpers.callConstructor(InputImage.class,
                ClassParameter.from(Bitmap.class, bitmap), ClassParameter.from(int.class, rotation));
    }
}
