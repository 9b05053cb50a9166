/*
 * Draws a single-line search box inside a rounded glass strip. Its text is read from and written
 * back to the shared searchQuery state, so whoever holds that state sees each keystroke. A muted
 * placeholder naming the project sits behind the text field and disappears once anything is typed.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixGlass
import ai.belnenix.core.nativebridge.localizedText

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

// Animated search field of the project detail screen; the query lives in searchQuery.
internal class ProjectDetailSearchField(
    private val palette: BelnenixPalette,
    private val projectName: String,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // The 16dp padding before belnenixGlass sits outside what it draws and the 14dp padding
        // after it sits inside, so swapping their order changes the glass area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .height(40.dp)
                .belnenixGlass(20.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The search icon uses the same muted colour as the placeholder text.
            BelnenixIcon(BelnenixGlyph.SEARCH, palette.muted, size = 14.dp)
            // weight(1f) gives the text area all the width left after the icon and the 8dp gap.
            // The Box stacks the placeholder and the field on top of each other.
            Box(Modifier.weight(1f)) {
                // Placeholder shown while the query is empty.
                if (searchQuery.value.isEmpty()) {
                    // Both wordings passed to localizedText embed projectName.
                    BasicText(
                        localizedText("Search in $projectName", "\u5728 $projectName \u91cc\u627e"),
                        style = BelnenixTheme.t.footnote.copy(color = palette.muted),
                    )
                }
                // The field is drawn after the placeholder, so it sits on top and receives taps.
                // onValueChange writes each edit straight into searchQuery, which updates both the
                // field and the placeholder check.
                BasicTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    textStyle = BelnenixTheme.t.body.copy(color = palette.text),
                    cursorBrush = SolidColor(palette.violet),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
