package com.altatix.ai.provider

/** The models of one provider, with where the list came from ([source]: `catalog`, `server` or `cli`) and when. */
data class ModelList(
    val provider: String,
    val source: String,
    val asOf: String?,
    val note: String?,
    val models: List<Model>,
) {
    /** One model; [older] marks one kept for existing settings but no longer suggested. */
    data class Model(val id: String, val label: String, val note: String? = null, val older: Boolean = false)
}
