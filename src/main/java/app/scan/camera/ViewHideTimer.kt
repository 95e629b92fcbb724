package app.scan.camera

import android.os.CountDownTimer
import android.view.View

/** The single-shot reset timer: when it ends, it hides the overlay that a success has shown. */
class ViewHideTimer(private val scan: BarcodeCameraScan) : CountDownTimer(SHOW_MILLIS, SHOW_MILLIS) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        scan.overlayView?.visibility = View.GONE
    }

    companion object {
        const val SHOW_MILLIS = 2000L
    }
}
