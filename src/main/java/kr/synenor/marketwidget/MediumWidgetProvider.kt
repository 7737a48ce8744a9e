/*
 * Medium-size widget provider; MarketWidgetProvider supplies all behavior, given
 * WidgetSize.MEDIUM.
 */
package kr.synenor.marketwidget

class MediumWidgetProvider : MarketWidgetProvider(WidgetSize.MEDIUM)
