package tv.vhx.inapp

/** The outcome of a store purchase. */
interface PaymentListener {
    fun paymentSuccessful(purchaseData: PurchaseData)
    fun paymentCanceled()
    fun paymentFailed()
}
