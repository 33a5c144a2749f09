/*
 * Each sample pairs with the slug that selects it. Every slug is its constant's name in lowercase,
 * except `ALL_CLEAR`, whose slug is hyphenated.
 */
package org.cyretia.android.debug

/** Every drawer sample the catalog can render. */
enum class DrawerSample(val slug: String) {
    PEEK("peek"), EXPANDED("expanded"), WARN("warn"), UNKNOWN("unknown"),
    LOADING("loading"), FAILED("failed"), WRITING("writing"), APPLIED("applied"),
    STALE("stale"), REJECTED("rejected"),
    OFFLINE("offline"), PAUSED("paused"),
    NOTICE("notice"), TOAST("toast"),
    ALL_CLEAR("all-clear"),
}
