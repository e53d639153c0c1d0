package com.altatix.client.response

import com.altatix.client.request.DemoScript

/** What a scan of the app's routes found to demo, and where the app probably runs. */
data class DemoCandidatesResponse(
    val candidates: List<DemoCandidate>,
    val origins: List<DemoOrigin>,
    val scannedFiles: Int,
    val truncated: Boolean,
)

/** A page, screen or endpoint; [surface] is web, terminal or mobile. */
data class DemoCandidate(
    val surface: String,
    val method: String?,
    val path: String,
    val framework: String,
    val file: String,
    val line: Int,
)

/** An address the app probably runs on, and why. */
data class DemoOrigin(
    val url: String,
    val why: String,
    val file: String,
    val line: Int,
)

/** A runner of the Run panel that brings an app up. */
data class DemoRunner(
    val name: String,
    val command: String,
    val folder: String,
    val saved: Boolean,
    val state: String,
    val addresses: List<String>,
)

/** A demo being made or made, with its script once it has one. */
data class DemoJobResponse(
    val id: String,
    val title: String,
    val recording: DemoRecording?,
    val script: DemoScript?,
)

/** The recording a demo was made from. */
data class DemoRecording(
    val origin: String,
)
