package com.belsatec.agent.settings

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun opensWithItsLayoutAndTheme() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = activity.findViewById<View>(com.belsatec.agent.R.id.topBar)
        assertEquals(View.VISIBLE, root.visibility)
    }
}
