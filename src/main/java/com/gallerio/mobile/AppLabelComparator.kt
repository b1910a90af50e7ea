/*
 * Orders apps by their visible label, lowercased with the root locale, so the order ignores case
 * and does not depend on the device language.
 */
package com.gallerio.mobile

import android.content.pm.ApplicationInfo
import java.util.Locale

class AppLabelComparator(
    private val activity: MainActivity,
) : Comparator<ApplicationInfo> {
    override fun compare(first: ApplicationInfo, second: ApplicationInfo): Int =
        compareValues(
            activity.packageManager.getApplicationLabel(first).toString().lowercase(Locale.ROOT),
            activity.packageManager.getApplicationLabel(second).toString().lowercase(Locale.ROOT),
        )
}
