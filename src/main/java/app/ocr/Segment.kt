package app.ocr

/**
 * One recognised word and its bounding box. The Java comparators read [start] and [end] (the
 * vertical extent, for grouping into rows) and [value] (the left edge, for ordering within a row).
 */
data class Segment(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    @JvmField val start: Float = top.toFloat()
    @JvmField val end: Float = bottom.toFloat()
    @JvmField val value: Int = left
}
