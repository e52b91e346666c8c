package widget

/** How the dose name fits its column: the full name, the short form, or hidden with the details. */
enum class TextFit { ALL, FIRST, HIDDEN }
