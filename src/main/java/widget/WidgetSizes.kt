package widget

/** The portrait and landscape sizes a widget is drawn at, each a width to height pair in dp. */
data class WidgetSizes(val portrait: Pair<Float, Float>, val landscape: Pair<Float, Float>)
