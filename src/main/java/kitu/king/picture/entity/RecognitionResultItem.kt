/*
 * One recognition entry; strings start empty, baike_info starts null.
 */
package kitu.king.picture.entity

class RecognitionResultItem {
    var root: String? = ""
    var keyword: String? = ""
    var baike_info: BaikeInfo? = null
}
