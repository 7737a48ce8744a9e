/*
 * Turns a JSON node tree into RemoteViews for the home-screen widgets. render reads the saved
 * state from ServerStore and runs the stored code's "render" through ServerEngine, passing the
 * widget size and dimensions. It validates the returned tree and converts it with tree. If no code
 * is stored or any step throws, a built-in fallback tree is drawn instead. tree picks a layout for
 * each node type and applies the shared styling (padding, background, surface, click action) to
 * one view id. It then fills in text, a chart bitmap or a downsampled image, or recurses into
 * children.
 */
package kr.synenor.marketwidget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.util.TypedValue
import android.widget.RemoteViews

import org.json.JSONArray
import org.json.JSONObject

object ServerWidget {
    /**
     * Any parse failure, including an empty or malformed string, yields fallback, which is white
     * unless the caller passes another color.
     */
    private fun col(s: String, fallback: Int = Color.WHITE): Int {
        return try { Color.parseColor(s) } catch (_: Exception) { fallback }
    }

    /**
     * Returns null when the node has no "action" object or the type is unknown, so the view gets
     * no click handler.
     */
    private fun action(c: Context, node: JSONObject): PendingIntent? {
        val a = node.optJSONObject("action") ?: return null
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return when (a.optString("type")) {
            "url" -> {
                val uri = Uri.parse(a.optString("url"))
                // Only https URLs open; other schemes, and URLs with no scheme, give no action.
                if (uri.scheme != "https") return null
                PendingIntent.getActivity(c, 0, Intent(Intent.ACTION_VIEW, uri), flags)
            }
            "refresh" -> PendingIntent.getBroadcast(
                c,
                100,
                Intent(c, SmallWidgetProvider::class.java).setAction("kr.synenor.estatewidget.REFRESH"),
                flags,
            )
            "settings" -> PendingIntent.getActivity(c, 101, Intent(c, MainActivity::class.java), flags)
            else -> null
        }
    }

    /**
     * Draws at most three series of up to 1000 points each as polylines on a 640x128 bitmap, all
     * sharing one vertical scale.
     */
    private fun chart(node: JSONObject): Bitmap {
        val allSeries = node.optJSONArray("series") ?: JSONArray()
        val series = (0 until minOf(allSeries.length(), 3)).map { i ->
            val item = allSeries.getJSONObject(i)
            val values = item.optJSONArray("values") ?: JSONArray()
            // Missing or non-numeric values become NaN, which later breaks the line instead of
            // being plotted.
            item.optString("color", "#DFE6F2") to
                (0 until minOf(values.length(), 1000)).map { values.optDouble(it, Double.NaN) }
        }
        // Only finite values set the scale; with none, min is 0 and span is 1.
        val values = series.flatMap { it.second }.filter { it.isFinite() }
        val min = values.minOrNull() ?: 0.0
        // The floor keeps flat data from dividing by zero; values 10..20 give min 10 and span 10.
        val span = ((values.maxOrNull() ?: 1.0) - min).coerceAtLeast(0.00001)
        val bitmap = Bitmap.createBitmap(640, 128, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
        }
        for ((color, data) in series) {
            val path = Path()
            var drawing = false
            data.forEachIndexed { i, value ->
                if (!value.isFinite()) {
                    drawing = false
                    return@forEachIndexed
                }
                // x spreads points over 4..636, e.g. 5 points: i=2 gives 2*632/4+4 = 320; a single
                // point sits at x=4 because the divisor is floored at 1.
                val x = i * 632f / (data.size - 1).coerceAtLeast(1) + 4f
                // Flips the scale so min lands at y=120 and max at y=8; with min 10 and span 10,
                // value 15 gives 120-0.5*112 = 64.
                val y = (120 - (value - min) / span * 112).toFloat()
                if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
                drawing = true
            }
            paint.color = col(color)
            canvas.drawPath(path, paint)
        }
        return bitmap
    }

