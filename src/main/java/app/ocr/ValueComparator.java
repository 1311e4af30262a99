/*
 * Compares segments by value through Kotlin's compareValues, so sorting with it puts smaller
 * values first.
 */
package app.ocr;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders segments by their value field.
 */
public final class ValueComparator implements Comparator<Segment> {
   @Override
   public final int compare(Segment first, Segment second) {
      return ComparisonsKt.compareValues(first.value, second.value);
   }
}
