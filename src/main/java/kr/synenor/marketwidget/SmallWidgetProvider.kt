/*
 * Widget provider bound to SMALL; the refresh action's broadcasts are sent here.
 */
package kr.synenor.marketwidget

class SmallWidgetProvider : MarketWidgetProvider(WidgetSize.SMALL)
