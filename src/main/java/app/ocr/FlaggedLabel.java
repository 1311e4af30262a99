/*
 * Holds an immutable pairing of a boolean flag with a label string.
 */
package app.ocr;

public final class FlaggedLabel {
   public final boolean flag;
   public final String label;

   public FlaggedLabel(boolean flag, String label) {
      this.flag = flag;
      this.label = label;
   }
}
