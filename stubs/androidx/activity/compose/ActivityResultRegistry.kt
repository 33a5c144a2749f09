/*
 * Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (activity-compose is
 * not served here): a launcher registered with the hosting ComponentActivity for as long as it is
 * in the composition, using the latest contract and callback passed.
 */
package androidx.activity.compose

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    // Unlike activity-compose, which takes its registry from LocalActivityResultRegistryOwner,
    // this stub registers with the ComponentActivity it finds by unwrapping LocalContext, and
    // throws when there is none.
    val activity = checkNotNull(LocalContext.current.findComponentActivity()) {
        "rememberLauncherForActivityResult needs a ComponentActivity"
    }
    val launcher = remember(activity) {
        activity.registerForActivityResult(
            object : ActivityResultContract<I, O>() {
                override fun createIntent(context: Context, input: I): Intent =
                    currentContract.value.createIntent(context, input)

                override fun parseResult(resultCode: Int, intent: Intent?): O =
                    currentContract.value.parseResult(resultCode, intent)

                override fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? =
                    currentContract.value.getSynchronousResult(context, input)
            },
        ) { currentOnResult.value(it) }
    }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}
