/*
 * Tests the start screen: the bundled database's name and empty message, residents sorted by
 * apartment number, search by name or by number, and notes saved from a resident's card. Residents
 * are seeded straight into the database. Each check waits for the screen to show them, because
 * they arrive only when the flows emit.
 */
package nl.dorsario.fundmanager

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.dorsario.fundmanager.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class StartAndResidentsTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = isolated(compose)

    @Test
    fun startsOnResidentsListedByApartmentNumberAndSearchNarrowsThem() {
        // The bundled database's name shows at start, with the empty-list message below.
        compose.onNodeWithText("fund_manager.db").assertIsDisplayed()
        compose.onNodeWithText("No residents yet").assertIsDisplayed()
        storeResident("Bob", "10")
        storeResident("Alice", "2")
        compose.waitForText("Bob")
        compose.waitForText("Alice")
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // The sort is numeric: apartment 2 comes before 10, although "10" would come first as
        // text.
        assertTrue("apartment 2 comes before 10", top("Alice") < top("Bob"))

        // Lower-case "ali" finds Alice, so name search ignores case.
        compose.onNodeWithText("Search").performTextInput("ali")
        compose.waitForText("Bob", gone = true)
        compose.onNodeWithText("Alice").assertIsDisplayed()
        // The apartment number also matches a search.
        compose.onNodeWithText("Search").performTextReplacement("10")
        compose.waitForText("Alice", gone = true)
        compose.onNodeWithText("Bob").assertIsDisplayed()
        compose.onNodeWithText("Search").performTextReplacement("zed")
        // When nothing matches, the message quotes the query.
        compose.onNodeWithText("No residents match \"zed\"").assertIsDisplayed()
    }

    @Test
    fun notesSavedFromTheListAreStored() {
        storeResident("Alice", "2")
        compose.waitForText("Alice")
        // Only one card exists, so there is exactly one Notes field.
        compose.onNodeWithText("Notes").performTextInput("pays in cash")
        compose.onNodeWithText("Save notes").performClick()
        compose.waitForText("Resident saved")
        val stored = runBlocking { AppDatabase.get(context).residentDao().residentsSorted().first() }
        // The saved notes reach storage, not just the screen.
        assertEquals("pays in cash", stored.single().notes)
    }
}
