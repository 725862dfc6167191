/*
 * Holds one message's id, content, date, type and sender name, filled in through setters; it keeps
 * no rules of its own beyond storing what it is given.
 */
package cn.dradaria.zbiglauncher.ui;

/** One message of MessageListActivity's list. */
public class MessageItem {
    private int id;
    private String content;
    private long date;
    private int type;
    private String name;

    public void setID(int id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
