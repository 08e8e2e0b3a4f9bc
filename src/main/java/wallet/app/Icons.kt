/*
 * Draws an icon at a square size, 22 dp unless given, tinted with textC by default.
 */
package wallet.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A null description leaves the icon unlabelled for accessibility.
 */
@Composable
fun Glyph(
    icon: ImageVector,
    color: Color = textC,
    size: Dp = 22.dp,
    description: String? = null,
) = Icon(icon, description, Modifier.size(size), color)
