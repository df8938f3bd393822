package kitu.king.picture.loginAndVip.model

/**
 * A row of the VIP-users marquee: avatar drawable, name, and minutes since the user opened VIP.
 */
class VipUserModel(val head: Int, val name: String, val time: Int)
