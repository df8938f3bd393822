package kitu.king.picture.entity;

import java.io.Serializable;

/**
 * An article to show: its title and the HTML file that holds it.
 */
public class ArticleModel implements Serializable {
    public String title;
    public String filePath;

    public ArticleModel(String title, String filePath) {
        this.title = title;
        this.filePath = filePath;
    }
}
