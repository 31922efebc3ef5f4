/*
 * Lists the two failure kinds a failed activation status can carry.
 */
package fi.brarobex.mobilecommunication

/**
 * Error code of an activation, read from the service's JSON by name.
 */
enum class ActivateErrorCode {
    RefusedOrNotFound,
    UnknownError
}
