/*
 * Plain two-constant enum; callers compare or switch on its values.
 */
package fi.brarobex.mobilecommunication

/**
 * Kind of identifier the service hands out: a 64-bit ID or a dynamic ID.
 */
enum class UuidType {
    Id64Bit,
    DynamicId
}
