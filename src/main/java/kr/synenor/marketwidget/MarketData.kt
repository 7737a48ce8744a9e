package kr.synenor.marketwidget

import android.content.Context

/**
 * The user's own list, one entry a line, that every script input carries as "mine".
 */
object MarketData {
    private fun prefs(c: Context) = c.getSharedPreferences("market", Context.MODE_PRIVATE)

    fun mine(c: Context): List<String> =
        prefs(c).getString("mine", "").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }

    fun saveMine(c: Context, text: String) {
        prefs(c).edit().putString("mine", text).apply()
    }
}
