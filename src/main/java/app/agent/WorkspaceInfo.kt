package app.agent

/** The app's side of the chats about the open folder. */
interface WorkspaceInfo
