/*
 * Registration reply; client errors give success false and an empty failInfo.
 */
package fi.brarobex.mobilecommunication

data class RegisterStatus(
    val success: Boolean,
    val failInfo: String
)
