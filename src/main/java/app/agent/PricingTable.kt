package app.agent

import com.altatix.client.Json
import tools.jackson.core.type.TypeReference
import java.nio.file.Files
import java.nio.file.Path

/** Prices per million tokens by model id, and the file they are read from ([pricingSource]). */
class PricingTable(val prices: Map<String, ModelPrice>, val pricingSource: String) {
    data class ModelPrice(val inputPerMillion: Double, val outputPerMillion: Double)

    /** The cost of a call in USD; null when [model] has no price. */
    fun costOf(model: String, inputTokens: Long, outputTokens: Long): Double? = prices[model]?.let {
        (inputTokens * it.inputPerMillion + outputTokens * it.outputPerMillion) / 1_000_000
    }

    companion object {
        /** Reads [file], a JSON object of model id to price; a missing file means no prices. */
        fun load(file: Path): PricingTable {
            if (!Files.isRegularFile(file)) return PricingTable(emptyMap(), file.toString())
            val prices = Json.mapper.readValue(Files.readAllBytes(file), object : TypeReference<Map<String, ModelPrice>>() {})
            return PricingTable(prices, file.toString())
        }
    }
}
