package com.selbelor.meet.core

import android.content.Context

// Version installée, lue depuis le PackageManager.
object AppVersion {
    @Volatile var installed: String = "0"   // versionName, ex. "1.3.0"
    @Volatile var installedBuild: Int = 0   // versionCode / 10

    // Extraie les nombres d'une version ("1.3.0" -> [1, 3, 0]).
    fun numbers(s: String): List<Int> =
        s.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }

    // Compare deux versions numériquement : -1 si a < b, 0 si égale, 1 si a > b.
    fun compare(a: String, b: String): Int {
        // Any non-digit run splits, so "1.3.0-rc2" gives [1, 3, 0, 2].
        val na = numbers(a)
        val nb = numbers(b)
        // Missing parts count as 0, so "1.3" equals "1.3.0".
        for (i in 0 until maxOf(na.size, nb.size)) {
            val x = na.getOrElse(i) { 0 }
            val y = nb.getOrElse(i) { 0 }
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    fun load(context: Context) {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        installed = pi.versionName ?: "0"
        // Integer division drops the last digit: versionCode 1302 gives 130.
        installedBuild = (pi.longVersionCode / 10).toInt()
    }
}
