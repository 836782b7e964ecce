/*
 * Small Robolectric checks of helper types in the billing package, each test standing alone.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @Test
    fun persistedIntKeepsItsValueInThePreferences() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("p", Context.MODE_PRIVATE)
        // A key that is missing reads as 0.
        assertEquals(0, PersistedInt(preferences, "missing").value)
        preferences.edit().putInt("stored", 4).commit()
        val stored = PersistedInt(preferences, "stored")
        assertEquals(4, stored.value)
        // setValue(7.9) stores 7, dropping the fraction. A new PersistedInt over the same
        // preferences reads the 7 back, so the value lives in the preferences.
        stored.setValue(7.9)
        assertEquals(7, stored.value)
        assertEquals(7, PersistedInt(preferences, "stored").value)
    }

    @Test
    fun windowCutoutModeIsAlwaysOnSdk35() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        WindowCutoutHelper.applyCutoutMode(window)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun preBiddingIsKeyedWithoutRank() {
        val bidding: BiddingType = PreBidding.INSTANCE
        assertEquals("pre_bid", bidding.key)
        assertNull(bidding.rank)
        // A newly constructed PreBidding equals INSTANCE, so equality goes by type rather than
        // identity.
        assertEquals(PreBidding.INSTANCE, PreBidding())
        assertNotEquals(PreBidding.INSTANCE, Any())
    }

    @Test
    fun stateFlowWrapperHandsOnTheCurrentValue() = runBlocking {
        // first() returns the StateFlow's current value at once, with no need to wait for an
        // emission.
        assertEquals(5, StateFlowWrapper(MutableStateFlow(5)).first())
    }
}
