/*
 * Holds one chat row as mutable fields; nothing is checked or copied on the way in or out.
 */
package jalrorix.gensee.bean;

/**
 * One row of the live chat: a message with its sender, a welcome hint for someone who joined, or
 * a system notification (broadcast).
 */
public class UserInfo {
    private long userId;
    private String name;
    private int role;
    private long chatId;
    private String text;
    private boolean welcomeHint;
    private boolean systemNotification;

    /**
     * Leaves every field at its default: ids and role 0, name and text null, both flags false.
     */
    public UserInfo() {
    }

    /**
     * Only this constructor sets role and chatId, since neither has a setter. The two flags stay
     * false here until their setters run.
     */
    public UserInfo(long userId, String name, int role, long chatId, String text) {
        this.userId = userId;
        this.name = name;
        this.role = role;
        this.chatId = chatId;
        this.text = text;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRole() {
        return role;
    }

    public long getChatId() {
        return chatId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set apart from the constructor, so a row built from a message has both flags false unless
     * one is set afterwards.
     */
    public boolean isWelcomeHint() {
        return welcomeHint;
    }

    public void setWelcomeHint(boolean welcomeHint) {
        this.welcomeHint = welcomeHint;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }

    public void setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
    }
}
