/*
 * Holds mutable state for one chat turn: collected tool calls, widgets and code locations, a
 * source count, a string map keyed by call key, and a running flag. Getters hand out the live
 * collections, so callers fill them in place.
 */
package app.agent;

import com.altatix.client.response.CodeLocation;
import com.altatix.client.response.ToolCallResponse;
import com.altatix.client.response.WidgetResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ChatTurnState {
    private final List<ToolCallResponse> toolCalls = new ArrayList<>();
    
    private final List<WidgetResponse> widgets = new ArrayList<>();
    
    private final List<CodeLocation> codeLocations = new ArrayList<>();
    
    private int sourceCount;
    
    /**
     * A plain HashMap, so concurrent writers need outside locking.
     */
    private final HashMap<String, String> markersByCallKey = new HashMap<>();
    
    /**
     * Only running is volatile: a write from one thread is seen by readers on others. The source
     * count and lists carry no such guarantee.
     */
    private volatile boolean running;

    /**
     * Returns the field itself, not a copy, so every change a caller makes becomes part of this
     * state.
     */
    public final List<ToolCallResponse> getToolCalls() {
        return this.toolCalls;
    }

    public final List<WidgetResponse> getWidgets() {
        return this.widgets;
    }

    public final List<CodeLocation> getCodeLocations() {
        return this.codeLocations;
    }

    public final int getSourceCount() {
        return this.sourceCount;
    }
    
    public final void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }


    public final HashMap<String, String> getMarkersByCallKey() {
        return this.markersByCallKey;
    }

    public final boolean isRunning() {
        return this.running;
    }
    
    public final void setRunning(boolean running) {
        this.running = running;
    }
}
