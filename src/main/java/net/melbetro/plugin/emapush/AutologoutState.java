package net.melbetro.plugin.emapush;

/**
 * Autologout state of the client, as reported to the backend.
 */
enum AutologoutState {
    /**
     * Constant names are sent verbatim to the backend as clientAutologoutState.
     */
    Unarmed,
    Armed,
    AboutToLogout
}
