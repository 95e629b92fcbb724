/*
 * Plays success feedback under the object's lock, which playBeepAndVibrate and close share because
 * both touch toneGenerator. The tone generator is made on the first beep without a sound resource
 * and then reused; close releases it, and a later beep makes a new one.
 */
package app.scan.camera.feedback

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Vibrator

/**
 * Feedback after a successful scan: the given sound resource, or a short beep tone when none is
 * given, and a short vibration, each as switched on.
 */
class BeepVibrator(private val context: Context, var beepSoundResource: Int?) {
    var playBeep = false
    var vibrate = false
    private var toneGenerator: ToneGenerator? = null

    @Synchronized
    fun playBeepAndVibrate() {
        if (playBeep) {
            val resource = beepSoundResource
            if (resource != null) {
                MediaPlayer.create(context, resource)?.apply {
                    // Each MediaPlayer releases itself when its sound ends; create returns null
                    // when the resource can't be played, and then nothing sounds.
                    setOnCompletionListener { it.release() }
                    start()
                }
            } else {
                if (toneGenerator == null) {
                    toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                }
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS)
            }
        }
        if (vibrate) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(VIBRATE_MILLIS)
        }
    }

    @Synchronized
    fun close() {
        toneGenerator?.release()
        toneGenerator = null
    }

    companion object {
        /**
         * startTone takes its duration in milliseconds as an Int, while vibrate takes a Long.
         */
        private const val BEEP_MILLIS = 150
        private const val VIBRATE_MILLIS = 200L
    }
}
