package app.scan.camera

import android.graphics.Bitmap
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.scan.camera.model.ScanEventData
import com.obs.taskupload.worker.BackgroundWorker
import java.io.File

/**
 * Started for each FAIL event: saves the frame that failed as a PNG under the app's files, then
 * enqueues BackgroundWorker to upload it with the host's package name as userId and the
 * detection type as useCase.
 */
class SaveBitmapTask(bitmap: Bitmap, scan: BarcodeCameraScan, event: ScanEventData) {
    init {
        val context = scan.mContext
        try {
            val folder = File(context.filesDir, "failed").apply { mkdirs() }
            val file = File(folder, "${event.type}_${event.decoder}_${System.nanoTime()}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val request = OneTimeWorkRequestBuilder<BackgroundWorker>()
                .setInputData(
                    workDataOf(
                        "imgPath" to file.path,
                        "userId" to context.packageName,
                        "useCase" to event.type
                    )
                )
                .build()
            WorkManager.getInstance(context).enqueue(request)
        } catch (e: Exception) {
            // The frame may be recycled by a later decoder step before it is saved.
            Log.v("SaveBitmapTask", e.toString())
        }
    }
}
