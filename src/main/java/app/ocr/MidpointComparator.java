package app.ocr;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Casts need Segment arguments. Start 2 and end 6 give midpoint 4. Equal midpoints compare as
 * equal.
 */
public final class MidpointComparator implements Comparator {
   // Orders segments by the midpoint between their start and end.
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues((Float)(((Segment)first).start + ((Segment)first).end) / 2.0F, (Float)(((Segment)second).start + ((Segment)second).end) / 2.0F);
   }
}
