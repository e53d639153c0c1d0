/*
 * Declares the client side of an AI backend: reading and setting provider, model and key settings,
 * listing models, managing stored conversations, sending a chat and streaming its events,
 * follow-up suggestions, usage and failed-call reports, and stored memory. Each method that takes
 * a Continuation and returns Object is a Kotlin suspend function: it returns its result directly,
 * or returns the coroutine suspension marker and resumes the continuation later. Chat streaming
 * and aborting are keyed by a turn id, while the activity check and follow-ups take a conversation
 * id.
 */
package app.agent;

import com.altatix.client.request.ChatRequest;
import com.altatix.client.request.ReviewContextRequest;
import com.altatix.client.response.AgentTurnsResponse;
import com.altatix.client.response.AiModelListResponse;
import com.altatix.client.response.AiStatusResponse;
import com.altatix.client.response.ChatAgentResponse;
import com.altatix.client.response.ChatEvent;
import com.altatix.client.response.ConversationDetailResponse;
import com.altatix.client.response.ConversationResponse;
import com.altatix.client.response.FailedCallResponse;
import com.altatix.client.response.FollowUpsResponse;
import com.altatix.client.response.LocalModelsResponse;
import com.altatix.client.response.MemoryResponse;
import com.altatix.client.response.UsageResponse;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface AiClient {
    Object getAiStatus(Continuation<? super AiStatusResponse> continuation);
    
    /**
     * Yields an AiStatusResponse after applying the provider, model and key, the same type that
     * the status reads return.
     */
    Object setModelConfig(String providerId, String model, String apiKey, Continuation<? super AiStatusResponse> continuation);


    /**
     * enabled is a boxed Boolean, so null is a legal argument distinct from false.
     */
    Object updateAiSettings(String providerId, String model, String apiKey, String lightModel, Boolean enabled, String thinking, Continuation<? super AiStatusResponse> continuation);
    
    Object getLocalModels(String providerId, Continuation<? super LocalModelsResponse> continuation);
    
    Object listModels(String providerId, boolean useCli, Continuation<? super AiModelListResponse> continuation);

    /**
     * Default-argument bridge: bit 2 of the mask marks useCli as omitted. Mask 2 turns
     * listModels(id, true, c) into listModels(id, false, c); mask 0 keeps the passed value.
     */
    static Object listModels$default(AiClient aiClient, String providerId, boolean useCli, Continuation continuation, int mask, Object superCallMarker) {
        // A non-null marker means the call came through a super call, which this bridge rejects
        // instead of dispatching.
        if (superCallMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: models");
        }
        if ((mask & 2) != 0) {
            useCli = false;
        }
        // Dispatches through the interface, so the implementing class's override receives the
        // resolved useCli value.
        return aiClient.listModels(providerId, useCli, continuation);
    }

    Object fetchAiStatus(Continuation<? super AiStatusResponse> continuation);
    
    Object listConversations(Continuation<? super List<ConversationResponse>> continuation);
    
    Object getConversation(String id, Continuation<? super ConversationDetailResponse> continuation);
    
    Object deleteConversation(String id, Continuation<? super Unit> continuation);
    
    /**
     * Yields a String rather than the reply events; events are read separately through
     * streamChatEvents, which takes a turn id.
     */
    Object sendChat(ChatRequest request, Continuation<? super String> continuation);
    
    /**
     * fromIndex is boxed, so null is accepted. The flow is cold and does nothing until
     * collected.
     */
    Flow<Pair<Integer, ChatEvent>> streamChatEvents(String turnId, Integer fromIndex);
    
    /**
     * This method and abortChat are plain, non-suspending methods that answer or act at once on
     * the calling thread, without a Continuation.
     */
    boolean isConversationActive(String conversationId);

    void abortChat(String turnId);
    
    Object getFollowUps(String conversationId, Continuation<? super FollowUpsResponse> continuation);
    
    Object getReviewFollowUps(ReviewContextRequest request, Continuation<? super FollowUpsResponse> continuation);
    
    Object getUsage(int days, Continuation<? super UsageResponse> continuation);
    
    Object listFailedCalls(String agentId, int days, Continuation<? super List<FailedCallResponse>> continuation);
    
    Object getAgentTurns(String agentId, int days, boolean byTokens, Continuation<? super AgentTurnsResponse> continuation);
    
    Object getChatAgent(String agentId, Continuation<? super ChatAgentResponse> continuation);
    
    Object getMemory(String text, Continuation<? super MemoryResponse> continuation);
    
    Object deleteMemory(String memoryId, Continuation<? super Unit> continuation);
}
