/*
 * Fixed colours and spacing steps shared by the SDK screens; nothing here follows the system theme
 * or dark mode.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ThemeManager {
    val primary = Color(0xFF14161A)
    val secondary = Color(0xFF5F6673)
    val surface1 = Color(0xFF8A909C)
    val button1 = Color(0xFF2567FF)
}

object DiditDimensions {
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingXL = 24.dp
    val spacingXXL = 32.dp
}
