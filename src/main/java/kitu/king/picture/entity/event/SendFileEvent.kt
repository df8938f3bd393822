package kitu.king.picture.entity.event

/**
 * Posted by the sending thread for the file at position, or for the whole transfer at -1.
 */
class SendFileEvent(val type: TransmissionType, val position: Int)
