/*
 * A memo record stored through LitePal: each private field maps to a column, and every value
 * except the id is kept as text, the date included.
 */
package kitu.king.picture.entity;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * A memo record: what, where, when, with whom and notes, with the day and lunar day it belongs to
 * and the time of day it was saved.
 */
public class RecordModel extends LitePalSupport implements Serializable {
    /**
     * The id has no setter; LitePal fills it when the record is saved and uses it for later
     * updates and deletes.
     */
    private long id;
    private String title;
    private String place;
    private String time;
    private String man;
    private String content;
    /**
     * dateLunar and date are separate strings, so the lunar form is stored as written rather than
     * computed from date.
     */
    private String dateLunar;
    /**
     * timeToday is the time of day the record was saved, apart from time, which is the recorded
     * event's own time.
     */
    private String timeToday;
    private String date;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMan() {
        return man;
    }

    public void setMan(String man) {
        this.man = man;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateLunar() {
        return dateLunar;
    }

    public void setDateLunar(String dateLunar) {
        this.dateLunar = dateLunar;
    }

    public String getTimeToday() {
        return timeToday;
    }

    public void setTimeToday(String timeToday) {
        this.timeToday = timeToday;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