    /**
     * parentRow selects flex-text and cell layouts for nodes inside a row, and root selects the
     * root layout. Any type other than text, chart or image is built as a container.
     */
    fun tree(c: Context, node: JSONObject, parentRow: Boolean = false, root: Boolean = false): RemoteViews {
        val type = node.optString("type")
        val layout = when (type) {
            "row" ->
                if (node.optString("verticalAlign") == "top") R.layout.remote_row_top
                else R.layout.remote_row
            "text" -> {
                val align = node.optString("align")
                if (parentRow && node.optBoolean("flex")) {
                    when (align) {
                        "right" -> R.layout.remote_flex_text_end
                        "center" -> R.layout.remote_flex_text_center
                        else -> R.layout.remote_flex_text
                    }
                } else {
                    when (align) {
                        "right" -> R.layout.remote_text_end
                        "center" -> R.layout.remote_text_center
                        else -> R.layout.remote_text
                    }
                }
            }
            "chart" -> R.layout.remote_chart
            "image" -> R.layout.remote_image
            else -> if (root) R.layout.remote_root else if (parentRow) R.layout.remote_cell else R.layout.remote_column
        }
        val views = RemoteViews(c.packageName, layout)
        // Leaf types are styled through R.id.content and containers through R.id.container; every
        // setter below uses this id.
        val id = when (type) {
            "text", "chart", "image" -> R.id.content
            else -> R.id.container
        }
        // Padding applies only with exactly four entries, passed as left, top, right, bottom, each
        // clamped by dp.
        node.optJSONArray("padding")?.takeIf { it.length() == 4 }?.let {
            views.setViewPadding(id, dp(c, it.optInt(0)), dp(c, it.optInt(1)), dp(c, it.optInt(2)), dp(c, it.optInt(3)))
        }
        if (node.has("background")) {
            views.setInt(id, "setBackgroundColor", col(node.optString("background"), Color.TRANSPARENT))
        }
        val surface = when (node.optString("surface")) {
            "card" -> R.drawable.surface_card
            "group" -> R.drawable.surface_group
            "mine" -> R.drawable.surface_mine
            "notice" -> R.drawable.surface_notice
            "quote" -> R.drawable.surface_quote
            else -> 0
        }
        // Set after the background color, so when both are given the surface drawable replaces the
        // color.
        if (surface != 0) views.setInt(id, "setBackgroundResource", surface)
        action(c, node)?.let { views.setOnClickPendingIntent(id, it) }

        when (type) {
            "text" -> {
                val text = SpannableString(node.optString("text"))
                if (node.optBoolean("bold")) text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                views.setTextViewText(id, text)
                views.setTextColor(id, col(node.optString("color", "#F2F4F8")))
                // Size is clamped to 8..40 sp with a default of 12; the following line clamps the
                // line count to 1..6 with a default of 1.
                views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, node.optDouble("size", 12.0).toFloat().coerceIn(8f, 40f))
                views.setInt(id, "setMaxLines", node.optInt("lines", 1).coerceIn(1, 6))
            }
            "chart" -> {
                views.setImageViewBitmap(id, chart(node))
                views.setContentDescription(id, node.optString("description", "시세 그래프"))
            }
            "image" -> {
                val encoded = node.optString("base64")
                // Empty strings and strings over 350,000 characters leave the image unset. Invalid
                // Base64 makes decode throw out of tree, and render catches that and uses its
                // fallback.
                if (encoded.length in 1..350_000) {
                    val bytes = Base64.decode(encoded, Base64.DEFAULT)
                    // The first decode reads only the bounds. The sample size then doubles until
                    // both sides are at most 96, e.g. 400x300 goes to sample 8, about 50x37. If
                    // the bounds can't be read, outWidth is -1, sample stays 1 and the real decode
                    // returns null.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    var sample = 1
                    while (options.outWidth / sample > 96 || options.outHeight / sample > 96) sample *= 2
                    options.inJustDecodeBounds = false
                    options.inSampleSize = sample
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                        ?.let { views.setImageViewBitmap(id, it) }
                }
            }
            else -> {
                // Clears the container before adding children; a child is told it is in a row only
                // when this node's type is "row".
                views.removeAllViews(id)
                val children = node.optJSONArray("children") ?: JSONArray()
                for (i in 0 until children.length()) {
                    views.addView(id, tree(c, children.getJSONObject(i), type == "row"))
                }
            }
        }
        return views
    }

    /**
     * Clamps to 0..40 before scaling by density and truncating, e.g. 12 at density 2.75 gives 33
     * px.
     */
    private fun dp(c: Context, n: Int): Int =
        (n.coerceIn(0, 40) * c.resources.displayMetrics.density).toInt()

    fun render(c: Context, size: WidgetSize, width: Int, height: Int): RemoteViews {
        val saved = ServerStore.read(c)
        val code = saved.optString("code")
        return try {
            if (code.isNotBlank()) {
                // Adds the saved "codeSaved" flag and the store's "updated" time as lastRefresh to
                // the engine input.
                val input = ServerEngine
                    .input(c, size, width, height, saved.optJSONObject("results") ?: JSONObject())
                    .put("codeSaved", saved.optBoolean("codeSaved"))
                    .put("lastRefresh", saved.optLong("updated"))
                val result = ServerEngine.call(code, "render", input)
                ServerEngine.validateTree(result)
                tree(c, result, root = true)
            } else null
        } catch (_: Exception) {
            // Blank code or any failure in the call, validation or build ends up here, and the
            // fixed three-text column is drawn; its last line fires the refresh action.
            null
        } ?: tree(
            c,
            JSONObject(
                """{"type":"column","padding":[12,12,12,12],"children":[{"type":"text","text":"고라니 부동산종합","bold":true},{"type":"text","text":"처음 한 번은 인터넷이 필요해요","size":11},{"type":"text","text":"↻ 서버에서 위젯 받기","padding":[0,12,0,12],"action":{"type":"refresh"}}]}"""
            ),
            root = true,
        )
    }
}
