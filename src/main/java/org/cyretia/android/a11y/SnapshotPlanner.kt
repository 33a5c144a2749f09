/*
 * Turns one field snapshot into a decision: skip the field, show it as idle, or check a filtered
 * word list. The skip conditions are tested in the order paused, blocked, field type, so the
 * reason names the first one that applies. Otherwise the text is tokenized and WordList.of builds
 * the candidate words. Suppressed words are then removed, and a context window is taken for each
 * word that remains. iconFor maps each plan to an icon state, and shouldApply gates a finished
 * result.
 */
package org.cyretia.android.a11y

import org.cyretia.android.policy.ContextWindow
import org.cyretia.android.policy.FieldKind
import org.cyretia.android.policy.WordList
import org.cyretia.android.policy.contextWindow

object SnapshotPlanner {
    sealed interface Plan {
        /** The field's WordList plus each word's context window. */
        data class Check(val list: WordList, val contexts: Map<String, ContextWindow>) : Plan
        data class Skip(val reason: String) : Plan
        data class Idle(val reason: String) : Plan
    }

    enum class Icon { HIDE, IDLE, CHECK }

    /**
     * [isSuppressed] is also applied to context words. [typing] is forwarded to [WordList.of].
     */
    fun plan(
        s: FieldSnapshot,
        isSuppressed: (String) -> Boolean,
        isFieldTypeOn: (FieldKind) -> Boolean,
        paused: Boolean,
        blocked: Boolean,
        typing: Boolean,
    ): Plan {
        if (paused) return Plan.Skip("paused")
        if (blocked) return Plan.Skip("blocked")
        if (!isFieldTypeOn(FieldKind.of(s.className, s.multiLine))) return Plan.Skip("field-type-off")

        val tokens = Tokenizer.tokenize(s.text)
        // A negative selectionStart means there is no selection, so null is passed in place of a
        // range.
        val sel = IntRange(s.selectionStart, s.selectionEnd).takeIf { s.selectionStart >= 0 }
        val raw = WordList.of(tokens, s.packageName, sel, s.text, typing = typing)
        // words and langs are filtered by the same kept indices, so the two lists stay aligned
        // position by position.
        val keep = raw.words.indices.filterNot { isSuppressed(raw.words[it]) }
        val list = raw.copy(
            words = keep.map { raw.words[it] },
            langs = keep.map { raw.langs[it] },
        )
        // When no words were found, or all of them were suppressed, the field is idle rather than
        // skipped.
        if (list.words.isEmpty()) return Plan.Idle("no-words")

        // First occurrence per word; suppressed words are dropped from its context.
        val wanted = list.words.toHashSet()
        val seen = HashMap<String, ContextWindow>()
        // A word that repeats in the text keeps the window of its earliest token, because later
        // tokens with the same norm are already in seen.
        tokens.forEachIndexed { i, t ->
            if (t.norm in wanted && t.norm !in seen) {
                val c = contextWindow(tokens, i)
                seen[t.norm] = c.copy(
                    left = c.left.filterNot { isSuppressed(it) },
                    right = c.right.filterNot { isSuppressed(it) },
                )
            }
        }
        return Plan.Check(list, seen)
    }

    fun iconFor(plan: Plan): Icon = when (plan) {
        is Plan.Skip -> Icon.HIDE
        is Plan.Idle -> Icon.IDLE
        is Plan.Check -> Icon.CHECK
    }

    /** Apply a result only if still current, not paused/blocked, and [consented]. */
    fun shouldApply(
        stillCurrent: Boolean,
        paused: Boolean,
        blocked: Boolean,
        consented: Boolean = true,
    ): Boolean =
        stillCurrent && !paused && !blocked && consented
}
