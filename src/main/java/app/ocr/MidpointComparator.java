package app.ocr;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Start 2 and end 6 give midpoint 4. Equal midpoints compare as equal.
 */
public final class MidpointComparator implements Comparator<Segment> {
   // Orders segments by the midpoint between their start and end.
   @Override
   public final int compare(Segment first, Segment second) {
      return ComparisonsKt.compareValues((first.start + first.end) / 2.0F, (second.start + second.end) / 2.0F);
   }
}
