package app.scan.camera.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** Trial days, counted from the first time they are asked for, and date formatting. */
object DateUtil {

    private const val PREFS = "ralbedex_trial"
    private const val KEY_START = "trial_start"

    /** Whole days since the trial began; the first call records now as its start. */
    fun getTrialDaysElapsed(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val start = prefs.getLong(KEY_START, 0L)
        if (start == 0L) {
            prefs.edit().putLong(KEY_START, now).apply()
            return 0
        }
        return TimeUnit.MILLISECONDS.toDays(now - start)
    }

    fun formatDate(millis: Long, pattern: String): String {
        return SimpleDateFormat(pattern).format(Date(millis))
    }
}
