/*
 * Stand-in for androidx.lifecycle's View extensions setViewTreeLifecycleOwner /
 * findViewTreeLifecycleOwner (Android-only; the desktop lifecycle jars lack them): the owner is
 * kept as a tag on the view, and found on the view or its nearest ancestor that has one.
 */
@file:JvmName("ViewTreeLifecycleOwner")

package androidx.lifecycle

import android.view.View

/** Tag key for the owner; above the range that View.setTag refuses, away from aapt's ids. */
private const val TAG_LIFECYCLE_OWNER = 0x7e000001

@JvmName("set")
fun View.setViewTreeLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
    setTag(TAG_LIFECYCLE_OWNER, lifecycleOwner)
}

@JvmName("get")
fun View.findViewTreeLifecycleOwner(): LifecycleOwner? {
    var view: View? = this
    while (view != null) {
        (view.getTag(TAG_LIFECYCLE_OWNER) as? LifecycleOwner)?.let { return it }
        view = view.parent as? View
    }
    return null
}
