package kr.synenor.marketwidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val BUILT_IN_LINK = "↻ 서버에서 위젯 받기"

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

fun initWorkManager(app: Application) = WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

fun workStates(app: Application, name: String) =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun setUp() = initWorkManager(app)

    private fun save(code: String, results: JSONObject = JSONObject()) =
        File(app.filesDir, "server-widget.json").writeText(JSONObject().put("code", code).put("results", results).toString())

    private fun place(size: Class<out MarketWidgetProvider> = LargeWidgetProvider::class.java): View =
        widgets.getViewFor(widgets.createWidget(size, R.layout.remote_root))

    private fun find(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }

    private fun tap(root: View, text: String): Intent? {
        find(root, text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun placingEachSizeShowsTheBuiltInTreeAndSchedulesTheRefresh() {
        for (size in WidgetUpdater.components.values) {
            val shown = texts(place(size))
            assertEquals(3, shown.size)
            assertEquals(BUILT_IN_LINK, shown.last())
        }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates(app, "native-market-refresh"))
    }

    @Test
    fun savedScriptDrawsItsTree() {
        val served = File("stubs/widget-server/estate-widget")
        val logo = Base64.getEncoder().encodeToString(File(served, "data/logo.png").readBytes())
        save(File(served, "android/engine.js").readText(), JSONObject()
            .put("quotes", JSONObject().put("data", JSONObject(File(served, "data/quotes.json").readText())))
            .put("logo", JSONObject().put("data", logo)))
        val all = views(place())
        val shown = all.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("아파트 매매가", "서울", "12.4억", "▲0.3")))
        assertFalse(BUILT_IN_LINK in shown)
        val images = all.filterIsInstance<ImageView>()
        assertEquals(2, images.size)
        images.forEach { assertNotNull(it.drawable) }
        assertTrue(all.drop(1).any { it.id == R.id.container && it.background != null })
    }

    @Test
    fun failingScriptsFallBackToTheBuiltInTree() {
        for (code in listOf(
            "var widget = { render: function () { throw new Error('broken'); } };",
            "var widget = { render: function () { return { type: 'frame' }; } };",
        )) {
            save(code)
            assertEquals(BUILT_IN_LINK, texts(place()).last())
        }
    }

    @Test
    fun refreshLinkRunsTheRefreshNow() {
        tap(place(SmallWidgetProvider::class.java), BUILT_IN_LINK)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates(app, "native-market-now"))
    }

    @Test
    fun linksOpenOnlyHttpsAndSettingsOpensMainActivity() {
        save("""var widget = { render: function () { return { type: 'column', children: [
            { type: 'text', text: 'safe', action: { type: 'url', url: 'https://widget-server.example/a' } },
            { type: 'text', text: 'plain', action: { type: 'url', url: 'http://widget-server.example/a' } },
            { type: 'text', text: 'settings', action: { type: 'settings' } } ] }; } };""")
        val root = place()
        val opened = tap(root, "safe")!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://widget-server.example/a", opened.dataString)
        assertFalse(find(root, "plain").hasOnClickListeners())
        assertEquals(MainActivity::class.java.name, tap(root, "settings")!!.component!!.className)
    }
}
