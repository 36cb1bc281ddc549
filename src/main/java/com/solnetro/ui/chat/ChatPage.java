/*
 * Builds a placeholder chat pane: a vertical box holding one centred, styled "Coming Soon..."
 * label over a light gradient background. The constructor builds it, and the getter hands the box
 * to whatever embeds it.
 */
package com.solnetro.ui.chat;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ChatPage {
    private VBox mainContainerVbox;

    public VBox getMainContainerVbox() {
        return mainContainerVbox;
    }

    public ChatPage() {
        createMainContainer();
    }

    private void createMainContainer() {
        Label label = new Label("Coming Soon...");
        label.setStyle("-fx-font-size:50px;" +
                "-fx-font-weight:bold;" +
                "-fx-text-fill:dodgerblue;" +
                "-fx-font-family:Roboto;");
        // The box is created here, so getMainContainerVbox returns null only if this method has
        // not run.
        mainContainerVbox = new VBox(label);
        mainContainerVbox.setAlignment(Pos.CENTER);
        mainContainerVbox.setStyle("-fx-background-color: linear-gradient(to bottom, #F7F9FC, #F7FBFF);");
    }

}
