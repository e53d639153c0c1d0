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

/**
 * Suspend-style interface: each Object-returning method takes a Continuation and returns either
 * its result or the coroutine suspension marker, so callers must go through Kotlin coroutines.
 */
public interface AiClient {
    Object getAiStatus(Continuation<? super AiStatusResponse> continuation);
    
    Object setModelConfig(String model, String apiKey, String baseUrl, Continuation<? super AiStatusResponse> continuation);


    /**
     * agentEnabled is a boxed Boolean, so null is a legal argument distinct from false.
     */
    Object updateAiSettings(String proxyApiKey, String llmProvider, String openaiCompatibleUrl, String openaiCompatibleModel, Boolean agentEnabled, String localSetting, Continuation<? super AiStatusResponse> continuation);
    
    Object getLocalModels(String localSettingId, Continuation<? super LocalModelsResponse> continuation);
    
    Object listModels(String settingId, boolean refresh, Continuation<? super AiModelListResponse> continuation);

    /**
     * Default-argument bridge: bit 2 of the mask marks refresh as omitted. Mask 2 turns
     * listModels(id, true, c) into listModels(id, false, c); mask 0 keeps the passed value.
     */
    static Object listModels$default(AiClient aiClient, String str, boolean z, Continuation continuation, int i, Object obj) {
        // A non-null marker means a super call, which cannot carry defaults, so it is rejected.
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: models");
        }
        if ((i & 2) != 0) {
            z = false;
        }
        return aiClient.listModels(str, z, continuation);
    }

    Object fetchAiStatus(Continuation<? super AiStatusResponse> continuation);
    
    Object listConversations(Continuation<? super List<ConversationResponse>> continuation);
    
    Object getConversation(String id, Continuation<? super ConversationDetailResponse> continuation);
    
    Object deleteConversation(String id, Continuation<? super Unit> continuation);
    
    Object sendChat(ChatRequest request, Continuation<? super String> continuation);
    
    /**
     * startCursor is boxed, so null is accepted. The flow is cold and does nothing until
     * collected.
     */
    Flow<Pair<Integer, ChatEvent>> streamChatEvents(String conversationId, Integer startCursor);
    
    /**
     * Plain, non-suspending checks, usable outside a coroutine.
     */
    boolean isConversationActive(String conversationId);

    void abortChat(String conversationId);
    
    Object getFollowUps(String conversationId, Continuation<? super FollowUpsResponse> continuation);
    
    Object getReviewFollowUps(ReviewContextRequest request, Continuation<? super FollowUpsResponse> continuation);
    
    Object getUsage(int days, Continuation<? super UsageResponse> continuation);
    
    Object listFailedCalls(String conversationId, int limit, Continuation<? super List<FailedCallResponse>> continuation);
    
    Object getAgentTurns(String conversationId, int limit, boolean includeEvents, Continuation<? super AgentTurnsResponse> continuation);
    
    Object getChatAgent(String agentType, Continuation<? super ChatAgentResponse> continuation);
    
    Object getMemory(String conversationId, Continuation<? super MemoryResponse> continuation);
    
    Object deleteMemory(String conversationId, Continuation<? super Unit> continuation);
}
