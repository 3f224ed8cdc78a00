/*
 * Suspending helper that asks a BringIntoViewRequester to scroll its attached item into view.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scrolls the radio picker's current item into view.
 */
suspend fun bringRadioPickerIntoView(bringIntoViewRequester: BringIntoViewRequester) {
    bringIntoViewRequester.bringIntoView()
}
