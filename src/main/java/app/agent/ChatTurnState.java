package app.agent;

import com.altatix.client.response.CodeLocation;
import com.altatix.client.response.ToolCallResponse;
import com.altatix.client.response.WidgetResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ChatTurnState {
    /**
     * The getters hand out these live lists, not copies, so callers' additions show up here
     * directly.
     */
    private final List<ToolCallResponse> toolCalls = (List) new ArrayList();
    
    private final List<WidgetResponse> widgets = (List) new ArrayList();
    
    private final List<CodeLocation> codeLocations = (List) new ArrayList();
    
    private int cursor;
    
    /**
     * HashMap allows null keys and values, and keeps no order.
     */
    private final HashMap<String, String> attributes = new HashMap<>();
    
    /**
     * Only running is volatile: a write from one thread is seen by readers on others. The cursor
     * and lists carry no such guarantee.
     */
    private volatile boolean running;

    public final List<ToolCallResponse> getToolCalls() {
        return this.toolCalls;
    }

    public final List<WidgetResponse> getWidgets() {
        return this.widgets;
    }

    public final List<CodeLocation> getCodeLocations() {
        return this.codeLocations;
    }

    public final int getCursor() {
        return this.cursor;
    }
    
    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }


    public final HashMap<String, String> getAttributes() {
        return this.attributes;
    }

    public final boolean isRunning() {
        return this.running;
    }
    
    public final void setRunning(boolean running) {
        this.running = running;
    }
}
