/*
 * Runs one small job chosen by an integer id, so callers can post many different actions to
 * executors through one Runnable type that holds a target and an argument. The capture jobs 4, 5
 * and 6 check that the request was not aborted, then post a new DispatchRunnable with id 9, 10 or
 * 8 to the callbacks' own executor, so user callbacks run on that executor. The GL jobs 21, 22, 24
 * and 25 create or register surfaces for a processor's renderer and record them in processor
 * state. Other ids release resources, forward values to listeners or complete futures.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.util.LongSparseArray
import android.view.Surface
import android.view.ViewGroup
import androidx.fragment.app.f_2
import androidx.fragment.app.z
import androidx.lifecycle.E_2
import androidx.work.impl.workers.ConstraintTrackingWorker
import backpress.BackDispatcher
import backpress.BackHandlerRegistry
import callbacks.CallbackHolder
import callbacks.MergedListener
import capture.CaptureCallbacks
import capture.CaptureRequestHandle
import capture.CaptureTracker
import capture.PendingCapture
import concurrent.CancelableTask
import concurrent.ResultSetter
import consumers.ValueConsumer
import core.ActiveObserver
import core.EventConsumer
import core.TrackedSurface
import core.ValueUpdate
import dualgl.DualInputSurfaceReleaser
import dualgl.DualSurfaceProcessor
import fonts.TypefaceCallback
import futures.Cancellation
import futures.SettableResult
import glutil.GlPreconditions
import handlers.MergedCallback
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import listeners.ResultListener
import observers.ObserverBinding
import opengl.GlSurfaceProcessor
import opengl.InputSurfaceReleaser
import opengl.OutputSurface
import opengl.ProcessorTask
import preview.PreviewImplementation
import preview.PreviewSurfaceHolder
import results.ResultHolder
import sparse.SparseArrays
import sparse.SparseOwner
import util.ResultHelper
import work.ResultFuture
import workrunner.ForegroundStarter
import workresult.RetryResult

/**
 * Runs one of several small tasks, selected by [taskId], on [target] with [argument].
 */
