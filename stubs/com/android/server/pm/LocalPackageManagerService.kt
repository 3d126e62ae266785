// Stand-in for the system's package service ("package", an android.content.pm.IPackageManager),
// as far as the app calls it: clearApplicationUserData. This host publishes none. Registered by
// the start and by tests (ShadowServiceManager.addBinderService), never by the app.
package com.android.server.pm

import android.content.pm.IPackageDataObserver
import android.content.pm.IPackageManager
import android.content.pm.PackageManager
import com.android.server.serviceProxy

/**
 * clearApplicationUserData(packageName, observer, userId) clears a package that [packageManager]
 * knows, keeping which package was cleared for which user ([cleared]), and tells a given observer
 * whether it succeeded (false for a package it doesn't know).
 */
class LocalPackageManagerService(private val packageManager: PackageManager) {
    val cleared = mutableListOf<Pair<String, Int>>()

    val service: IPackageManager = serviceProxy(IPackageManager::class.java,
        "clearApplicationUserData" to { args ->
            val packageName = args[0] as String
            val known = try {
                packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (known) cleared += packageName to args[2] as Int
            (args[1] as IPackageDataObserver?)?.onRemoveCompleted(packageName, known)
        },
    )
}
