/*
 * Tests the Debts and Cleaner tabs and the top bar's export, import and database-switch menu items
 * against the running activity. File pickers are answered through Robolectric's shadow of the
 * activity, and data is seeded straight into the active database. The database tests check both
 * the name shown on screen and the view model or DAO behind it, so the screen and the storage must
 * switch together.
 */
package nl.dorsario.fundmanager

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.dorsario.fundmanager.data.AppDatabase
import nl.dorsario.fundmanager.data.Payment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FundTabsAndDatabaseMenuTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = isolated(compose)

    /** Chooses [item] in the top bar's menu and answers its file picker with [uri], as the system would. */
    private fun pick(item: String, uri: Uri) {
        // Opens the menu and chooses the item.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
        // Lets the click start the picker before the started intent is looked up.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Answers the exact intent the activity started, with RESULT_OK and the uri as the result
        // data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Every payment gets the same date; only the amounts matter to the debt report.
     */
    private fun pay(residentId: Long, amount: Double) = runBlocking {
        AppDatabase.get(context).paymentDao().insert(Payment(residentId = residentId, payDate = "2026-01-01", amount = amount))
    }

    @Test
    fun debtsTabAndCsvExportShowEachResidentsDebt() {
        // The name holds a comma and quotes to exercise CSV quoting. Apartment 2 agrees 50 and
        // pays 80, a debt of -30; apartment 10 agrees 100 and pays 30.50, a debt of 69.50.
        pay(storeResident("Smith, \"Jo\"", "2", agreed = 50.0), 80.0)
        pay(storeResident("Bob", "10", agreed = 100.0), 30.5)
        compose.onNodeWithText("Debts").performClick()
        // The total is 69.50, not 39.50: the overpayment adds nothing instead of subtracting 30.
        compose.waitForText("Total debt: 69.50")
        // Rows come in apartment order, 2 before 10.
        compose.waitForText("2  Smith, \"Jo\"  agreed 50.00  paid 80.00  debt -30.00")
        compose.waitForText("10  Bob  agreed 100.00  paid 30.50  debt 69.50")

        // The export goes to a file uri in the cache directory so that it can be read back.
        val csv = File(context.cacheDir, "debtors.csv")
        pick("Export debtors CSV", Uri.fromFile(csv))
        compose.waitForText("Debtors exported")
        // A field with a comma or quote is wrapped in quotes with its inner quotes doubled, and
        // amounts keep two decimals, including the negative debt.
        assertEquals(
            listOf("Apartment,Resident,Agreed,Paid,Debt", "2,\"Smith, \"\"Jo\"\"\",50.00,80.00,-30.00", "10,Bob,100.00,30.50,69.50"),
            csv.readLines()
        )
    }

    @Test
    fun cleanerPayoutsAreAddedNewestFirstAndDeleted() {
        compose.onNodeWithText("Cleaner").performClick()
        // Added oldest first, so the ordering checked below cannot come from insertion order
        // alone.
        for ((date, amount) in listOf("2026-01-10" to "20", "2026-02-10" to "25")) {
            compose.onNodeWithText("Date").performTextReplacement(date)
            compose.onNodeWithText("Amount").performTextReplacement(amount)
            compose.onNodeWithText("Add").performClick()
            // Matched as a substring, since an empty note follows the amount.
            compose.waitForText("$date  $amount.00", substring = true)
        }
        val top = { text: String -> compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means higher on screen.
        assertTrue("newest first", top("2026-02-10  25.00") < top("2026-01-10  20.00"))
        // Index 0 is the top row, the newest payout.
        compose.onAllNodesWithContentDescription("Delete payout")[0].performClick()
        compose.waitForText("2026-02-10  25.00", gone = true, substring = true)
        compose.onNodeWithText("2026-01-10  20.00", substring = true).assertIsDisplayed()
    }

    @Test
    fun anExportedDatabaseImportedAgainBecomesActiveAndIsRememberedUntilTheBundledOneIsChosen() {
        // Only Alice is in the exported file, and Bob is added after the export, so Bob shows
        // which database is active.
        storeResident("Alice", "2")
        val backup = File(context.cacheDir, "backup.db")
        pick("Export database", Uri.fromFile(backup))
        compose.waitForText("Database exported")
        storeResident("Bob", "3")
        compose.waitForText("Bob")

        pick("Import database", Uri.fromFile(backup))
        compose.waitForText("Database switched to", substring = true)
        // The imported database's name, read from AppDatabase, must be the one shown on screen.
        val imported = AppDatabase.activeConfig().name
        compose.onNodeWithText(imported).assertIsDisplayed()
        compose.waitForText("Bob", gone = true)
        compose.waitForText("Alice")
        // A newly built MainVM reports the same database, so the choice outlives the activity's
        // own view model.
        assertEquals(imported, MainVM(context as Application).databaseConfig.value.name)

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Use bundled database").performClick()
        // Switching back shows the bundled file's name again, and Bob, who was stored there.
        compose.waitForText("fund_manager.db")
        compose.waitForText("Bob")
    }

    @Test
    fun aFailedImportKeepsThePreviousDatabase() {
        storeResident("Alice", "2")
        // A content uri that no provider serves makes the import fail through the menu.
        pick("Import database", Uri.parse("content://nowhere/missing.db"))
        compose.waitForText("Import failed: ", substring = true)
        compose.onNodeWithText("fund_manager.db").assertIsDisplayed()
        compose.waitForText("Alice")

        val vm = ViewModelProvider(compose.activity)[MainVM::class.java]
        val missing = Uri.fromFile(File(context.cacheDir, "missing.db"))
        // Calling importDatabase directly with a file that does not exist must throw, and the
        // stored residents must stay exactly Alice.
        assertThrows(Exception::class.java) { runBlocking { vm.importDatabase(missing, context.contentResolver, "fund_manager.db") } }
        assertEquals(listOf("Alice"), runBlocking { AppDatabase.get(context).residentDao().residentsSorted().first() }.map { it.name })
    }
}
