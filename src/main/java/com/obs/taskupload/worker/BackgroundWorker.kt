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

            apiService.uploadImage(filePart, map).enqueue(UploadCallback(this, destFile))

        } catch (e: Exception) {
            // Upload errors are ignored; the worker still reports success.
        }

        uploadResult = uploadResult

        // Report success with the upload result as output data
        val outputData = workDataOf("uploadsuccess" to uploadResult)
        return Result.success(outputData)

    }

}
