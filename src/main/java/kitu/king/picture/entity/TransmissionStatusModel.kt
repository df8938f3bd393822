package kitu.king.picture.entity

import kitu.king.picture.entity.event.TransmissionType

/**
 * The state of one file being sent, with the bytes sent so far.
 */
class TransmissionStatusModel(val type: TransmissionType, val progress: Int)
