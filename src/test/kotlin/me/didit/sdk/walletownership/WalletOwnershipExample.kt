/*
 * Lets a person try one proof screen by hand by hosting it in a Compose desktop window inside a
 * Robolectric test. Robolectric's application context and a picker that answers from a file are
 * supplied as composition locals. Control ends in one of two ways, the controller callback after a
 * result or the window's close request, and both leave through exitApplication. Because
 * exitProcessOnExit is false, the test method then returns normally instead of killing the JVM.
 */
package me.didit.sdk.walletownership

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ActivityResultHost
import androidx.activity.compose.LocalActivityResultHost
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import me.didit.sdk.walletownership.ui.WalletOwnershipScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example host: opens the screen of -Dmethod in a window against -DbaseUrl with -Dtoken, answers the
 * picker with -Dfile, prints the result and closes. Surefire's default includes skip it; run it with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
class WalletOwnershipExample {
    @Test
    fun run() {
        // application opens a real AWT window, which fails while java.awt.headless is true, so
        // this is set before it runs.
        System.setProperty("java.awt.headless", "false")
        val context = RuntimeEnvironment.getApplication()
        // valueOf needs the exact enum name, e.g. SCREENSHOT; an absent or misspelt -Dmethod fails
        // here before any window opens.
        val method = WalletProofMethod.valueOf(System.getProperty("method"))
        val picker = ActivityResultHost { _, onResult ->
            val file = System.getProperty("file")?.let { Uri.fromFile(File(it)) }
            // Without -Dfile the picker answers RESULT_CANCELED with no data, which GetContent
            // turns into a null Uri, as a cancelled pick would.
            onResult(if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(file))
        }
        application(exitProcessOnExit = false) {
            // remember keeps one controller across recompositions, so declarationResponseToken and
            // the callback persist for the whole run.
            val controller = remember {
                WalletOwnershipController(System.getProperty("baseUrl"), System.getProperty("token")) {
                    println("Wallet ownership result: $it")
                    exitApplication()
                }
            }
            Window(onCloseRequest = ::exitApplication, title = "Wallet ownership") {
                CompositionLocalProvider(LocalContext provides context, LocalActivityResultHost provides picker) {
                    WalletOwnershipScreen(controller, method)
                }
            }
        }
    }
}
