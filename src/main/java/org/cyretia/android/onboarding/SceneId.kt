/*
 * Names the film's scenes. Spots indexes its per-scene root array by each entry's ordinal.
 */
package org.cyretia.android.onboarding

enum class SceneId { TG, WA, SMS, FB, GRP, HOME }
