/*
 * Spots sizes its per-spot arrays from this entry count and indexes them by ordinal, so adding an
 * entry needs no other change there.
 */
package org.cyretia.android.onboarding

// Things on screen the film points at; each is measured where it is
// laid out (see Spots).
enum class Spot {
    TG_DISC, TG_FIELD, TG_WORD, TG_FIX, TG_SEND, TG_SENT, TG_BADGE,
    WA_FIX,
    SMS_IGNORE, SMS_WORD, SMS_SEND,
    FB_COUNT, FB_FIX, FB_ADD, FB_WORD1, FB_WORD2, FB_WORD3,
    GRP_DISC, GRP_MENU, GRP_PAUSE, GRP_LABEL,
    HOME_SWITCH, LOGO,
}
