package com.vallelix.ui.activities.settings.notification;

/**
 * A settings host that shows the title its page reports. The title may be null (the group page passes it on as it
 * has it); a Java interface, so hosts may take it as nullable or not.
 */
public interface TitleListener {
    void updateTitle(String title);
}
