@file:JvmName("DenylistKt")

package org.cyretia.android.policy

/**
 * Built-in default denylist. Seeded on a fresh install only; editable
 * afterwards from settings.
 */
val DEFAULT_DENYLIST: Set<String> = setOf(
    "cn.tydic.ethiopay",
    "prod.cbe.birr",
    "com.combanketh.mobilebanking",
    "com.cbe.superapp",
    "pegasus.project.awash.mobile.android.bundle.mobilebank",
    "com.sc.awashpay",
    "com.dashen.dashensuperapp",
    "com.boa.boaMobileBanking",
    "com.bunnabanksc.bunnamobile",
    "et.safaricom.mpesa.lifestyle",
    "com.paypal.android.p2pmobile",
    "com.google.android.apps.walletnfcrel",
)
