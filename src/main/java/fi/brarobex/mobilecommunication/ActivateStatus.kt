/*
 * The reply from the host's activate call; the two nullable fields are null in the client's own
 * failure results.
 */
package fi.brarobex.mobilecommunication

data class ActivateStatus(
    val success: Boolean,
    val token: String,
    val uuidFromHost: String,
    val applicationId: String,
    val encryptionKey: String,
    val hostName: String,
    val errorCode: ActivateErrorCode,
    val uuidType: UuidType?,
    val uuidLengthInBits: Int?

)
