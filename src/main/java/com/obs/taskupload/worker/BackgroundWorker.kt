package com.obs.taskupload.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.scan.camera.model.UploadResult
import network.api.UploadApi
import upload.callback.UploadCallback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

class BackgroundWorker(context: Context, workerParameters: WorkerParameters) : Worker(
    context,
    workerParameters
) {
    lateinit var apiService: UploadApi
    var uploadResult: UploadResult? = null
    var userId: String? = ""
    var useCase: String? = ""
    var imgPath: String? = ""

    override fun doWork(): Result {
        // Create a new OkHttpClient instance
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE

            })
            .build()

        // Create a new Retrofit instance
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("upload.baseUrl", "http://203.0.113.10:8501"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Create an instance of the Api interface
        apiService = retrofit.create(UploadApi::class.java)

        try {
            // Do the work here--in this case, upload the images.
            userId = inputData.getString("userId")
            useCase = inputData.getString("useCase")
            imgPath = inputData.getString("imgPath")

            val destFile = File(imgPath)
            val fileBody = RequestBody.create(MediaType.parse("image/*"), destFile)
            val filePart = MultipartBody.Part.createFormData("file", destFile.name, fileBody)
            val userIdBody = RequestBody.create(MediaType.parse("text/plain"), userId)
            val useCaseBody = RequestBody.create(MediaType.parse("text/plain"), useCase)

            val map = HashMap<String, RequestBody>()
            map["userId"] = userIdBody
            map["useCase"] = useCaseBody

            // Sent on this worker thread, so the server's answer is known before doWork returns.
            val call = apiService.uploadImage(filePart, map)
            UploadCallback(this, destFile).onResponse(call, call.execute())

        } catch (e: Exception) {
            // The file could not be read or sent: the upload failed.
            return Result.failure()
        }

        // Report the upload result as output data: success once the server stored the file
        val outputData = workDataOf("uploadsuccess" to uploadResult?.toString())
        return if (uploadResult != null) Result.success(outputData) else Result.failure(outputData)

    }

}
