package kr.synenor.marketwidget

/**
 * Binds WidgetSize.LARGE to the shared MarketWidgetProvider base class.
 */
class LargeWidgetProvider : MarketWidgetProvider(WidgetSize.LARGE)
