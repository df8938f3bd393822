package kitu.king.picture.entity.event;

/**
 * Posted after a countdown record is saved, so pages showing records reload.
 */
public class RefreshEvent {
}
