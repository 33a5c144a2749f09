/*
 * Decides whether an accessibility event or node may be read, before any field content is touched.
 * It runs a fixed chain of skip checks and turns the first matching reason into false.
 * shouldHandle and shouldRead both send a package name and node through skipReason and then pass.
 * pass logs each skip reason at most once per interval, timed by the injected clock. lastLogged is
 * the only mutable state and is a concurrent map shared by every call. The companion holds pure,
 * device-free predicates for hint detection and private input types, which callers can also use on
 * their own.
 */
package org.cyretia.android.a11y

import android.text.InputType
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.ConcurrentHashMap
import org.cyretia.android.log.AppLog
import org.cyretia.android.policy.ConsentGuard
import org.cyretia.android.policy.Denylist

/**
 * Event-level gate. Decides whether an event/field may be read at all, *before* any probe data
 * is touched:
 *  - nothing is read without consent;
 *  - own package is never read (our own overlay/settings events are ignored);
 *  - system UI and denylisted packages are skipped;
 *  - password fields (`AccessibilityNodeInfo.isPassword`) and private input types are never read.
 *
 * Hardware-free: takes the package string and node so it unit-tests without a device.
 */
class EventGate(
    private val ownPackage: String,
    private val denylist: Denylist = Denylist(),
    private val consent: ConsentGuard? = null,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    // Rate-limit for skip logging: one line per reason per LOG_INTERVAL_MS.
    private val lastLogged = ConcurrentHashMap<String, Long>()

    /** True unless consent is present and withdrawn. */
    fun consentAllowed(): Boolean =
        pass(if (consent != null && !consent.isAllowed()) NO_CONSENT else null)

    /** True only if event-level checks imply this event/field may be read. */
    fun shouldHandle(event: AccessibilityEvent, focusedNode: AccessibilityNodeInfo?): Boolean {
        // The package comes from the event, but the password and input-type checks use the focused
        // node. When that node is null, those two checks are skipped and only the consent and
        // package rules apply.
        val pkg = event.packageName?.toString()
        return pass(skipReason(pkg, focusedNode))
    }

    /** Node-level gate: password fields and private input types are never read. */
    fun shouldRead(node: AccessibilityNodeInfo): Boolean {
        // Unlike shouldHandle, the package here comes from the node itself. Because the node is
        // never null, the password and input-type checks always run unless an earlier reason
        // matches.
        val pkg = node.packageName?.toString()
        return pass(skipReason(pkg, node))
    }

    /**
     * First matching skip reason in the order
     * consent → package → own package → system → denylist → password → private input,
     * or null when readable.
     */
    fun skipReason(pkg: String?, node: AccessibilityNodeInfo?): String? {
        // The branches are tried top to bottom and the first true one wins. So withdrawn consent
        // is reported even for a null package, and a password field in a denylisted app reports
        // "denylist" rather than "password".
        return when {
            consent != null && !consent.isAllowed() -> NO_CONSENT
            // After this branch pkg is smart-cast to a non-empty String, which the set and
            // denylist lookups below rely on.
            pkg.isNullOrEmpty() -> "no-package"
            pkg == ownPackage -> "own-package"
            pkg in SYSTEM_PACKAGES -> "system"
            denylist.contains(pkg) -> "denylist"
            // The node's own password flag is checked before, and apart from, its inputType bits.
            node != null && node.isPassword -> "password"
            // Non-text input (numbers, phone, dates) and private text variations are never read.
            node != null && isPrivateInputType(node.inputType) -> "input-type"
            else -> null
        }
    }

    /** false with a throttled per-reason debug log line when a reason is given. */
    private fun pass(reason: String?): Boolean {
        // A null reason means readable, so nothing is logged and the timestamp map is untouched.
        if (reason == null) return true
        val now = nowMs()
        val last = lastLogged[reason]
        // Each reason keeps its own timestamp. With LOG_INTERVAL_MS at 30000, "denylist" logged at
        // t=1000 stays silent until t=31000, while "password" can still log at t=2000.
        if (last == null || now - last >= LOG_INTERVAL_MS) {
            lastLogged[reason] = now
            AppLog.d(TAG, "skip reason=$reason")
        }
        // A skip always returns false, whether or not a log line was written.
        return false
    }

    companion object {
        /** System UI packages that are never read. */
        val SYSTEM_PACKAGES: Set<String> = setOf(
            "com.android.systemui",
            "com.android.settings",
        )

        /**
         * Minimum gap in milliseconds between two log lines for the same skip reason.
         */
        const val LOG_INTERVAL_MS = 30_000L

        /** Skip reason when consent is withdrawn. */
        const val NO_CONSENT = "no-consent"

        private const val TAG = "OromoA11y"

        /**
         * Telegram and its forks: a field showing its hint may report it as the text with no
         * hintText set, so [looksLikeHint] applies an extra package-keyed check here.
         */
        val HINT_AS_TEXT_PACKAGES: Set<String> = setOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta",
            "org.telegram.plus",
            "tw.nekomimi.nekogram",
            "xyz.nextalone.nagram",
            "com.exteragram.messenger",
            "it.owlgram.android",
            "uz.unnarsx.cherrygram",
        )

        /**
         * Pure hint predicate over plain signals, so it is unit-tested without a device.
         * A field looks like it shows its hint when:
         *   (1) the `isShowingHintText` flag is set, or
         *   (2) the text is non-empty and equals the non-empty hintText, or
         *   (3) in [HINT_AS_TEXT_PACKAGES], the text is non-empty, the hintText is empty and
         *       the selection is at 0 or unset.
         */
        fun looksLikeHint(
            text: CharSequence?,
            hintText: CharSequence?,
            showingHintFlag: Boolean,
            selectionStart: Int,
            selectionEnd: Int,
            packageName: String?,
        ): Boolean {
            // The platform flag wins outright, even when the text is empty or null.
            if (showingHintFlag) return true
            // Empty or null text never counts as a hint in the two checks below.
            if (text.isNullOrEmpty()) return false
            if (!hintText.isNullOrEmpty() && text.toString() == hintText.toString()) return true
            // This is the package-keyed fallback. For example, text "Message" with hintText null
            // and selection -1/-1 in a listed package gives true. The same field with the caret at
            // 3 gives false, and so does any package outside the set.
            return packageName in HINT_AS_TEXT_PACKAGES &&
                hintText.isNullOrEmpty() &&
                selectionStart <= 0 &&
                selectionEnd <= 0
        }

        /**
         * Adapts a live node to looksLikeHint. The package name is converted to a String so the
         * set lookup compares by value.
         */
        fun showsHint(node: AccessibilityNodeInfo): Boolean =
            looksLikeHint(
                text = node.text,
                hintText = node.hintText,
                showingHintFlag = node.isShowingHintText,
                selectionStart = node.textSelectionStart,
                selectionEnd = node.textSelectionEnd,
                packageName = node.packageName?.toString(),
            )

        // Text variations treated as private → skip (passwords, URIs, e-mail addresses).
        private val PRIVATE_TEXT_VARIATIONS: Set<Int> = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_URI,
        )

        /**
         * True for input types that are plain text but whose *variation* is sensitive (password /
         * URI / email). Numeric/phone/datetime *classes* are skipped wholesale. Normal text
         * (`TYPE_TEXT_VARIATION_NORMAL` / `SHORT_MESSAGE` …) is NOT private → readable.
         */
        fun isPrivateInputType(inputType: Int): Boolean {
            // InputType packs a class and a variation into separate bit fields, and the masks
            // split them. For example, TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD gives class
            // TEXT and variation PASSWORD, so the result is true.
            val cls = inputType and InputType.TYPE_MASK_CLASS
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            // Variations are compared only for the text class. Number, phone and datetime classes
            // are private outright, and any other class, including zero, is readable.
            return when (cls) {
                InputType.TYPE_CLASS_TEXT -> variation in PRIVATE_TEXT_VARIATIONS
                InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_DATETIME -> true
                else -> false
            }
        }
    }
}
