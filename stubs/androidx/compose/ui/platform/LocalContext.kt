// Stand-in for Jetpack Compose's LocalContext, which the Compose desktop artifacts lack: the host that shows the
// screens provides its Android Context here, as an Android ComposeView does.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
