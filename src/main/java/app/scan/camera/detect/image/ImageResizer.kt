package app.scan.camera.detect.image

/** The lock under which frames are resized to the detector's input size. */
object ImageResizer
