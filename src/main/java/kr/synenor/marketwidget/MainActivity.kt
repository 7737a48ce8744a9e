package kr.synenor.marketwidget

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/**
 * The settings screen: the user's own list, one entry a line. Saving stores it and refreshes the
 * widgets.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mine = EditText(this).apply {
            hint = "내 관심 항목 (한 줄에 하나)"
            gravity = Gravity.TOP
            minLines = 6
            setText(MarketData.mine(this@MainActivity).joinToString("\n"))
        }
        val save = Button(this).apply {
            text = "저장"
            setOnClickListener {
                MarketData.saveMine(this@MainActivity, mine.text.toString())
                WidgetRefresh.now(this@MainActivity)
                Toast.makeText(this@MainActivity, "저장했어요", Toast.LENGTH_SHORT).show()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(mine)
            addView(save)
        })
    }
}
