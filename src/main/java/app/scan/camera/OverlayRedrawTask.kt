package app.scan.camera

/** Started at the top of each processed frame: asks the bound overlay to draw again. */
class OverlayRedrawTask(scan: BarcodeCameraScan) {
    init {
        scan.invalidateOverlay()
    }
}
