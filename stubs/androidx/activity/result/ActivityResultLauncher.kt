/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher / ActivityResultCallback (androidx
 * activity is not served here); ComponentActivity.registerForActivityResult makes launchers.
 */
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)

    abstract fun unregister()
}

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
