/*
 * Describes what a backend offers for demos: labels, planning a script into strings, checking a
 * path, finding candidates among file pairs, and suspend calls for runners, conversion, reading,
 * rewording, capturing and recording events. Implementers must supply only the first four members;
 * every other member has a default. Each suspend default forwards to a static $suspendImpl that
 * receives the instance, so the default body can also be called directly.
 */
package app.agent;

import com.altatix.client.request.DemoScript;
import com.altatix.client.request.DemoWording;
import com.altatix.client.response.DemoCandidatesResponse;
import com.altatix.client.response.DemoJobResponse;
import com.altatix.client.response.DemoRunner;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * Demo support. The default implementations return nothing or reject the call.
 */
public interface DemoBackend {
    /**
     * A two-level map of strings, where an outer key selects an inner map of string pairs.
     */
    Map<String, Map<String, String>> getDemoLabels();
    
    List<String> planDemo(DemoScript script);
    
    boolean hasDemo(String path);
    
    DemoCandidatesResponse findDemoCandidates(List<Pair<String, String>> files, boolean truncated);
    
    default Object listDemoRunners(Continuation<? super List<DemoRunner>> continuation) {
        return listDemoRunners$suspendImpl(this, continuation);
    }

    static Object listDemoRunners$suspendImpl(DemoBackend demoBackend, Continuation<? super List<DemoRunner>> continuation) {
        // Yields an empty list at once without suspending, so callers see no runners rather than
        // an error.
        return CollectionsKt.emptyList();
    }

    default String getDemoTitle() {
        return null;
    }

    default Object convertRecordingToDemo(String recordingId, Continuation<? super DemoJobResponse> continuation) {
        return convertRecordingToDemo$suspendImpl(this, recordingId, continuation);
    }

    static Object convertRecordingToDemo$suspendImpl(DemoBackend demoBackend, String recordingId, Continuation<? super DemoJobResponse> continuation) {
        // Thrown from the suspend call itself, so a caller of the default gets the exception
        // instead of a result; the same holds for getDemo, rewordDemo and captureDemo.
        throw new UnsupportedOperationException("Recordings cannot be made into demos here.");
    }

    default Object getDemo(String demoId, Continuation<? super DemoJobResponse> continuation) {
        return getDemo$suspendImpl(this, demoId, continuation);
    }

    static Object getDemo$suspendImpl(DemoBackend demoBackend, String demoId, Continuation<? super DemoJobResponse> continuation) {
        throw new UnsupportedOperationException("Demos cannot be read here.");
    }

    default Object rewordDemo(String demoId, DemoWording demoWording, Continuation<? super DemoJobResponse> continuation) {
        return rewordDemo$suspendImpl(this, demoId, demoWording, continuation);
    }

    static Object rewordDemo$suspendImpl(DemoBackend demoBackend, String demoId, DemoWording demoWording, Continuation<? super DemoJobResponse> continuation) {
        throw new UnsupportedOperationException("Demos cannot be reworded here.");
    }

    default Object captureDemo(DemoScript script, Continuation<? super DemoJobResponse> continuation) {
        return captureDemo$suspendImpl(this, script, continuation);
    }

    static Object captureDemo$suspendImpl(DemoBackend demoBackend, DemoScript script, Continuation<? super DemoJobResponse> continuation) {
        // Capturing plays the scenes on the app the studio shows; a backend that can must override it.
        throw new UnsupportedOperationException("Demos cannot be captured here.");
    }

    /**
     * The address of the app the studio shows. Null means it shows none.
     */
    default String studioOrigin() {
        return null;
    }

    /**
     * As with getDemoTitle, null here means no note is offered.
     */
    default String getDemoNote() {
        return null;
    }

    default Object recordDemoEvents(List<? extends Map<String, ? extends Object>> options, String note, Continuation<? super Unit> continuation) {
        return recordDemoEvents$suspendImpl(this, options, note, continuation);
    }

    static Object recordDemoEvents$suspendImpl(DemoBackend demoBackend, List<? extends Map<String, ? extends Object>> options, String note, Continuation<? super Unit> continuation) {
        // Returns Unit without using the options or the note, so by default recording is a no-op
        // that succeeds.
        return Unit.INSTANCE;
    }
}
