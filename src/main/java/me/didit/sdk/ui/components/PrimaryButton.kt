/*
 * Renders the SDK's standard call to action: a 48 dp tall, 12 dp rounded button in button1 blue
 * with white 15 sp medium text. When disabled it fades to a 30% surface1 container with
 * secondary-coloured content. Callers drive it with two flags, and isLoading wins over enabled.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.ThemeManager

/** The screens' main action. While loading it shows a spinner and takes no click. */
@Composable
internal fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button1,
            contentColor = Color.White,
            disabledContainerColor = ThemeManager.surface1.copy(alpha = 0.3f),
            disabledContentColor = ThemeManager.secondary,
        ),
    ) {
        if (isLoading) {
            // A loading button is always disabled, so this blue spinner sits on the faded surface1
            // container rather than on a blue one.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ThemeManager.button1, strokeWidth = 2.dp)
        } else {
            Text(text = text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
