package kitu.king.picture.entity.event

/**
 * Where a file being sent stands.
 */
enum class TransmissionType {
    SENDING, PROGRESS, SUCCESS, FAILURE
}
