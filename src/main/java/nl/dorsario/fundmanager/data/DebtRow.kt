package nl.dorsario.fundmanager.data

/**
 * Aggregated debt information per resident used by reporting screens.
 */
data class DebtRow(
    val apt: String,
    val name: String,
    val agreed: Double,
    val paid: Double,
    val debt: Double
)
