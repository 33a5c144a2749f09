/*
 * Stand-in for androidx.compose.ui.platform.ComposeView (Compose's Android UI is not served
 * here): an Android FrameLayout whose content is composed for real in a Compose desktop
 * ImageComposeScene the size of the device's display, with LocalContext, LocalConfiguration,
 * LocalLifecycleOwner (from the view tree or the activity), a LocalSaveableStateRegistry kept in
 * the activity's SavedStateRegistry (so rememberSaveable outlives recreation), a
 * LocalUriHandler that starts ACTION_VIEW, and a navigation-event dispatcher of its own, which
 * takes the activity's back presses that the app's callbacks leave (see [onBackPressed]).
 * Nothing draws it on the device's screen; instead the host and the tests drive it: a frame is
 * rendered when content is set; frame/advance render frames at given times, so animations and
 * effects move on; renderPng encodes the current frame; press/move/release/click and key send
 * input to the scene, and semanticsOwners tells where things are. The composition is disposed
 * when the view leaves its window, and composed again if it comes back.
 */
package androidx.compose.ui.platform

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.read
import androidx.savedstate.savedState
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat

@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class ComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var content: (@Composable () -> Unit)? = null
    private var scene: ImageComposeScene? = null
    private var saveable: SaveableStateRegistry? = null
    private var lifecycleOwner by mutableStateOf<LifecycleOwner?>(null)

    private val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            if (activity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val backInput = object : NavigationEventInput() {
        fun back() = dispatchOnBackCompleted()
    }

    /** The composition's back handling (NavHost's among it); what none of it takes finishes the activity. */
    private val navigationEvents = object : NavigationEventDispatcherOwner {
        override val navigationEventDispatcher = NavigationEventDispatcher {
            (activity() as? ComponentActivity)?.finishOnBack()
        }.also { it.addInput(backInput) }
    }

    /** A back press the activity's callbacks left: the composition handles it first. */
    fun onBackPressed() = backInput.back()

    /** The semantics trees of the content, to find nodes (and where to click them) by text or tag. */
    val semanticsOwners: Collection<SemanticsOwner> get() = scene?.semanticsOwners.orEmpty()

    /** The time of the last frame rendered, in nanoseconds. */
    var frameTimeNanos: Long = 0L
        private set

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        lifecycleOwner = findViewTreeLifecycleOwner() ?: activity() as? LifecycleOwner
        val scene = scene ?: newScene().also {
            scene = it
            saveable = saveableStateRegistry()
        }
        scene.setContent { Provide(content) }
        frame(frameTimeNanos)
        requestLayout()
    }

    fun disposeComposition() {
        scene?.close()
        scene = null
        if (saveable != null) (activity() as SavedStateRegistryOwner).savedStateRegistry.unregisterSavedStateProvider(saveKey)
        saveable = null
    }

    /** Renders a frame at [nanoTime]: recomposes, runs due effects, lays out and draws. */
    fun frame(nanoTime: Long) {
        frameTimeNanos = nanoTime
        scene?.render(nanoTime)?.close()
    }

    /** Renders a frame every 16 ms for [millis] ms after the last one. */
    fun advance(millis: Long) {
        val end = frameTimeNanos + millis * 1_000_000
        while (frameTimeNanos < end) frame(minOf(frameTimeNanos + FRAME_NANOS, end))
    }

    /** The frame at [frameTimeNanos] as a PNG of the display's size. */
    fun renderPng(): ByteArray {
        val image = checkNotNull(scene) { "no content" }.render(frameTimeNanos)
        try {
            return checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes
        } finally {
            image.close()
        }
    }

    /** A finger (primary button) goes down at ([x], [y]) in pixels. */
    fun press(x: Float, y: Float) = pointer(PointerEventType.Press, x, y, PointerButtons(isPrimaryPressed = true))

    fun move(x: Float, y: Float) = pointer(PointerEventType.Move, x, y, PointerButtons(isPrimaryPressed = true))

    fun release(x: Float, y: Float) = pointer(PointerEventType.Release, x, y, PointerButtons())

    /** A tap at ([x], [y]) on what the current frame shows, then a frame showing its effect. */
    fun click(x: Float, y: Float) {
        frame(frameTimeNanos)
        press(x, y)
        release(x, y)
        frame(frameTimeNanos)
    }

    /** Presses and releases [key]; [codePoint] is the character it types, if any. Returns whether it was consumed. */
    fun key(key: Key, codePoint: Int = 0): Boolean {
        val scene = checkNotNull(scene) { "no content" }
        val down = scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, codePoint))
        val up = scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, codePoint))
        return down || up
    }

    private fun pointer(type: PointerEventType, x: Float, y: Float, buttons: PointerButtons) {
        checkNotNull(scene) { "no content" }.sendPointerEvent(
            type,
            Offset(x, y),
            timeMillis = frameTimeNanos / 1_000_000,
            type = PointerType.Touch,
            buttons = buttons,
            button = PointerButton.Primary,
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewTreeLifecycleOwner()?.let { lifecycleOwner = it }
        val content = content
        if (scene == null && content != null) setContent(content)
    }

    override fun onDetachedFromWindow() {
        disposeComposition()
        super.onDetachedFromWindow()
    }

    /** Wraps what the content needs; as large as the content when not told its size. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A view given its exact size (a screen filling its window) gets it, as on a device;
        // only a wrapping one asks its content how large it is.
        val exact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        val size = if (exact) null else scene?.calculateContentSize()
        setMeasuredDimension(
            View.resolveSize(size?.width ?: 0, widthMeasureSpec),
            View.resolveSize(size?.height ?: 0, heightMeasureSpec),
        )
    }

    @Composable
    private fun Provide(content: @Composable () -> Unit) {
        val owner = lifecycleOwner
        val values = mutableListOf<ProvidedValue<*>>(
            LocalContext provides context,
            LocalConfiguration provides resources.configuration,
            LocalUriHandler provides uriHandler,
            LocalNavigationEventDispatcherOwner provides navigationEvents,
        )
        if (owner != null) values += LocalLifecycleOwner provides owner
        saveable?.let { values += LocalSaveableStateRegistry provides it }
        CompositionLocalProvider(*values.toTypedArray(), content = content)
    }

    private val saveKey get() = "SaveableStateRegistry:$id"

    /** rememberSaveable's registry, restored from and saved into the activity's SavedStateRegistry. */
    private fun saveableStateRegistry(): SaveableStateRegistry? {
        val registry = (activity() as? SavedStateRegistryOwner)?.savedStateRegistry ?: return null
        @Suppress("UNCHECKED_CAST")
        val restored = registry.consumeRestoredStateForKey(saveKey)?.read { toMap() } as Map<String, List<Any?>>?
        return SaveableStateRegistry(restored) { true }.also {
            registry.registerSavedStateProvider(saveKey) { savedState(it.performSave()) }
        }
    }

    private fun newScene(): ImageComposeScene {
        val metrics = resources.displayMetrics
        val configuration = resources.configuration
        return ImageComposeScene(
            metrics.widthPixels,
            metrics.heightPixels,
            Density(metrics.density, configuration.fontScale),
            if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
            // Effects resume on the main looper, as on a device.
            Dispatchers.Main,
        )
    }

    private fun activity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private companion object {
        const val FRAME_NANOS = 16_666_667L
    }
}
