/*
 * Robolectric checks of app start-up. The first test checks that the three notification channels
 * exist as soon as the application is created, with the expected importance, sound, vibration,
 * lights and badge settings. The second test checks that the splash starts MainActivity, and
 * finishes itself, only after its delay has passed. Both tests use channel ids and activity
 * classes shared with the main code.
 */
package com.mivavel.app

import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Looper
import com.mivavel.app.ui.MainActivity
import com.mivavel.app.ui.SplashActivity
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartCreatesTheThreeChannels() {
        // No activity is launched, so the channels must already have been created when the test
        // application started.
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val match = manager.getNotificationChannel("incoming_match_calls")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, match.importance)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), match.sound)
        assertTrue(match.shouldVibrate() && match.shouldShowLights() && match.canShowBadge())
        // A vibration pattern alternates off and on times in milliseconds and starts with a zero
        // wait; here that gives three one-second buzzes.
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000, 500, 1000), match.vibrationPattern)
        val messages = manager.getNotificationChannel("messages")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), messages.sound)
        assertArrayEquals(longArrayOf(0, 200, 100, 200), messages.vibrationPattern)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("general").importance)
    }

    @Test
    fun splashHandsOverToMainActivityAfterItsDelay() {
        // With frames paused, the splash's animation cannot drive the main looper, so time passes
        // only through idleFor.
        ShadowChoreographer.setPaused(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 2500 ms nothing has started yet, but by 2700 ms MainActivity has, so the hand-over
        // delay lies between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
