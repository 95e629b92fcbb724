/*
 * Runs as a WorkManager job that checks how many trial days have passed and posts a notification
 * past day 28: a two-day warning with a computed expiry date on day 29, a last-day warning on day
 * 30, and an expired notice after that. showNotification registers the channel on Android 8 and
 * later, then posts the notification.
 */
package com.ralbedex.scanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.scan.camera.BarcodeCameraScan
import app.scan.camera.util.DateUtil
import com.ralbedex.demo.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class MyWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    val appContext: Context = context

    override fun doWork(): Result {

        Log.d("DOWORK", "doWork: Success function called")
        val elapsedDays = DateUtil.getTrialDaysElapsed(appContext)
        Log.v("DIFFERNCE", elapsedDays.toString())
        // Days up to 28 post nothing; for example, day 28 fails this test, while day 31 and later
        // fall through to the expired message.
        if(elapsedDays.toInt()>28){
            if(elapsedDays.toInt()==29) {
                val startDateString =
                    DateUtil.formatDate(System.currentTimeMillis(), "MM/dd/yyyy")
                // Parsing the MM/dd/yyyy string back gives a time at the start of that day, before
                // two calendar days are added.
                val dateFormat = SimpleDateFormat("MM/dd/yyyy")
                val calendar = Calendar.getInstance()
                calendar.time = dateFormat.parse(startDateString)
                calendar.add(Calendar.DATE, 2)
                // The expiry date is shown day first, unlike the month-first pattern used to parse
                // it.
                val expiryDate =
                    SimpleDateFormat("dd/MM/yyyy").format(Date(calendar.timeInMillis))
                showNotification(
                    "Hey your trial period is going to expire in next two days " +
                            "($expiryDate). " +
                            "Please buy a plan to continue for unlimited scan."
                )
            }else if(elapsedDays.toInt()==30){
                showNotification("Hey your trial period is going to expire Today. " +
                        "Please buy a plan to continue for unlimited scan.")
            }else{
                showNotification("Hey! You trail period has expired. " +
                        "Please contact info@vendor.example to buy a plan for unlimited scan")
            }
        }


        // Success is returned on every path, including when no notification is posted, so the job
        // is not retried.
        return Result.success()
    }


    fun showNotification(message: String) {
        val intent = Intent(applicationContext, BarcodeCameraScan::class.java)
        // These flags start the scanner in a new task and clear any existing task for it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(applicationContext, 0, intent, 0)

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/"))
        // Both PendingIntents use request code 0, but their intents have different targets, so
        // they stay separate rather than one replacing the other.
        val contactUsIntent: PendingIntent =
            PendingIntent.getActivity(applicationContext, 0, browserIntent, 0)
        // The channel id must match the one registered below; auto-cancel removes the notification
        // once it is tapped.
        var builder = NotificationCompat.Builder(applicationContext, "RalbeDex_channel_id")
            .setSmallIcon(R.drawable.notification_tile_bg)
            .setContentTitle("Acme")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

            .addAction(
                android.R.drawable.ic_dialog_info,
                "contact us", contactUsIntent
            )


        // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Acme Channel Name"
            val descriptionText = "Acme Channel Description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Re-creating an existing channel keeps its first importance, so running this on each
            // call does not reset it.
            val channel = NotificationChannel("RalbeDex_channel_id", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The fixed id 1 makes each new message replace the previous one instead of adding
        // another.
        notificationManager.notify(1, builder.build())
    }


}
