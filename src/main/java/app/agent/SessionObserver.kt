package app.agent

/** The app's listener for what the assistant does in the background. */
interface SessionObserver
