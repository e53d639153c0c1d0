package app.agent

import com.altatix.ai.AiStatus
import com.altatix.ai.provider.ModelList
import com.altatix.client.response.AiModelListResponse
import com.altatix.client.response.AiModelOption
import com.altatix.client.response.AiProviderResponse
import com.altatix.client.response.AiStatusResponse

object ResponseMapper {
/** Maps the domain status, with its provider list, onto the wire status response. */
fun toStatusResponse(status: AiStatus): AiStatusResponse = AiStatusResponse(
    available = status.available, provider = status.provider, model = status.model, keySource = status.keySource,
    priced = status.priced, lightModel = status.lightModel, keyHint = status.keyHint, keySaved = status.keySaved,
    keyEditable = status.keyEditable, thinking = status.thinking, providerId = status.providerId,
    providers = status.providers.map { p -> AiProviderResponse(p.id, p.label, p.ready, p.detail, p.needsKey, p.signIn, p.kind, p.sendsTo) },
    endpoint = status.endpoint, unmetered = status.unmetered, readRepoRules = status.readRepoRules, lightProvider = status.lightProvider,
)

/** The model list onto its wire shape: the models' ids, labels and flags, plus the derived unmetered flag. */
fun toModelListResponse(list: ModelList): AiModelListResponse = AiModelListResponse(
    provider = list.provider, source = list.source, asOf = list.asOf, note = list.note,
    models = list.models.map { m -> AiModelOption(m.id, m.label, m.note, m.older) },
    unmetered = ProviderCatalog.isUnmetered(list.provider),
)
}
