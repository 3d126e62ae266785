/*
 * Three device tiers, declared from lowest to highest capability.
 */
package app.zalrevel.android.players.multiview

enum class MultiviewDeviceLevel { LOW_END, MID_RANGE, HIGH_END }
