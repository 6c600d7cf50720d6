// Stand-in for androidx.activity.compose's result launcher, out of reach here. The activity that answers an Intent
// (the device's picker) is the host's, provided to the composition as LocalActivityResultHost.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

fun interface ActivityResultHost {
    fun launch(intent: Intent, onResult: (resultCode: Int, data: Intent?) -> Unit)
}

val LocalActivityResultHost = staticCompositionLocalOf<ActivityResultHost> {
    error("CompositionLocal LocalActivityResultHost not present")
}

class ManagedActivityResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I> {
    val context = LocalContext.current
    val host = LocalActivityResultHost.current
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    // Unlike the library, which registers with the ActivityResultRegistry and unregisters on
    // dispose, this stub registers nothing; each launch calls the host directly.
    return remember(context, host) {
        ManagedActivityResultLauncher { input ->
            val activeContract = currentContract.value
            host.launch(activeContract.createIntent(context, input)) { resultCode, data ->
                currentOnResult.value(activeContract.parseResult(resultCode, data))
            }
        }
    }
}
