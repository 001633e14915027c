/*
 * Drives the resident and payment dialogs through the real activity and checks every save, edit
 * and delete by what the screen shows afterwards. saveDialog types into fields found by their
 * labels and presses Save. It then waits for the confirming snackbar and checks that the dialog
 * title is gone. The isolated rule wraps the compose rule, so each test gets a fresh view-model
 * factory and a database closed afterwards.
 */
package nl.dorsario.fundmanager

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * h1000dp gives a tall screen, so the lazy lists compose more rows at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DialogsTest {
    /**
     * Not annotated as a rule itself; it runs only inside rules.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = isolated(compose)

    /** Types into the open dialog's fields, saves, and waits for a new snackbar; the dialog is closed by then. */
    private fun saveDialog(title: String, snackbar: String, vararg fields: Pair<String, String>) {
        // Replacement drops any preset text, so an edited field ends up holding exactly the given
        // value.
        fields.forEach { (label, value) -> compose.onNodeWithText(label).performTextReplacement(value) }
        // First waits until the snackbar text is absent, so a message left over from an earlier
        // save cannot satisfy the wait that follows Save.
        compose.waitForText(snackbar, gone = true)
        compose.onNodeWithText("Save").performClick()
        compose.waitForText(snackbar)
        // By the time the message shows, the dialog must be closed.
        compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun residentsAreAddedEditedAndDeletedThroughTheDialog() {
        compose.onNodeWithText("Add resident").performClick()
        // Bob is added first, in apartment 10.
        saveDialog("New resident", "Resident saved", "Apartment number" to "10", "Name" to "Bob", "Agreed total" to "100")
        compose.onNodeWithText("Add resident").performClick()
        saveDialog("New resident", "Resident saved", "Apartment number" to "2", "Name" to "Alice", "Agreed total" to "50")
        compose.waitForText("Alice")
        compose.waitForText("Apartment 10 · agreed 100.00")

        // Residents sort by apartment number as a number, so Alice in 2 comes first, and index 1
        // is Bob's Edit button.
        compose.onAllNodesWithText("Edit")[1].performClick()
        // Only number and name change; the agreed total stays 100, and Bob's own apartment is
        // renumbered to 3.
        saveDialog("Edit resident", "Resident saved", "Apartment number" to "3", "Name" to "Robert")
        compose.waitForText("Robert")
        compose.waitForText("Apartment 3 · agreed 100.00")

        // Apartment 2 still sorts before 3, so index 0 is Alice.
        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Resident removed")
        compose.waitForText("Alice", gone = true)
        compose.onNodeWithText("Robert").assertIsDisplayed()
    }

    @Test
    fun paymentsAreAddedEditedAndDeletedThroughTheDialogAndTheList() {
        storeResident("Alice", "2", agreed = 100.0)
        compose.waitForText("Alice")
        compose.onNodeWithText("Add payment").performClick()
        // A non-numeric amount must leave Save disabled.
        compose.onNodeWithText("Amount").performTextReplacement("abc")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        saveDialog("New payment of Alice", "Payment added", "Date" to "2026-01-05", "Amount" to "25")
        // Matched as a substring, because the row ends with the note after two more spaces.
        compose.waitForText("2026-01-05  25.00", substring = true)

        // Clicking the row's text opens the edit dialog for that payment.
        compose.onNodeWithText("2026-01-05", substring = true).performClick()
        saveDialog("Edit payment of Alice", "Payment updated", "Amount" to "30", "Note" to "cash")
        compose.waitForText("2026-01-05  30.00  cash")

        compose.onNodeWithText("2026-01-05", substring = true).performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Payment removed")
        // Deleting from the dialog also closes it.
        compose.waitForText("Edit payment of Alice", gone = true)
        compose.waitForText("2026-01-05", gone = true, substring = true)

        compose.onNodeWithText("Add payment").performClick()
        saveDialog("New payment of Alice", "Payment added", "Date" to "2026-02-01", "Amount" to "10")
        // This second deletion uses the list's icon instead of the dialog and reports the same
        // snackbar.
        compose.onNodeWithContentDescription("Delete payment").performClick()
        compose.waitForText("Payment removed")
        compose.waitForText("2026-02-01", gone = true, substring = true)
    }
}
