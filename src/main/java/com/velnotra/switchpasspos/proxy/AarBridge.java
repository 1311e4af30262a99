/*
 * Reaches the service class named by SERVICE_CLASS through reflection to fetch its latest Bitmap
 * and to build the Intent that targets it. Both paths are gated by
 * BrandCustomization.isPrintingEnabled. When printing is off, getLastBitmap returns null and
 * getServiceClass throws ClassNotFoundException, which buildServiceIntent passes on. Two static
 * flags, shared by getLastBitmap and readBitmapField, limit how often the lookup logs.
 */
package com.velnotra.switchpasspos.proxy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.velnotra.switchpasspos.BrandCustomization;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Single integration point between this app and the AAR service class,
 * which is accessed only through reflection.
 */
public final class AarBridge {

    private static final String SERVICE_CLASS = "com.example.swsdumper.MySwsService";
    /**
     * Field names probed in this order before falling back to a scan of every public static Bitmap
     * field.
     */
    private static final String[] KNOWN_BITMAP_FIELDS = {"m", "k", "j"};

    /**
     * Set once a null result has been logged, so repeated polls log "no bitmap" or "printing
     * disabled" only once. It is cleared whenever a Bitmap is returned or the lookup throws, which
     * lets the next null be logged again.
     */
    private static boolean lastBitmapNullLogged;
    /**
     * Set after the first successful lookup and never cleared, so the line naming which method or
     * field supplied the Bitmap appears only once per process.
     */
    private static boolean lastBitmapPathLogged;

    private AarBridge() {
    }

    /**
     * Returns null rather than throwing in every failure case. The lookup order is a public static
     * getLastBitmap method, then the named fields, then any public static Bitmap field from
     * getFields; the first non-null Bitmap wins.
     */
    public static Bitmap getLastBitmap() {
        if (!BrandCustomization.isPrintingEnabled()) {
            if (!lastBitmapNullLogged) {
                AarLogger.i("AAR getLastBitmap skipped: printing is disabled for this brand");
                lastBitmapNullLogged = true;
            }
            return null;
        }
        try {
            Class<?> serviceClass = Class.forName(SERVICE_CLASS);

            try {
                Method method = serviceClass.getMethod("getLastBitmap");
                // Invoking with a null target requires a static method; an instance method would
                // throw here and land in the outer catch, skipping the field probes. A method that
                // returns null or a non-Bitmap falls through to the probes.
                Object value = method.invoke(null);
                if (value instanceof Bitmap) {
                    if (!lastBitmapPathLogged) {
                        AarLogger.i("AAR getLastBitmap: using static method on " + SERVICE_CLASS);
                    }
                    AarLogger.i("AAR getLastBitmap: returning Bitmap from method");
                    lastBitmapPathLogged = true;
                    lastBitmapNullLogged = false;
                    return (Bitmap) value;
                }
            } catch (NoSuchMethodException ignored) {
                // Fall back to probing static Bitmap fields.
            }

            for (String fieldName : KNOWN_BITMAP_FIELDS) {
                Bitmap bitmap = readBitmapField(serviceClass, fieldName);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            // getFields lists public fields, inherited ones included, so a named field that held
            // null above is read a second time here.
            for (Field field : serviceClass.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        || !Bitmap.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Bitmap bitmap = readBitmapField(serviceClass, field.getName());
                if (bitmap != null) {
                    return bitmap;
                }
            }

            if (!lastBitmapNullLogged) {
                AarLogger.i("AAR getLastBitmap: no bitmap available yet");
                lastBitmapNullLogged = true;
            }
        } catch (Exception e) {
            // Clearing the flag means a later empty result after a failure is logged again. The
            // exception itself is logged on every failing call, for example each time the class
            // cannot be loaded.
            lastBitmapNullLogged = false;
            AarLogger.e("AAR getLastBitmap failed", AarLogger.unwrap(e));
        }

        return null;
    }

    /**
     * Only public fields are visible to getField. Returns null, silently, when the field is
     * absent; also returns null when it is not static, not Bitmap-typed, or currently null. Other
     * reflection errors are logged with the field name.
     */
    private static Bitmap readBitmapField(Class<?> serviceClass, String fieldName) {
        try {
            Field field = serviceClass.getField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())
                    || !Bitmap.class.isAssignableFrom(field.getType())) {
                return null;
            }

            Object value = field.get(null);
            if (value instanceof Bitmap) {
                if (!lastBitmapPathLogged) {
                    AarLogger.i("AAR getLastBitmap: using field " + field.getName() + " on " + SERVICE_CLASS);
                }
                AarLogger.i("AAR getLastBitmap: returning Bitmap from field");
                lastBitmapPathLogged = true;
                lastBitmapNullLogged = false;
                return (Bitmap) value;
            }
        } catch (NoSuchFieldException ignored) {
            // Normal while probing optional integration details.
        } catch (Exception e) {
            AarLogger.e("AAR getLastBitmap field probe failed: " + fieldName, AarLogger.unwrap(e));
        }
        return null;
    }

    /**
     * Throwing ClassNotFoundException for a disabled brand lets callers handle "printing off" and
     * "service class missing" with the same catch.
     */
    public static Class<?> getServiceClass() throws ClassNotFoundException {
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("AAR getServiceClass skipped: printing is disabled for this brand");
            throw new ClassNotFoundException("Printing disabled for this brand");
        }
        AarLogger.i("AAR getServiceClass: " + SERVICE_CLASS);
        return Class.forName(SERVICE_CLASS);
    }

    /**
     * Builds an explicit Intent for the service class, storing the six arguments as extras under
     * their parameter names. It throws before any extra is set if printing is disabled or the
     * class cannot be loaded.
     */
    public static Intent buildServiceIntent(
            Context context,
            String printerAddr,
            boolean asPrinter,
            boolean starMode,
            boolean printPaper,
            String notificationTitle,
            String notificationText
    ) throws ClassNotFoundException {
        Intent intent = new Intent(context, getServiceClass());
        intent.putExtra("printerAddr", printerAddr);
        intent.putExtra("asPrinter", asPrinter);
        intent.putExtra("starMode", starMode);
        intent.putExtra("printPaper", printPaper);
        intent.putExtra("notificationTitle", notificationTitle);
        intent.putExtra("notificationText", notificationText);

        AarLogger.i("AAR buildServiceIntent: printerAddr=" + printerAddr
                + ", asPrinter=" + asPrinter
                + ", starMode=" + starMode
                + ", printPaper=" + printPaper
                + ", notificationTitle=" + notificationTitle
                + ", sdk=" + Build.VERSION.SDK_INT);

        return intent;
    }
}
