package com.altatix.client.response

/** The AI settings screen's status: the provider in use, its model and key, and every provider. */
data class AiStatusResponse(
    val available: Boolean,
    val provider: String?,
    val model: String?,
    val keySource: String?,
    val priced: Boolean,
    val lightModel: String?,
    val keyHint: String?,
    val keySaved: Boolean,
    val keyEditable: Boolean,
    val thinking: String?,
    val providerId: String?,
    val providers: List<AiProviderResponse>,
    val endpoint: String?,
    val unmetered: Boolean,
    val readRepoRules: Boolean,
    val lightProvider: String?,
)

/** One provider the user can pick, and whether it is ready. */
data class AiProviderResponse(
    val id: String,
    val label: String,
    val ready: Boolean,
    val detail: String,
    val needsKey: Boolean,
    val signIn: String?,
    val kind: String,
    val sendsTo: String,
)

/** The models of a provider, with where the list came from. */
data class AiModelListResponse(
    val provider: String,
    val source: String,
    val asOf: String?,
    val note: String?,
    val models: List<AiModelOption>,
    val unmetered: Boolean,
)

/** One model of the list. */
data class AiModelOption(
    val id: String,
    val label: String,
    val note: String?,
    val older: Boolean,
)

/** The local model server's address and its models. */
data class LocalModelsResponse(
    val url: String,
    val models: List<String>,
)

/** An agent's tools, skills and memories, as its settings show them. */
data class ChatAgentResponse(
    val id: String,
    val tools: List<AgentToolResponse>,
    val skills: List<AgentSkillResponse>,
    val remembers: Boolean,
    val memories: List<MemoryResponse>,
    val memoryCap: Int,
)

/** One tool of an agent, whether it is on, and the skill that loads it. */
data class AgentToolResponse(
    val id: String,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val skill: String?,
)

/** One skill of an agent and the tools it loads. */
data class AgentSkillResponse(
    val id: String,
    val description: String,
    val tools: List<String>,
)
