/*
 * Turns positioned text segments into plain text by grouping them into rows by vertical center,
 * using a tolerance based on the median segment height. Each row's trimmed, non-blank texts are
 * joined with spaces, and the rows with newlines.
 */
package app.ocr

object TextLayout {

    fun layoutText(tokens: List<Segment>): String {
        if (tokens.isEmpty()) return ""

        val heights = tokens.map { (it.bottom - it.top).toFloat() }.sorted()
        val medianHeight = if (heights.isNotEmpty()) {
            val mid = heights.size / 2
            if (heights.size % 2 == 1) heights[mid] else (heights[mid - 1] + heights[mid]) / 2f
        } else 5f
        // Tolerance is half the median height, clamped to 5..50. Heights 10, 20, 30 give median 20
        // and tolerance 10, while a median of 6 gives 3, which is raised to 5.
        val lineTolerance = (medianHeight * 0.5f).coerceIn(5f, 50f)

        val sorted = tokens.sortedWith(MidpointComparator())
        val rows = mutableListOf<MutableList<Segment>>()

        // A token joins the current row when its vertical center is close enough to the row's last token.
        for (t in sorted) {
            val lastRow = rows.lastOrNull()
            if (lastRow == null) {
                rows.add(mutableListOf(t))
            } else {
                val midThis = (t.top + t.bottom) / 2f
                val tail = lastRow.last()
                val midLast = (tail.top + tail.bottom) / 2f
                // Only the downward gap is limited, so a negative difference always joins the row.
                if (midThis - midLast <= lineTolerance) {
                    lastRow.add(t)
                } else {
                    rows.add(mutableListOf(t))
                }
            }
        }

        return rows.map { row ->
            row.sortedWith(ValueComparator())
                .map { it.text.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" ")
        }.filter { it.isNotEmpty() }
            .joinToString("\n")
    }
}
