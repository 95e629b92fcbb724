package app.scan.camera.feedback

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Listens to the device's light sensor. While showLightSensor is on, a reading at or below
 * darkLightLux reports dark and one at or above brightLightLux reports bright to
 * onTorchEnableListener; readings in between report nothing.
 */
class LightSensorListener(context: Context) : SensorEventListener {
    val sensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    val lightSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    var darkLightLux = 45f
    var brightLightLux = 100f
    var showLightSensor = false
    var onTorchEnableListener: OnTorchEnableListener? = null

    override fun onSensorChanged(event: SensorEvent) {
        if (!showLightSensor) return
        val lightLux = event.values[0]
        if (lightLux <= darkLightLux) {
            onTorchEnableListener?.onLightLuxChanged(true, lightLux)
        } else if (lightLux >= brightLightLux) {
            onTorchEnableListener?.onLightLuxChanged(false, lightLux)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    interface OnTorchEnableListener {
        fun onLightLuxChanged(isDark: Boolean, lightLux: Float)
    }
}
