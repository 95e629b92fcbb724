/*
 * Receives the outcome of one file's Retrofit upload for the worker. A 2xx answer stores its body,
 * which may be null, as the worker's uploadResult. A refused answer or a network failure is only
 * logged, and uploadResult stays as it was.
 */
package upload.callback

import android.util.Log
import app.scan.camera.model.UploadResult
import com.obs.taskupload.worker.BackgroundWorker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/** Stores the server's answer on the worker that sent the file, or logs why it failed. */
class UploadCallback(private val worker: BackgroundWorker, private val file: File) : Callback<UploadResult> {

    override fun onResponse(call: Call<UploadResult>, response: Response<UploadResult>) {
        if (response.isSuccessful) {
            worker.uploadResult = response.body()
        } else {
            Log.v(TAG, "Upload of ${file.name} refused: ${response.code()}")
        }
    }

    override fun onFailure(call: Call<UploadResult>, t: Throwable) {
        Log.v(TAG, "Upload of ${file.name} failed: $t")
    }

    companion object {
        private const val TAG = "UploadCallback"
    }
}
