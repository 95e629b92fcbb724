package app.scan.camera.model

/** The details of one PASS or FAIL analytics event: detection type, conditions, crop size and decoder. */
data class ScanEventData(
    val type: String,
    val lowLight: Boolean,
    val longDistance: Boolean,
    val size: String,
    val decoder: String
)
