package app.zalrevel.android.players.multiview

/**
 * Rol de un slot del Multiview.
 */
enum class MultiviewPlayerRole {
    /** Pantalla principal. */
    MAIN,

    /** Vista previa. */
    PREVIEW,

    /** Slot desactivado. */
    DISABLED,
}
