/*
 * The three widget sizes; WidgetUpdater maps each to its provider class.
 */
package kr.synenor.marketwidget

enum class WidgetSize { SMALL, MEDIUM, LARGE }
