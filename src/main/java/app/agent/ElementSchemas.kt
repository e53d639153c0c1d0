/*
 * Builds, with langchain4j's JSON schema builders, the argument schemas that agent tools share: a
 * way to find a page element, one step, a list of named test values, and a list of scenes. The
 * private target schema is used in two places, as a step's target and as a scene's optional focus,
 * so both find elements the same way. Each scene's steps array holds step items. The vals are
 * built once, when the object is first used. sceneList builds a new array schema on each call,
 * with a description the caller supplies.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Schemas for an element found as a person sees it, for one step done on a surface,
 * and for a list of named scenes made of such steps.
 */
internal object ElementSchemas {

    /**
     * Only by and name are required. The rule that role goes only with by=role lives in the
     * description alone; the schema does not enforce it. The default of true for exact is also
     * stated only in words, so whoever reads a target must treat a missing exact as true.
     */
    private val target: JsonObjectSchema = JsonObjectSchema.builder()
        .description("An element found as a person sees it.")
        .addEnumProperty(
            "by",
            listOf("role", "label", "text", "placeholder", "title"),
            "How to find it: role (with role), a field's label, visible text, a placeholder or a title.",
        )
        .addStringProperty(
            "role",
            "Only with by=role: the ARIA role, such as button, link, heading, textbox, tab, dialog.",
        )
        .addStringProperty("name", "The accessible name or text exactly as the page shows it.")
        .addBooleanProperty("exact", "false to match part of the name. Default true.")
        .required("by", "name")
        .build()

    /**
     * Only action is required, and it is a free string rather than an enum, so the surface decides
     * which actions are valid. What value means depends on the action, for example a path for one
     * and typed text for another.
     */
    val step: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("action", "One of the surface's actions.")
        .addProperty("target", target)
        .addStringProperty(
            "value",
            "A path, typed text, a key, a command or expected text, per action.",
        )
        .required("action")
        .build()

    /** The test values a script's steps use as {{name}}: show_demo_feature and demo_capture offer it alike. */
    val data: JsonArraySchema = JsonArraySchema
        .builder()
        .description(
            "Test values the steps use as {{name}}, each satisfying the rule the code enforces.",
        ).items(
            JsonObjectSchema
                .builder()
                .addStringProperty("name", "Used in steps as {{name}}.")
                .addStringProperty("value", "An obviously fictional value that passes the app's validation.")
                .addEnumProperty(
                    "kind",
                    listOf("text", "email", "number", "integer", "date", "url", "phone"),
                    "What the value is.",
                ).addStringProperty(
                    "pattern",
                    "When the code checks a pattern: that regular expression; the value must match it whole.",
                ).addStringProperty(
                    "rule",
                    "The rule in words, such as \"8 to 64 characters with a digit\".",
                ).addStringProperty("file", "Where the rule is written: a file as read.")
                .addIntegerProperty("line", "The rule's line.")
                .required("name", "value", "kind", "rule")
                .build(),
        ).build()

    /**
     * An array of named scenes, each with its id, title, caption, steps and an optional focus element.
     */
    fun sceneList(description: String): JsonArraySchema = JsonArraySchema.builder()
        .description(description)
        .items(
            JsonObjectSchema.builder()
                .addStringProperty("id", "Short lowercase id: a-z, 0-9 and -.")
                .addStringProperty("title", "What happens, in a few words.")
                .addStringProperty(
                    "caption",
                    "One sentence the viewer reads, using the labels and numbers on screen.",
                )
                .addProperty(
                    "steps",
                    JsonArraySchema.builder().items(step).build(),
                )
                .addProperty("focus", target)
                .required("id", "title", "caption", "steps")
                .build(),
        )
        .build()
}
