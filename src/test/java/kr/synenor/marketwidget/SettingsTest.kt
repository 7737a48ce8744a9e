package kr.synenor.marketwidget

import android.app.Activity
import android.app.Application
import android.widget.Button
import android.widget.EditText
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun entries(activity: Activity) = views(activity.window.decorView).filterIsInstance<EditText>().single()

    @Test
    fun savingTheListStoresItForScriptsAndRefreshes() {
        initWorkManager(app)
        val activity = open()
        entries(activity).setText("서울 강남구\n\n  \n부산 해운대구\n")
        views(activity.window.decorView).filterIsInstance<Button>().single().performClick()
        assertEquals(listOf("서울 강남구", "부산 해운대구"), MarketData.mine(app))
        assertEquals("[\"서울 강남구\",\"부산 해운대구\"]", ServerEngine.input(app).getJSONArray("mine").toString())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates(app, "native-market-now"))
        assertEquals("서울 강남구\n부산 해운대구", entries(open()).text.toString())
    }
}
