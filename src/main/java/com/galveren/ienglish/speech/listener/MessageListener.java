package com.galveren.ienglish.speech.listener;

/**
 * What a speech fragment asks of the screen that hosts it.
 */
public interface MessageListener {

    /**
     * Offers the download of the speech resources: the catalogue ("MODULE 1 - Unit 1") when status
     * is true, else the current module.
     */
    void showDownloadPrompt(boolean status);

    /** Lets the original-sound switch take taps once the fragment has content. */
    void setSwitchClickable(boolean check);

    /**
     * Checks login and purchase for the current module; when tag is true the module is
     * downloaded once the purchase is confirmed.
     */
    void checkModuleAccess(boolean tag);
}
