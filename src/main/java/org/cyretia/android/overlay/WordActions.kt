/*
 * Carries out the choices offered for a flagged word. Session-only ignores live in a concurrent
 * set. Permanent additions and removals go to the personal dictionary. Checking can also be
 * switched off for an app, for a field kind or everywhere. isSuppressed joins the session set and
 * the dictionary, and ignore entries are stored and looked up through PersonalDict.key.
 */
package org.cyretia.android.overlay

import java.util.concurrent.ConcurrentHashMap
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.FieldKind
import org.cyretia.android.policy.FieldKindSwitches
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.WordSource

/**
 * The drawer's word actions.
 *
 * "Ignore once" lives here and not in [PersonalDict] because it's session-scoped.
 */
class WordActions(
    private val personalDict: PersonalDict,
    private val denylist: Denylist,
    private val pause: PauseController,
    private val fieldKinds: FieldKindSwitches? = null,
    private val saveDenylist: (Denylist) -> Unit = {},
) {
    // A concurrent key set lets adds and lookups come from different threads without locking.
    private val ignored: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Marks [word] as ignored-once, session-scoped. */
    fun ignoreOnce(word: String) {
        ignored.add(PersonalDict.key(word))
    }

    /** Clears the session ignore-once set. */
    fun clearIgnored() {
        ignored.clear()
    }

    fun addToDictionary(word: String) {
        personalDict.add(word, WordSource.DRAWER)
    }

    fun removeFromDictionary(word: String): Boolean = personalDict.remove(word)

    /** True when [word] is ignored for the session or already known. */
    fun isSuppressed(word: String): Boolean =
        ignored.contains(PersonalDict.key(word)) || personalDict.isKnown(word)

    fun turnOffForApp(packageName: String) {
        denylist.add(packageName)
        // The denylist is changed in place and then passed to saveDenylist, whose default does
        // nothing.
        saveDenylist(denylist)
    }

    /** Turns checking off for [fieldKind]; does nothing without field kind switches. */
    fun turnOffForFieldType(fieldKind: FieldKind) {
        fieldKinds?.turnOff(fieldKind)
    }

    /** True when checking is on for [fieldKind]; always on without field kind switches. */
    fun isFieldTypeOn(fieldKind: FieldKind): Boolean =
        fieldKinds?.isEnabled(fieldKind) ?: true

    fun turnOffEverywhere() {
        // Pauses with a deadline of half of Long.MAX_VALUE, far beyond any real timestamp.
        pause.pauseUntil(PauseController.FOREVER)
    }
}
