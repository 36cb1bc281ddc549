/*
 * Builds a fixed-width summary card: a title, a 22-pixel gap, a row with a count and a "View all"
 * button, and a thin underline. The caller passes the style class names for the count and the
 * button, so cards can look different while sharing one layout. Only the button is kept in a
 * field, so that setOnAction can wire it later. The count is set once at construction, and nothing
 * here updates it.
 */
package com.solnetro.ui.meeting_list.old;

import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.VerticalSpace;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MeetingTypeInfo extends VBox {
    private final Button viewAllBtn;

    /**
     * Protected, so only subclasses or classes in this package can create cards. The count is
     * shown as Integer.toString(remaining), so 5 displays as "5" and a negative value keeps its
     * minus sign.
     */
    protected MeetingTypeInfo(String infoTitle,int remaining, String remainingNoCss, String btnCss){

        Label title = new Label(infoTitle);
        title.setMinSize(180, 18);
        title.setMaxSize(180, 18);
        title.getStyleClass().add("title-label");
        Region underline = new Region();
        underline.setPrefWidth(262);
        underline.setPrefHeight(0.2e-3);
        underline.setStyle("-fx-border-color:gray;-fx-border-width:0.08px;");

        Label remainingNumber = new Label();
        String remainingText = Integer.toString(remaining);
        remainingNumber.setText(remainingText);
        remainingNumber.setAlignment(Pos.CENTER_LEFT);
        remainingNumber.getStyleClass().add(remainingNoCss);

        viewAllBtn = new Button("View all");
        viewAllBtn.getStyleClass().add(btnCss);
        viewAllBtn.setMinSize(65, 24);
        viewAllBtn.setMaxSize(65, 24);

        // The row is fixed at 262x38, matching the card width. Bottom-left alignment lines up the
        // count and the button along the bottom edge, with the spacer placed between them.
        HBox remainingInfoHolderHbox = new HBox();
        remainingInfoHolderHbox.setMinSize(262, 38);
        remainingInfoHolderHbox.setMaxSize(262, 38);
        remainingInfoHolderHbox.setAlignment(Pos.BOTTOM_LEFT);
        remainingInfoHolderHbox.getChildren().addAll(remainingNumber, new AlwaysHgrow(), viewAllBtn);
        setMinSize(262, 78);
        setMinSize(262, 78);
        setAlignment(Pos.TOP_LEFT);
        getChildren().addAll(title, new VerticalSpace(22), remainingInfoHolderHbox, underline);
    }

    /**
     * Calling this again replaces the earlier handler, because a button holds a single onAction
     * handler.
     */
    protected void setOnAction(EventHandler<ActionEvent> value) {
        viewAllBtn.setOnAction(value);
    }
}
