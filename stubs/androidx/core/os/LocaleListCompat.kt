/*
 * Stand-in for androidx.core.os.LocaleListCompat (androidx core is not served here): a wrapper
 * over the framework LocaleList with the members the app and AppCompatDelegate use.
 */
package androidx.core.os

import android.os.LocaleList
import java.util.Locale

class LocaleListCompat private constructor(private val list: LocaleList) {
    val isEmpty: Boolean get() = list.isEmpty

    operator fun get(index: Int): Locale? = list.get(index)

    /** The tags joined by commas, e.g. "om-ET,en"; empty for an empty list. */
    fun toLanguageTags(): String = list.toLanguageTags()

    fun unwrap(): LocaleList = list

    override fun equals(other: Any?): Boolean = other is LocaleListCompat && other.list == list

    override fun hashCode(): Int = list.hashCode()

    companion object {
        @JvmStatic
        fun getEmptyLocaleList(): LocaleListCompat = LocaleListCompat(LocaleList.getEmptyLocaleList())

        /** [list] is comma-separated BCP 47 tags; null or empty gives the empty list. */
        @JvmStatic
        fun forLanguageTags(list: String?): LocaleListCompat =
            LocaleListCompat(LocaleList.forLanguageTags(list.orEmpty()))
    }
}
