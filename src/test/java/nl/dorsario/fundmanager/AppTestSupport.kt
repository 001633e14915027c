/*
 * Helpers shared by the Robolectric tests: a rule wrapper that isolates each test, the application
 * context, direct seeding of residents, and a wait for text on screen. Seeding writes through
 * AppDatabase.get into whichever database is active. The screens show the new rows only after
 * their flows emit, which is why tests follow seeding with waitForText.
 */
package nl.dorsario.fundmanager

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.AppDatabase
import nl.dorsario.fundmanager.data.Resident

/**
 * Wraps [rule] for a test of its own: the view-model factory's cached Application (a static, so it
 * outlives Robolectric's per-test Application) is dropped before, and the database closed after.
 */
fun isolated(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // Clears the static field by reflection, so the next factory use is built against this test's
    // Application.
    override fun before() {
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    // As the outer rule, this runs after the wrapped rule has finished, so the activity is torn
    // down before its database is closed.
    override fun after() = AppDatabase.close()
}).around(rule)

/**
 * A getter, so every read returns the current test's Application context.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/** Stores a resident in a new apartment of the active database, as the app would, and returns its id. */
fun storeResident(name: String, apartment: String, agreed: Double = 0.0): Long = runBlocking {
    // The apartment insert returns the new row id, which becomes the resident's apartmentId. The
    // resident insert's id is the function's result.
    val db = AppDatabase.get(context)
    val apartmentId = db.apartmentDao().insert(Apartment(number = apartment))
    db.residentDao().insert(Resident(name = name, apartmentId = apartmentId, agreedTotal = agreed))
}

/** Waits for the database's threads until [text] shows, or gone is true and it no longer shows. */
fun ComposeTestRule.waitForText(text: String, gone: Boolean = false, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() == gone }
