/*
 * List of recognition items, starting empty rather than null.
 */
package kitu.king.picture.entity

class RecognitionResult {
    var result: ArrayList<RecognitionResultItem> = arrayListOf()
}
