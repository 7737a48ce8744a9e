package kr.synenor.marketwidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WidgetServer

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val served = File("target/widget-server")
    private lateinit var server: WidgetServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = File(served, "estate-widget/android/engine.js")
    private val quotes = File(served, "estate-widget/data/quotes.json")

    @Before
    fun setUp() {
        initWorkManager(app)
        served.deleteRecursively()
        File("stubs/widget-server").copyRecursively(served)
        // Started once the host has set up its security providers, which the JVM's default TLS context then uses.
        server = WidgetServer(served.absoluteFile.toPath())
    }

    @After
    fun stop() = server.stop()

    private fun saved() = ServerStore.read(app)

    private fun refresh() = runBlocking { ServerStore.refresh(app) }

    /** Runs the refresh as the refresh tap does: WidgetRefresh.now, then WorkManager runs the worker. */
    private fun refreshNow() {
        WidgetRefresh.now(app)
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("native-market-now").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (work.getWorkInfoById(id).get()!!.state.isFinished) return
            Thread.sleep(50)
        }
    }

    @Test
    fun workDownloadsTheScriptAndItsSourcesAndRedrawsTheWidgets() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(MediumWidgetProvider::class.java, R.layout.remote_root)
        refreshNow()
        val snapshot = saved()
        assertEquals(engine.readText(), snapshot.getString("code"))
        assertFalse(snapshot.getBoolean("codeSaved"))
        val results = snapshot.getJSONObject("results")
        assertEquals("아파트 매매가", results.getJSONObject("quotes").getJSONObject("data").getString("title"))
        assertFalse(results.getJSONObject("logo").getBoolean("stale"))
        assertTrue(results.getJSONObject("logo").getString("data").isNotEmpty())
        assertTrue("서울" in texts(widgets.getViewFor(id)))
    }

    @Test
    fun failedDownloadWithNoSavedScriptSavesNothing() {
        engine.delete()
        refreshNow()
        assertEquals(0, saved().length())
    }

    @Test
    fun refusedScriptKeepsThePreviousOne() {
        refresh()
        val previous = saved().getString("code")
        engine.writeText("""var widget = { plan: function () { return { sources: [
            { id: 'a', urls: ['https://widget-server.example/a'] }, { id: 'a', urls: ['https://widget-server.example/b'] } ] }; },
            render: function () { return { type: 'column' }; } };""")
        refresh()
        assertEquals(previous, saved().getString("code"))
        assertTrue(saved().getBoolean("codeSaved"))
    }

    @Test
    fun cachedSourceIsNotFetchedAgainWithinCacheSeconds() {
        refresh()
        val first = saved().getJSONObject("results").getJSONObject("quotes")
        quotes.delete()
        refresh()
        val second = saved().getJSONObject("results").getJSONObject("quotes")
        assertFalse(second.getBoolean("stale"))
        assertEquals(first.getLong("fetched"), second.getLong("fetched"))
    }

    @Test
    fun mirrorsAreTriedInTurnAndAllFailingKeepsTheCacheAsStale() {
        engine.writeText("""var widget = { plan: function () { return { sources: [ { id: 'q', urls: [
            'https://widget-server.example/missing.json', 'https://widget-server.example/estate-widget/data/quotes.json'] } ] }; },
            render: function () { return { type: 'column' }; } };""")
        refresh()
        val fresh = saved().getJSONObject("results").getJSONObject("q")
        assertFalse(fresh.getBoolean("stale"))
        quotes.delete()
        refresh()
        val stale = saved().getJSONObject("results").getJSONObject("q")
        assertTrue(stale.getBoolean("stale"))
        assertEquals(fresh.getJSONObject("data").toString(), stale.getJSONObject("data").toString())
    }
}
