/*
 * One entry of the first-run permission list (PermissionSpecs.PERMISSIONS): the runtime
 * permissions it asks for together (none for the overlay entry), its title and rationale, whether
 * the service needs it, and the mark shown beside it.
 */
package es.valbelor.bikeradar.ui

class PermissionSpec(
    val permissions: List<String>,
    val titleRes: Int,
    val rationaleRes: Int,
    val required: Boolean,
    val markRes: Int?,
)
