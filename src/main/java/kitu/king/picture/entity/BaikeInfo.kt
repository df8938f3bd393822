package kitu.king.picture.entity

/**
 * The encyclopedia entry of a recognition result item.
 */
class BaikeInfo
