// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle) on a machine without a
// camera. The stand-in device has only a front camera unless a test sets [availableCameras].
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Binds use cases to the stand-in cameras until unbound or the owner is destroyed. */
class ProcessCameraProvider private constructor() {
    private val bound = mutableMapOf<UseCase, LifecycleOwner>()

    /** Throws IllegalArgumentException for a destroyed owner or a camera the device lacks. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        // Returns nothing here, unlike CameraX, whose bindToLifecycle returns the bound Camera.
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            "Trying to create LifecycleCamera with destroyed lifecycle."
        }
        require(selector in availableCameras) { "No available camera can be found for $selector" }
        if (bound.values.none { it === owner }) {
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unbind(*bound.filterValues { it === owner }.keys.toTypedArray())
                }
            })
        }
        for (useCase in useCases) {
            useCase.camera = selector
            bound[useCase] = owner
        }
    }

    fun unbind(vararg useCases: UseCase) {
        for (useCase in useCases) if (bound.remove(useCase) != null) useCase.camera = null
    }

    fun unbindAll() = unbind(*bound.keys.toTypedArray())

    companion object {
        /** The cameras the stand-in device has; tests may change it. */
        var availableCameras: Set<CameraSelector> = setOf(CameraSelector.DEFAULT_FRONT_CAMERA)

        // One provider for the process; getInstance here ignores its context, where CameraX uses
        // it to initialise the camera system first.
        private val instance = ProcessCameraProvider()

        /** A future already completed with the one provider; listeners run on their executor. */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
