/*
 * Plain holder for one SMS bubble; every value is stored exactly as set, with no parsing.
 */
package cn.dradaria.zbiglauncher.ui;

/** One message bubble of a conversation. msgType is true for a received message. */
public class ChatMsgEntity {
    /**
     * SMSObserver stores the sms row id here as text.
     */
    private String _id;
    private String phoneNumber;
    private String name;
    private String message;
    /**
     * Already formatted for display; SMSObserver writes the date and the time of day as one
     * string.
     */
    private String date;
    /**
     * SMSObserver sets "1", the sms table's type for received messages.
     */
    private String type;
    private boolean msgType;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getMsgType() {
        return msgType;
    }

    public void setMsgType(boolean msgType) {
        this.msgType = msgType;
    }
}
