/*
 * Redraws every placed widget. updateAll finds the instance ids for each size's provider class and
 * hands each id to updateOne. updateOne reads the instance's minimum width and height from its
 * options, falling back by size to 150 or 320 wide and 170 or 350 tall. It then pushes the
 * RemoteViews built by ServerWidget.render.
 */
package kr.synenor.marketwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

object WidgetUpdater {
    val components: Map<WidgetSize, Class<out MarketWidgetProvider>> = mapOf(
        WidgetSize.SMALL to SmallWidgetProvider::class.java,
        WidgetSize.MEDIUM to MediumWidgetProvider::class.java,
        WidgetSize.LARGE to LargeWidgetProvider::class.java,
    )

    fun updateAll(c: Context) {
        val manager = AppWidgetManager.getInstance(c)
        for ((size, cls) in components) {
            for (id in manager.getAppWidgetIds(ComponentName(c, cls))) {
                updateOne(c, manager, id, size)
            }
        }
    }

    fun updateOne(c: Context, m: AppWidgetManager, id: Int, size: WidgetSize) {
        val options = m.getAppWidgetOptions(id)
        val width = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
            if (size == WidgetSize.SMALL) 150 else 320,
        )
        val height = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
            if (size == WidgetSize.LARGE) 350 else 170,
        )
        m.updateAppWidget(id, ServerWidget.render(c, size, width, height))
    }
}
