/*
 * Immutable holder that pairs a notification title with its text; both are set once in the
 * constructor and read through getters.
 */
package com.example.swsdumper.data.local;

public class NotificationParams
{
    private final String Title;
    private final String Text;

    public NotificationParams(String title, String text)
    {
        this.Title = title;
        this.Text = text;
    }

    public String getText() {
        return Text;
    }

    public String getTitle() {
        return Title;
    }
}
