package kitu.king.picture.advert;

/**
 * 广告关闭事件
 */
public class AdCloseEvent {
}
