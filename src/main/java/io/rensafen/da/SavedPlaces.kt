/*
 * Lists the saved places with buttons to select or remove each one, and opens a dialog to save the
 * current place under a name. keep writes every change both to UiState.saved and to Store, so the
 * list survives a restart.
 */
package io.rensafen.da

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import io.rensafen.da.ComposableSingletonsMainActivityKt as L
import kotlinx.coroutines.CoroutineScope

/** The places kept under their own names: choose one, remove one, or save the current place. */
@Composable
fun SavedPlaces(scope: CoroutineScope) {
    val ctx = LocalContext.current
    // null while the dialog is closed; otherwise it holds the name being typed, starting from the
    // place's own name.
    var naming by remember { mutableStateOf<String?>(null) }
    fun keep(list: List<Place>) { UiState.saved = list; Store.setSaved(ctx, list) }
    UiState.saved.forEach { p ->
        Row {
            TextButton(onClick = { UiState.select(ctx, scope, p) }) { Text(p.name) }
            // Removes the first entry that is equal in name and coordinates.
            TextButton(onClick = { keep(UiState.saved - p) }, content = L.removeText)
        }
    }
    val place = UiState.place ?: return
    // Offered only once a place is chosen.
    Button(onClick = { naming = place.name }, content = L.saveLocationText)
    // Blank names are refused. The trimmed name goes onto a copy of the place, and the same spot
    // may be saved under several names.
    naming?.let { name ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = L.nameLocationTitle,
            text = { OutlinedTextField(name, { naming = it }, label = L.nameLabel, singleLine = true) },
            confirmButton = {
                Button(onClick = {
                    if (name.isNotBlank()) { keep(UiState.saved + place.copy(name = name.trim())); naming = null }
                }, content = L.saveText)
            },
            dismissButton = { TextButton(onClick = { naming = null }, content = L.cancelText) },
        )
    }
}
