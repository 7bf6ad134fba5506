package com.fentaro.voice2text

/** A purchasable plan, abstracted away from the actual store SDK so the rest of the
 *  app doesn't depend on it. [details] is the store-specific handle. */
class StoreProduct(val id: String, val plan: String, val price: String, internal val details: Any)
