// Stand-in for Jetpack Compose's stringResource, which the Compose desktop artifacts lack: reads the string
// through the Context the host provides as LocalContext.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Unlike Compose's version, this one doesn't recompose on configuration changes.
 */
@Composable
fun stringResource(id: Int): String = LocalContext.current.getString(id)
