// Stand-in for CameraX (not served here) and the camera device, written for this project.
// One process-wide provider with one camera device; see androidx.camera.core.FrameDevice for
// where frames come from.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FrameDevice;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Binds use cases to the camera. The lifecycle owner and the selector are not consulted: the
 * camera runs from bindToLifecycle until unbindAll or the next bindToLifecycle.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private FrameDevice device;

    private ProcessCameraProvider() {
    }

    /** The provider, in an already completed future. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Stops whatever was bound, then starts the camera with these use cases (null ones skipped)
     * and returns it with fresh state.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCases) {
        unbindAll();
        device = FrameDevice.open(useCases);
        return device.getCamera();
    }

    /** Stops the camera: no more frames, analyzers get nothing more. */
    public synchronized void unbindAll() {
        if (device != null) {
            device.close();
            device = null;
        }
    }
}
