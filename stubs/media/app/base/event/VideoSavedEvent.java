// Stand-in for the media.app.base library (not served by any registry): posted when a video is saved.
package media.app.base.event;

public class VideoSavedEvent {
}
