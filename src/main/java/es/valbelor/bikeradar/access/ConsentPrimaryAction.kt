/*
 * The rule behind the consent screen's primary button: with both toggles off it revokes an
 * existing grant and does nothing for a first grant; with either toggle on it saves.
 */
package es.valbelor.bikeradar.access

enum class ConsentPrimaryAction { NOTHING, REVOKE, ALLOW }

fun consentPrimaryAction(hasCurrent: Boolean, read: Boolean, control: Boolean): ConsentPrimaryAction = when {
    read || control -> ConsentPrimaryAction.ALLOW
    hasCurrent -> ConsentPrimaryAction.REVOKE
    else -> ConsentPrimaryAction.NOTHING
}
