package kr.synenor.marketwidget

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class EngineTest {
    private fun refused(what: String, block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
            return
        }
        fail("accepted: $what")
    }

    private fun plan(sources: String) =
        "var widget = { plan: function () { return { sources: $sources }; }, render: function () { return { type: 'column' }; } };"

    private fun nested(depth: Int): JSONObject =
        if (depth == 0) JSONObject().put("type", "text") else JSONObject().put("type", "column").put("children", JSONArray().put(nested(depth - 1)))

    @Test
    fun callRunsOnlyPlanAndRenderInABoundedSandbox() {
        val input = JSONObject().put("api", 2)
        assertEquals(2, ServerEngine.call("var widget = { plan: function (i) { return { api: i.api }; } };", "plan", input).getInt("api"))
        refused("long code") { ServerEngine.call(" ".repeat(256_001), "plan", input) }
        refused("other method") { ServerEngine.call("var widget = { toString: function () { return {}; } };", "toString", input) }
        refused("Java access") { ServerEngine.call("var widget = { plan: function () { return { p: String(java.lang.System.getProperty('user.home')) }; } };", "plan", input) }
        refused("endless loop") { ServerEngine.call("var widget = { plan: function () { for (;;) {} } };", "plan", input) }
        refused("deep recursion") { ServerEngine.call("function f(n) { return f(n + 1) + 1; } var widget = { plan: function () { return { n: f(0) }; } };", "plan", input) }
    }

    @Test
    fun validateRefusesPlansOutsideTheRules() {
        val input = JSONObject().put("results", JSONObject()).put("mine", JSONArray())
        ServerEngine.validate(plan("[{ id: 'a.b=c^d-e_1', urls: ['https://x.example/1', 'https://x.example/2', 'https://x.example/3'] }]"), input)
        refused("25 sources") { ServerEngine.validate(plan("Array.apply(null, Array(25)).map(function (_, i) { return { id: 's' + i, urls: ['https://x.example/'] }; })"), input) }
        refused("duplicate id") { ServerEngine.validate(plan("[{ id: 'a', urls: ['https://x.example/'] }, { id: 'a', urls: ['https://x.example/'] }]"), input) }
        refused("bad id") { ServerEngine.validate(plan("[{ id: 'a/b', urls: ['https://x.example/'] }]"), input) }
        refused("no url") { ServerEngine.validate(plan("[{ id: 'a', urls: [] }]"), input) }
        refused("4 urls") { ServerEngine.validate(plan("[{ id: 'a', urls: ['https://x.example/1', 'https://x.example/2', 'https://x.example/3', 'https://x.example/4'] }]"), input) }
        refused("http url") { ServerEngine.validate(plan("[{ id: 'a', urls: ['http://x.example/'] }]"), input) }
        refused("bad tree") { ServerEngine.validate("var widget = { plan: function () { return { sources: [] }; }, render: function () { return { type: 'frame' }; } };", input) }
    }

    @Test
    fun validateTreeRefusesTreesOutsideTheRules() {
        ServerEngine.validateTree(nested(12))
        val wide = JSONArray()
        repeat(249) { wide.put(JSONObject().put("type", "text").put("text", "x".repeat(2_000))) }
        ServerEngine.validateTree(JSONObject().put("type", "row").put("children", wide))
        refused("251 nodes") { ServerEngine.validateTree(JSONObject().put("type", "row").put("children", JSONArray(wide.toString()).put(JSONObject().put("type", "chart")))) }
        refused("depth 13") { ServerEngine.validateTree(nested(13)) }
        refused("unknown type") { ServerEngine.validateTree(JSONObject().put("type", "frame")) }
        refused("long text") { ServerEngine.validateTree(JSONObject().put("type", "text").put("text", "x".repeat(2_001))) }
    }
}
