package com.altatix.ai

/** What the AI settings screen shows: the provider in use, its key, and the readiness of every provider. */
data class AiStatus(
    val available: Boolean,
    /** The label of the provider in use. */
    val provider: String?,
    val model: String?,
    /** Where the provider's credential comes from: `saved`, `cli` (the CLI's own sign-in), or null. */
    val keySource: String?,
    /** True when the model's calls have a price, or cost nothing per token. */
    val priced: Boolean,
    val lightModel: String?,
    /** The last characters of the saved key. */
    val keyHint: String?,
    val keySaved: Boolean,
    val keyEditable: Boolean,
    val thinking: String?,
    val providerId: String?,
    val providers: List<Provider>,
    /** The URL the provider's requests go to, when it is an HTTP endpoint. */
    val endpoint: String?,
    val unmetered: Boolean,
    val readRepoRules: Boolean,
    val lightProvider: String?,
) {
    /** One provider's entry: whether it can be used now, and why not. */
    data class Provider(
        val id: String,
        val label: String,
        val ready: Boolean,
        val detail: String,
        val needsKey: Boolean,
        /** How to sign in, for a provider that signs in through its own CLI. */
        val signIn: String?,
        /** `key`, `cli` or `local`. */
        val kind: String,
        /** Who receives the code that is sent. */
        val sendsTo: String,
    )
}
