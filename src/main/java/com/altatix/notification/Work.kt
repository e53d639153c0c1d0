package com.altatix.notification

/** A piece of background work the app shows while it runs: its id and its title. */
data class Work(val id: String, val title: String)