class DispatchRunnable(
    val target: Any?,
    val taskId: Int,
    val argument: Any?,
) : Runnable {
    /**
     * Copies the fields into locals and casts target and argument to the types the chosen id
     * expects; the casts throw if an id is paired with objects of other types.
     */
    override fun run() {
        val taskId = this.taskId
        val target = this.target
        val arg = this.argument
        when (taskId) {
            0 -> {
                // Ids 0 and 2 both pass the target event to the consumer given as the argument and
                // differ only in the event type.
                val event = (target as QueuedEvent)
                (arg as EventConsumer).accept(event)
            }
            // The target is released first; the argument may be null, and then only the target is
            // released.
            1 -> {
                (target as ResourceHandle).release()
                (arg as ResourceHandle?)?.release()
            }
            2 -> {
                val event = (target as StateEvent)
                (arg as EventConsumer).accept(event)
            }
            3 -> {
                (target as SurfaceRequestHandler).onSurfaceRequested(arg as OutputRequest)
            }
            // An aborted capture gets its image closed here, because no callback will receive it.
            // Otherwise the capture task's future must already be done, the capture is marked
            // complete and the image goes on through id 9.
            4 -> {
                val capture = (target as CaptureRequestHandle).request
                ResultHelper.checkMainThread()
                val image = arg as CapturedImage
                if (capture.isAborted) {
                    image.close()
                } else {
                    HomeActivity.checkState("onImageCaptured() must be called before onFinalResult()", capture.captureTask.future.isDone)
                    capture.markComplete()
                    val callbacks = capture.callbacks
                    val dispatchRunnable = DispatchRunnable(callbacks, 9, image)
                    callbacks.executor.execute(dispatchRunnable)
                }
            }
            // A postview bitmap is forwarded through id 10 only for a capture that was not
            // aborted; unlike ids 4 and 6, the capture is not marked complete.
            5 -> {
                val capture = (target as CaptureRequestHandle).request
                ResultHelper.checkMainThread()
                if (!capture.isAborted) {
                    val callbacks = capture.callbacks
                    val dispatchRunnable1 = DispatchRunnable(callbacks, 10, arg as Bitmap)
                    callbacks.executor.execute(dispatchRunnable1)
                }
            }
            // For a capture that is still live, this runs the same completion check and marking as
            // id 4 and then sends the error through id 8; for an aborted capture the error is
            // dropped.
            6 -> {
                val capture = (target as CaptureRequestHandle).request
                ResultHelper.checkMainThread()
                if (!capture.isAborted) {
                    HomeActivity.checkState("onImageCaptured() must be called before onFinalResult()", capture.captureTask.future.isDone)
                    capture.markComplete()
                    val error = arg as CaptureError
                    ResultHelper.checkMainThread()
                    val callbacks = capture.callbacks
                    val dispatchRunnable3 = DispatchRunnable(callbacks, 8, error)
                    callbacks.executor.execute(dispatchRunnable3)
                }
            }
            7 -> {
                (target as CaptureTracker).pending.remove(arg as PendingCapture)
            }
            // Ids 8 to 10 run on the callbacks' executor. A missing callback throws for an error
            // (8) or a success (9), but a postview bitmap (10) is simply dropped.
            8 -> {
                val callback = (target as CaptureCallbacks).callback
                if (callback == null) {
                    throw IllegalStateException("One and only one callback is allowed.")
                }
                callback.onError(arg as CaptureError)
            }
            9 -> {
                val callback = (target as CaptureCallbacks).callback
                Objects.requireNonNull(callback)
                Objects.requireNonNull(arg as CapturedImage)
                callback!!.onCaptureSuccess(arg)
            }
            10 -> {
                val callback = (target as CaptureCallbacks).callback
                if (callback != null) {
                    callback.onPostviewBitmapAvailable(arg as Bitmap)
                }
            }
            // Every listener receives the same value from the holder, in list order; an empty list
            // does nothing.
            11 -> {
                val iterable = target as List<ResultListener>
                val result = arg as ResultHolder
                for (listener in iterable) {
                    listener.onResult(result.value)
                }
            }
            // Blocks until the termination future completes, then decrements the active count and
            // logs it with the total. On failure it logs the given stack trace text and throws an
            // IllegalArgumentException wrapping the cause, reading closed and use count under the
            // surface lock so the message shows one consistent state.
            12 -> {
                val surface = (target as TrackedSurface)
                val stackTraceStr: String = arg as String
                try {
                    surface.terminationFuture!!.get()
                    surface.logSurfaceCount(TrackedSurface.activeCount.decrementAndGet(),
                        TrackedSurface.totalCount.get(),
                        "Surface terminated")
                } catch (e: Exception) {
                    ResultHelper.warn("DeferrableSurface",
                        "Unexpected surface termination for $surface\nStack Trace:\n$stackTraceStr")
                    synchronized(surface.lock) {
                        throw IllegalArgumentException(String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            surface,
                            surface.closed,
                            surface.useCount),
                            e)
                    }
                }
            }
            13 -> {
                ((target as ObserverBinding).liveData as E_2).i(arg as ActiveObserver)
            }
            // An update that reaches an observer which is no longer active is dropped.
            14 -> {
                val activeObserver = (target as ActiveObserver)
                if (activeObserver.active.get()) {
                    val value = (arg as ValueUpdate).value
                    activeObserver.delegate.onNewValue(value)
                }
            }
            // If the starter's future already holds a Cancellation, the given future is cancelled
            // too; otherwise it is chained to the worker's foreground info future and completes
            // with its result.
            15 -> {
                val starter = (target as ForegroundStarter)
                val future = arg as SettableResult<Any?>
                if (starter.future.value is Cancellation) {
                    future.cancel(true)
                } else {
                    future.setFuture(starter.worker.getForegroundInfoAsync())
                }
            }
            16 -> {
                (target as ResultSetter).set(null)
                (arg as CancelableTask).cancel(true)
            }
            17 -> {
                SparseArrays.update(target as SparseOwner, arg as LongSparseArray<*>)
            }
            18 -> {
                val callback = (target as TypefaceCallback)
                callback.onTypeface(arg as Typeface)
            }
            19 -> {
                val worker = (target as ConstraintTrackingWorker)
                val future = arg as ResultFuture
                // The check of N and the set on O run inside one synchronized block, so code
                // synchronizing on the same object can't run between them. When N is true, a
                // RetryResult is set instead of the given future.
                synchronized(worker.M) {
                    if (worker.N) {
                        worker.O.set(RetryResult())
                    } else {
                        worker.O.setFuture(future)
                    }
                }
            }
            20 -> {
                (target as GlSurfaceProcessor).pendingTasks.add(arg as ProcessorTask)
            }
            // Gets the output's surface with a callback bound to this processor and output,
            // registers it with the renderer and maps the output to it in outputSurfaces.
            21 -> {
                val processor = (target as GlSurfaceProcessor)
                val glExecutor = processor.glExecutor
                val output = arg as OutputSurface
                val surface = output.getSurface(glExecutor, MergedCallback(processor, 1, output))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            22 -> {
                // Counts the new input, then requires an initialized renderer and its GL thread
                // before a SurfaceTexture is built on the renderer's texture name.
                val processor = (target as GlSurfaceProcessor)
                processor.inputSurfaceCount++
                val renderer = processor.renderer
                GlPreconditions.checkInitialized(renderer.initialized as AtomicBoolean, true)
                GlPreconditions.checkGlThread(renderer.glThread as Thread)
                val surfaceTexture = SurfaceTexture(renderer.textureName)
                val request = arg as OutputRequest
                // Default buffers take the requested resolution, e.g. 1280x720, so a producer
                // writing into the Surface gets buffers of that size.
                val size = request.resolution
                surfaceTexture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(surfaceTexture)
                val executor = MergedListener(processor, 5, request)
                val glExecutor = processor.glExecutor
                // The request listener and the surface releaser both run on the GL executor, and
                // frame-available callbacks reach the processor on its GL handler.
                request.addListener(glExecutor, executor)
                request.supplySurface(surface, glExecutor, InputSurfaceReleaser(processor, request, surfaceTexture, surface))
                surfaceTexture.setOnFrameAvailableListener(processor, processor.glHandler)
            }
            // The consumer is read from the reference only when this job runs, so whichever
            // consumer is stored at that moment receives the event.
            23 -> {
                val output = target as OutputSurface
                ((arg as AtomicReference<*>).get() as ValueConsumer).accept(OutputEvent(output))
            }
            // Works like id 22, but the request picks the primary or secondary texture name, and
            // the new texture is stored in the matching field; only the secondary texture gets a
            // frame-available listener here.
            24 -> {
                val processor = target as DualSurfaceProcessor
                processor.inputSurfaceCount++
                val request = arg as OutputRequest
                GlPreconditions.checkInitialized(processor.renderer.initialized as AtomicBoolean, true)
                GlPreconditions.checkGlThread(processor.renderer.glThread as Thread)
                val surfaceTexture2: SurfaceTexture
                val primary = request.isPrimary
                if (primary) {
                    surfaceTexture2 = SurfaceTexture(processor.renderer.primaryTextureName)
                } else {
                    surfaceTexture2 = SurfaceTexture(processor.renderer.secondaryTextureName)
                }
                val size = request.resolution
                surfaceTexture2.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(surfaceTexture2)
                request.supplySurface(surface, processor.glExecutor, DualInputSurfaceReleaser(processor, surfaceTexture2, surface))
                if (primary) {
                    processor.primaryTexture = surfaceTexture2
                } else {
                    processor.secondaryTexture = surfaceTexture2
                    surfaceTexture2.setOnFrameAvailableListener(processor, processor.glHandler)
                }
            }
            25 -> {
                val processor = (target as DualSurfaceProcessor)
                val glExecutor = processor.glExecutor
                val output = arg as OutputSurface
                val surface2 = output.getSurface(glExecutor, MergedCallback(processor, 2, output))
                processor.renderer.registerOutputSurface(surface2)
                processor.outputSurfaces.put(output, surface2)
            }
            // The holder's owner must be a PreviewImplementation; its surface provider receives
            // the request.
            26 -> {
                val holder = target as CallbackHolder
                val owner = holder.owner
                (owner as PreviewImplementation).surfaceProvider.onSurfaceRequested(arg as OutputRequest)
            }
            // Clears the held request and size only when the argument is that same instance, so a
            // different request can't clear the current one. Any pending release runs either way
            // and is then nulled, so it runs only once.
            27 -> {
                val holder = target as PreviewSurfaceHolder
                val request = holder.surfaceRequest
                if (request != null && request === arg as OutputRequest?) {
                    holder.surfaceRequest = null
                    holder.surfaceSize = null
                }
                val pending = holder.pendingRelease
                if (pending != null) {
                    pending.release()
                    holder.pendingRelease = null
                }
            }
            28 -> {
                val viewGroup = target as ViewGroup
                val effect = (arg as f_2)
                viewGroup.endViewTransition(null)
                val operation = effect.b
                throw NullPointerException()
            }
            else -> {
                // Every id not matched above, negative ones included, registers the back
                // dispatcher with the target.
                BackHandlerRegistry.addObserverForBackInvoker(target as z, arg as BackDispatcher)
            }
        }
    }
}
