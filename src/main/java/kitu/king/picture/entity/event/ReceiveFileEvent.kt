package kitu.king.picture.entity.event

/**
 * Posted by the receiving thread with the log line for a file it saved.
 */
class ReceiveFileEvent(val info: String)
