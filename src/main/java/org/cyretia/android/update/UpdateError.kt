package org.cyretia.android.update

/** Why an in-app update failed; each value has its own message in the update UI. */
enum class UpdateError {
    /** The download could not connect or broke off. */
    CONNECTION,
    /** The server answered with an error or sent no body. */
    SERVER,
    /** The file's size or SHA-256 is wrong, or the archive cannot be read. */
    DAMAGED,
    /** The archive is another package, or not newer than the installed version. */
    WRONG_FILE,
    /** The file could not be written or stored. */
    STORAGE,
    /** The installer refused or failed. */
    INSTALL,
}
