/*
 * Stand-in for androidx.activity.ComponentActivity (androidx activity is not served here): a
 * framework Activity that is a LifecycleOwner (the lifecycle follows the activity's own
 * callbacks) and a SavedStateRegistryOwner, with the back-press dispatcher
 * and activity-result launchers. A launcher starts its contract's intent with
 * startActivityForResult (a permission request with requestPermissions) and hands what comes back
 * in onActivityResult / onRequestPermissionsResult to its callback. The saved-state registry is
 * written into the instance-state bundle (nested states as Bundles) and restored from it.
 */
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedState
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.read
import androidx.savedstate.savedState
import java.io.Serializable

open class ComponentActivity : Activity(), LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    /**
     * Back presses go to the last enabled callback, else to the composed content's own back
     * handling, else finish the activity as usual.
     */
    val onBackPressedDispatcher = OnBackPressedDispatcher { composeView?.onBackPressed() ?: finishOnBack() }

    /** The ComposeView that setContent made the content view, if it has. */
    internal val composeView: ComposeView?
        get() = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ComposeView

    /** Result handlers by request code, from registration until unregister. */
    private val results = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()
    private var nextRequestCode = REQUEST_CODE_BASE

    init {
        // ON_CREATE, ON_START and ON_RESUME follow the activity's callbacks; ON_PAUSE, ON_STOP
        // and ON_DESTROY come before them.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            override fun onActivityPostStarted(activity: Activity) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            override fun onActivityPostResumed(activity: Activity) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            override fun onActivityPrePaused(activity: Activity) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            override fun onActivityPreStopped(activity: Activity) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            override fun onActivityPreDestroyed(activity: Activity) =
                registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The registry is restored while the lifecycle is still INITIALIZED.
        savedState.performRestore(savedInstanceState?.toSavedState())
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putAll(savedState().also { savedState.performSave(it) }.toBundle())
    }

    private fun SavedState.toBundle(): Bundle = Bundle().also { b ->
        read { toMap() }.forEach { (key, value) ->
            when (value) {
                is SavedState -> b.putBundle(key, value.toBundle())
                is List<*> -> b.putSerializable(key, ArrayList(value))
                else -> b.putSerializable(key, value as Serializable?)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun Bundle.toSavedState(): SavedState =
        savedState(keySet().associateWith { get(it).let { v -> if (v is Bundle) v.toSavedState() else v } })

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    @Suppress("DEPRECATION")
    internal fun finishOnBack() = super.onBackPressed()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val code = nextRequestCode++
        results[code] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                check(code in results) { "launch after unregister" }
                // A result known without asking (a permission already held) is handed back now.
                contract.getSynchronousResult(this@ComponentActivity, input)?.let {
                    callback.onActivityResult(it.value)
                    return
                }
                val intent = contract.createIntent(this@ComponentActivity, input)
                if (intent.action == ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS) {
                    requestPermissions(
                        intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS)!!,
                        code,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, code)
                }
            }

            override fun unregister() {
                results.remove(code)
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val handler = results[requestCode]
        if (handler != null) handler(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val handler = results[requestCode]
        if (handler == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        handler(
            RESULT_OK,
            Intent()
                .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults),
        )
    }

    private companion object {
        const val REQUEST_CODE_BASE = 0x10000
    }
}
