/*
 * LitePal-stored record linking a task id, source path, URL and resulting text.
 */
package kitu.king.picture.entity

import org.litepal.crud.LitePalSupport

class ToTextRecordModel : LitePalSupport() {
    var id = 0L
    var status = 0
    var taskId: Long = 0L
    var path: String = ""
    var url: String = ""
    var text: String = ""
}
