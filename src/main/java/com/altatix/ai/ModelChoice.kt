package com.altatix.ai

/** The model and thinking level a turn asks for; null parts fall back to the settings. */
data class ModelChoice(val model: String?, val thinking: String?)
