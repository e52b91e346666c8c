package widget

/** The dose and appointment values one update pass shows in every widget. */
data class WidgetData(
    val hasDose: Boolean,
    val doseTime: String,
    val doseName: String,
    val doseQty: String,
    val doseFirst: String,
    val hasAppt: Boolean,
    val apptWhen: String,
    val apptSpecialty: String,
)
