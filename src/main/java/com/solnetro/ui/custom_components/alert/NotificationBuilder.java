/*
 * Shows ControlsFX toast notifications through static helpers. One shows a dark notification at a
 * given position with a shared tick-mark graphic; the other picks the notification kind from an
 * int code. Both hide after two seconds.
 */
package com.solnetro.ui.custom_components.alert;

import com.solnetro.ui.util.resource.Resource;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

public class NotificationBuilder {
    /**
     * These are the codes for showNotification's t argument; any other value shows a plain
     * notification.
     */
    public static final int CONFIRM = 0, ERROR = 1, INFORMATION = 2, WARNING = 3;
    /**
     * The image is loaded once, when the class is first used, and is shared by every confirm
     * notification.
     */
    public static final Image img = new Image(Resource.getUrlAsString("images/icon/tick-mark/tick-mark-logo-tiny.png"));

    public static void showConfirm(Pos pos, String pTitle, String pMessage, int durationInSecond) {
        Notifications.create().title(pTitle).text(pMessage).hideAfter(Duration.seconds(2)).position(pos).darkStyle().graphic(new ImageView(img)).show();
    }

    public static void showNotification(String title, String text, int durationInSecond, int t) {
        // A call from another thread re-posts itself to the FX thread and returns, so the
        // notification is always built and shown there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showNotification(title, text, durationInSecond, t));
            return;
        }
        Notifications notification = Notifications.create().title(title).text(text);
        notification.hideAfter(Duration.seconds(2));
        switch (t) {
            case CONFIRM -> notification.showConfirm();
            case ERROR -> notification.showError();
            case INFORMATION -> notification.showInformation();
            case WARNING -> notification.showWarning();
            default -> notification.show();
        }
    }


}
