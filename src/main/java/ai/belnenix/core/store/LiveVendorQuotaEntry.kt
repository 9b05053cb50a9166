package ai.belnenix.core.store

/** A single vendor's live quota snapshot. */
data class LiveVendorQuotaEntry(
    /** The machine the snapshot belongs to. */
    val machineName: String,
    /** Vendor identifier. */
    val vendor: String,
    /** Quota snapshot. */
    val quota: VendorQuotaInfo,
    /** Active quota windows. */
    val activeWindows: List<QuotaWindowInfo>,
)
