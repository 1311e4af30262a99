/*
 * Orders Segment objects by their value field with Kotlin's compareValues, which puts null first.
 */
package app.ocr;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((Segment)first).value, ((Segment)second).value);
   }
}
