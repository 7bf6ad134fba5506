package com.fentaro.voice2text

/** How a summary is delivered: the modes that R's mode_notification, mode_reply and mode_bot name. */
enum class Mode { NOTIFICATION, REPLY, BOT }
