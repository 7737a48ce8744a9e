/*
 * Runs supplied widget JavaScript in a restricted Rhino interpreter and checks its output. input
 * builds the JSON object passed to the script. call evaluates the code, invokes widget.plan or
 * widget.render with that input, and parses the returned JSON. validate calls plan and checks the
 * requested sources, then calls render once per WidgetSize and passes each tree to validateTree.
 */
package kr.synenor.marketwidget

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.EvaluatorException
import org.mozilla.javascript.ScriptableObject

object ServerEngine {
    // Sandboxed interpreter: no Java access, bounded stack and instruction budget.
    private val factory = object : ContextFactory() {
        override fun makeContext(): Context = super.makeContext().apply {
            // Interpreted mode is required for instruction observation and the interpreter stack
            // limit.
            optimizationLevel = -1
            languageVersion = Context.VERSION_ES6
            instructionObserverThreshold = 10_000
            maximumInterpreterStackDepth = 128
            setClassShutter { false }
            putThreadLocal("budget", 2_000_000)
        }

        // Rhino calls this after roughly every 10,000 instructions; the 2,000,000 budget allows
        // about 200 calls before the script is aborted.
        override fun observeInstructionCount(cx: Context, count: Int) {
            val left = cx.getThreadLocal("budget") as Int - count
            if (left <= 0) throw EvaluatorException("위젯 코드 실행 한도 초과")
            cx.putThreadLocal("budget", left)
        }
    }

    fun input(c: android.content.Context, size: WidgetSize = WidgetSize.LARGE, width: Int = 320, height: Int = 580, results: JSONObject = JSONObject()): JSONObject = JSONObject()
        .put("api", 2)
        .put("size", size.name.lowercase())
        .put("width", width)
        .put("height", height)
        .put("now", System.currentTimeMillis())
        .put("mine", JSONArray(MarketData.mine(c)))
        .put("results", results)

    fun call(code: String, method: String, input: JSONObject): JSONObject {
        require(code.length <= 256_000)
        require(method == "plan" || method == "render")
        return factory.call { cx ->
            val scope = cx.initSafeStandardObjects()
            // Remove remaining Java bridge globals from the scope.
            listOf("Packages","java","javax","org","com","getClass","JavaAdapter","JavaImporter").forEach { ScriptableObject.deleteProperty(scope, it) }
            cx.evaluateString(scope, code, "server-widget.js", 1, null)
            // The input is quoted as a JS string literal, so it reaches the script as parsed data
            // rather than spliced code.
            val call = "JSON.stringify(widget.$method(JSON.parse(${JSONObject.quote(input.toString())})))"
            JSONObject(Context.toString(cx.evaluateString(scope, call, "call", 1, null)))
        }
    }

    fun validateTree(tree: JSONObject) {
        var count = 0
        fun visit(node: JSONObject, depth: Int) {
            // count is shared across the recursion, so the 250 limit covers the whole tree; the
            // root is depth 0, allowing 13 levels.
            require(++count <= 250 && depth <= 12)
            require(node.optString("type") in setOf("column", "row", "text", "chart", "image"))
            val c = node.optJSONArray("children") ?: JSONArray()
            repeat(c.length()) { visit(c.getJSONObject(it), depth + 1) }
            require(node.optString("text").length <= 2_000)
        }
        visit(tree, 0)
    }

    fun validate(code: String, input: JSONObject) {
        val requests = call(code, "plan", input).getJSONArray("sources")
        require(requests.length() <= 24)
        val ids = mutableSetOf<String>()
        repeat(requests.length()) {
            val item = requests.getJSONObject(it)
            // ids.add returns false for a repeated id, which fails the check.
            require(ids.add(item.getString("id")))
            require(Regex("[A-Za-z0-9_.=^\\-]{1,48}").matches(item.getString("id")))
            val urls = item.getJSONArray("urls")
            require(urls.length() in 1..3)
            repeat(urls.length()) { i -> require(URI(urls.getString(i)).scheme == "https") }
        }
        // Each size gets its own copy of input, e.g. SMALL 160x180, LARGE 320x580, any other size
        // 320x180.
        WidgetSize.values().forEach { size ->
            validateTree(call(code, "render", JSONObject(input.toString()).put("size", size.name.lowercase()).put("width", if (size == WidgetSize.SMALL) 160 else 320).put("height", if (size == WidgetSize.LARGE) 580 else 180)))
        }
    }
}
