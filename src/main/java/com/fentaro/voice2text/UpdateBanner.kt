/*
 * Holds a banner's message, button label and the button's action.
 */
package com.fentaro.voice2text

class UpdateBanner(val text: String, val button: String, val action: () -> Unit)
