package kitu.king.picture.entity;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.util.Date;

/**
 * A notebook entry: picture, title, text and the date it was written. The countdown also stores its
 * paused time here, as the title.
 */
public class LogModel extends LitePalSupport implements Serializable {
    private long id;
    private String img;
    private String title;
    private String content;
    private Date date;

    public long getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
