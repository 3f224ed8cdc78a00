/*
 * Supplies the text inputs for the HA screens: a shared monospace style, one color palette, a
 * plain URL field and a masked token field, plus a helper that empties a token state. Both fields
 * use haFieldColors and HaFieldTextStyle so they look the same, and both read LocalBrColors, so
 * they must be composed where that local is provided. The URL field is driven by a String value
 * and callback. The token field keeps its text in a caller-held TextFieldState, which
 * TokenTextSaver can save and restore and forget can empty.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.foundation.text.input.clearText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.editableText
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/**
 * Shared HA-screen chrome: the single source of truth for the
 * [OutlinedTextField] palette ([haFieldColors]) and the monospace
 * URL / token inputs ([HaUrlInput] / [HaTokenInput]).
 */

val HaFieldTextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

/** Persist the connection token as plain text. */
val TokenTextSaver = Saver<TextFieldState, String>(
    save = { it.text.toString() },
    restore = { TextFieldState(initialText = it) },
)

/** OutlinedTextField colors using the bgElev1 / hairline2 palette. */
@Composable
fun haFieldColors(): TextFieldColors {
    // Colors are read from the composition local each time this is called, so the palette follows
    // whatever LocalBrColors provides where the field is composed.
    val br = LocalBrColors.current
    // Only the text, container, cursor and border colors for the focused and unfocused states are
    // set; disabled, error and other states keep the Material defaults.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = br.fg,
        unfocusedTextColor = br.fg,
        focusedContainerColor = br.bgElev1,
        unfocusedContainerColor = br.bgElev1,
        cursorColor = br.brand,
        focusedBorderColor = br.brand,
        unfocusedBorderColor = br.hairline2,
    )
}

/** Monospace HA URL input. */
@Composable
fun HaUrlInput(value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    // With singleLine and ImeAction.Next, the keyboard action moves onward instead of adding a
    // newline; the Uri keyboard type only shapes the soft keyboard, and nothing here checks the
    // URL text.
    OutlinedTextField(
        textStyle = HaFieldTextStyle,
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text("http://homeassistant.local:8123", color = LocalBrColors.current.fgDim) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
        singleLine = true, colors = haFieldColors(),
    )
}

/**
 * Masked / revealed HA token input backed by a [TextFieldState]. While hidden
 * the field is obfuscated and its *semantics* carry a dot mask of the same
 * length (via [editableText]), so screen readers never speak the raw token;
 * while revealed it is a normal visible edit. The trailing eye-icon button
 * toggles visibility and uses [showLabel] / [hideLabel] as its
 * contentDescription.
 */
@Composable
fun HaTokenInput(
    state: TextFieldState,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
    showLabel: String,
    hideLabel: String,
    modifier: Modifier,
) {
    val br = LocalBrColors.current
    // The mask is rebuilt on every recomposition from the current length, so a 40-character token
    // gives 40 dots; while visible it is null and the semantics block adds nothing.
    val maskedSemantic = if (visible) null else "•".repeat(state.text.length)
    OutlinedSecureTextField(
        state = state,
        modifier = modifier.semantics(mergeDescendants = false) {
            if (maskedSemantic != null) {
                editableText = androidx.compose.ui.text.AnnotatedString(maskedSemantic)
            }
        },
        textStyle = HaFieldTextStyle,
        placeholder = { Text("eyJ0eXAiOiJKV1QiLCJh…", color = br.fgDim) },
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                // The icon shows the action a tap will take: VisibilityOff while the token is
                // shown, Visibility while it is hidden, each with the matching label.
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) hideLabel else showLabel,
                    tint = br.fgMuted,
                )
            }
        },
        textObfuscationMode = if (visible) TextObfuscationMode.Visible else TextObfuscationMode.Hidden,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        colors = haFieldColors(),
    )
}

/** Clear the field AND drop its undo history so cleared secrets are not
 *  recoverable via undo. */
@OptIn(ExperimentalFoundationApi::class)
fun TextFieldState.forget() {
    clearText()
    // This runs after clearText because the clearing is itself an edit in the history; clearing
    // the history first would leave that edit there to undo.
    undoState.clearHistory()
}
