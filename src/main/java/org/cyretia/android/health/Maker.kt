/*
 * Sorts a manufacturer string into one vendor-skin group by exact, case-insensitive brand match,
 * falling back to ANY.
 */
package org.cyretia.android.health

/**
 * The handset manufacturer, grouped by the vendor skin that decides how background work and
 * autostart are handled.
 *
 * A maker is a set of brand names, not one, because several brands ship the same firmware.
 */
enum class Maker(val brands: Set<String>) {

    ANY(emptySet()),

    SAMSUNG(setOf("samsung")),
    XIAOMI(setOf("xiaomi", "redmi", "poco")),
    HUAWEI(setOf("huawei", "honor")),
    OPPO(setOf("oppo", "realme")),
    VIVO(setOf("vivo", "iqoo")),
    TRANSSION(setOf("tecno", "infinix", "itel"));

    companion object {
        /** Maps a manufacturer string such as [android.os.Build.MANUFACTURER] to its maker, or [ANY]. */
        fun of(manufacturer: String?): Maker {
            val brand = manufacturer?.trim()?.lowercase() ?: return ANY
            // ANY has no brands, so it never matches and only comes back as the default; for
            // example " Redmi " trims and lowercases to redmi, which gives XIAOMI.
            return entries.firstOrNull { brand in it.brands } ?: ANY
        }
    }
}
