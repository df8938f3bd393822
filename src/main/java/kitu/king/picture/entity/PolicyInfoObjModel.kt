/*
 * Policy record fields, all defaulting to zero or empty strings.
 */
package kitu.king.picture.entity

class PolicyInfoObjModel {
    var id = 0
    var privUid = ""
    var privContent = ""
    var channelId = ""
    var channelName = ""
    var channelType = ""
    var pageUrl = ""
    var createDate = ""
    override fun toString(): String {
        // Prints only pageUrl and leaves out the other fields.
        return "PolicyInfoObjModel(pageUrl='$pageUrl')"
    }


}
