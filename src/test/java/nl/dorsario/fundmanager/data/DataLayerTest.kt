/*
 * Checks the Room database directly: how AppDatabase hands out and switches instances, refusal of
 * a file with another schema, and the orders, totals and updates of each DAO. Every test reaches
 * the DAOs through AppDatabase.get, as the app does, and the database is closed after each test so
 * the next one opens a new instance.
 */
package nl.dorsario.fundmanager.data

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.dorsario.fundmanager.context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every DAO member through AppDatabase.get, as the app reaches them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A getter, so each use asks for the instance active at that moment instead of keeping one
     * that a switch would replace.
     */
    private val db get() = AppDatabase.get(context)

    @After
    fun closeDb() = AppDatabase.close()

    /**
     * Returns the new apartment's id.
     */
    private fun apartment(number: String) = runBlocking { db.apartmentDao().insert(Apartment(number = number)) }

    private fun resident(name: String, apartmentId: Long, agreed: Double = 0.0) =
        runBlocking { db.residentDao().insert(Resident(name = name, apartmentId = apartmentId, agreedTotal = agreed)) }

    @Test
    fun oneInstancePerConfigUntilResetOrClose() {
        // The same config returns the same instance. Another config builds a new instance and
        // becomes active, and reset builds yet another. After close, get with no config reopens
        // the last active name, other.db.
        val first = db
        assertSame(first, AppDatabase.get(context))
        val other = AppDatabase.get(context, AppDatabase.Companion.Config(name = "other.db"))
        assertNotSame(first, other)
        assertEquals("other.db", AppDatabase.activeConfig().name)
        assertNotSame(other, AppDatabase.reset(context))
        AppDatabase.close()
        assertEquals("other.db", AppDatabase.get(context).openHelper.databaseName)
    }

    @Test
    fun aFileWithAnotherSchemaIsRefused() {
        // Creates a file whose residents table has columns that differ from the app's.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("foreign.db").apply { parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE residents (id INTEGER PRIMARY KEY, fullName TEXT)")
        }
        val foreign = AppDatabase.get(context, AppDatabase.Companion.Config(name = "foreign.db"))
        // get alone does not fail; the refusal comes when the database is first opened.
        assertThrows(IllegalStateException::class.java) { foreign.openHelper.writableDatabase }
    }

    @Test
    fun apartmentsSortNumbersByValueThenTextAndUpdate() = runBlocking {
        // ids[1] is apartment "B", which the update then gives an address.
        val ids = listOf("10", "B", "2", "A1").map { apartment(it) }
        db.apartmentDao().update(Apartment(id = ids[1], number = "B", address = "Main St 1"))
        val all = db.apartmentDao().getAll().first()
        // Numbers sort by value, 2 before 10, and the text numbers follow alphabetically, A1
        // before B.
        assertEquals(listOf("2", "10", "A1", "B"), all.map { it.number })
        assertEquals("Main St 1", all.last().address)
    }

    @Test
    fun residentsByApartmentOnlyThatApartmentByName() = runBlocking {
        val a = apartment("1")
        resident("Zoe", a)
        resident("Adam", a)
        resident("Other", apartment("2"))
        // Only apartment 1's residents are returned, in alphabetical order of name.
        assertEquals(listOf("Adam", "Zoe"), db.residentDao().byApartment(a).first().map { it.name })
    }

    @Test
    fun paymentsNewestFirstPerResidentAndPaidTotal() = runBlocking {
        val ann = resident("Ann", apartment("1"))
        val dao = db.paymentDao()
        val old = dao.insert(Payment(residentId = ann, payDate = "2026-01-05", amount = 10.5))
        dao.insert(Payment(residentId = ann, payDate = "2026-03-01", amount = 4.5))
        dao.insert(Payment(residentId = resident("Ben", apartment("2")), payDate = "2026-02-01", amount = 99.0))
        // An unknown resident totals 0.0 rather than null.
        assertEquals(0.0, dao.paidTotal(12345), 0.0)
        assertEquals(15.0, dao.paidTotal(ann), 0.0)
        // Payments are listed newest first and only for the given resident; Ben's payment is left
        // out.
        assertEquals(listOf("2026-03-01", "2026-01-05"), dao.forResident(ann).first().map { it.payDate })

        // Updating the old payment to 1.0 and deleting the newest one, 4.5, leaves a total of 1.0.
        dao.update(Payment(id = old, residentId = ann, payDate = "2026-01-05", amount = 1.0))
        dao.delete(dao.forResident(ann).first().first())
        assertEquals(1.0, dao.paidTotal(ann), 0.0)
        // Inserting with an existing id replaces that row, so the total becomes 2.0 rather than
        // 3.0.
        dao.insert(Payment(id = old, residentId = ann, payDate = "2026-01-05", amount = 2.0))
        assertEquals(2.0, dao.paidTotal(ann), 0.0)
    }

    @Test
    fun overpaymentCountsZeroInTotalButNegativeInItsRow() = runBlocking {
        // An empty database totals 0.0.
        assertEquals(0.0, db.reportsDao().totalDebtFlow().first(), 0.0)
        val debtor = resident("Debtor", apartment("10"), agreed = 100.0)
        val payer = resident("Payer", apartment("2"), agreed = 50.0)
        // Apartment id 999 has no apartment row.
        resident("Homeless", 999, agreed = 40.0)
        db.paymentDao().insert(Payment(residentId = debtor, payDate = "2026-01-01", amount = 30.0))
        db.paymentDao().insert(Payment(residentId = payer, payDate = "2026-01-01", amount = 80.0))

        // 110 is Debtor's 70 plus Homeless's 40; Payer's -30 counts as 0 in the total.
        assertEquals(110.0, db.reportsDao().totalDebtFlow().first(), 0.001)
        // The rows leave out the resident without an apartment, keep Payer's negative debt, and
        // sort apartment 2 before 10.
        assertEquals(
            listOf(DebtRow("2", "Payer", 50.0, 80.0, -30.0), DebtRow("10", "Debtor", 100.0, 30.0, 70.0)),
            db.reportsDao().debtsByResident().first()
        )
    }

    @Test
    fun cleanerPayoutsNewestFirstTotalledAndDeleted() = runBlocking {
        val dao = db.cleanerDao()
        // With no payouts the total is 0.0.
        assertEquals(0.0, dao.total(), 0.0)
        dao.insert(CleanerPayment(payDate = "2026-01-10", amount = 20.0))
        dao.insert(CleanerPayment(payDate = "2026-02-10", amount = 25.0, note = "windows"))
        val latest = dao.latest().first()
        // Payouts are listed newest first.
        assertEquals(listOf("2026-02-10", "2026-01-10"), latest.map { it.payDate })
        assertEquals(45.0, dao.total(), 0.0)
        dao.delete(latest.first())
        // Deleting the newest payout, 25, leaves 20.
        assertEquals(20.0, dao.total(), 0.0)
    }
}
