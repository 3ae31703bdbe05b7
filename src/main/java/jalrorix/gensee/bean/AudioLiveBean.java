package jalrorix.gensee.bean;

import java.io.Serializable;

/**
 * One recorded class of the list the page hands to openvodlivebyindex (field names as the page
 * sends them).
 */
public class AudioLiveBean implements Serializable {
    public String title;
    public String room_number;
    public String watch_password;
}
