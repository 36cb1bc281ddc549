/*
 * Lays a search icon over the left end of a fixed-size text field inside a stack pane. While the
 * field has focus, the icon is hidden and the text padding shrinks. Both come back only when the
 * field loses focus while blank. A click anywhere in the given scene while the field is focused
 * moves focus to the bar itself, which is how the field gives up focus.
 */
package com.solnetro.ui.custom_components.search;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSearchBar extends StackPane {
    private final TextField searchArea;
    private final VBox iconHolder;
    private final Logger logger;
    private final Scene scene;

    public CustomSearchBar(double width, double height, String styleClass, double iconSize, Scene scene) {
        this.scene = scene;

        logger = LoggerFactory.getLogger(CustomSearchBar.class);

        searchArea = new TextField();
        searchArea.setMinSize(width, height);
        searchArea.setMaxSize(width, height);
        searchArea.getStyleClass().add(styleClass);
        // The 50-pixel left inset leaves room for the icon drawn over the field, which is placed
        // 26 pixels in from the left.
        searchArea.setPadding(new Insets(0, 0, 0, 50));

        iconHolder = new VBox();
        iconHolder.setMinSize(iconSize, iconSize);
        iconHolder.setMaxSize(iconSize, iconSize);

        createScene();
        setOnAction();
    }

    private void createScene() {
        searchArea.setPromptText("Search");
        iconHolder.getStyleClass().add("searchIcon");

        VBox vBoxHolder = new VBox(iconHolder);
        vBoxHolder.setPadding(new Insets(14, 0, 0, 26));
        // Making the holder mouse transparent lets clicks on the icon fall through to the text
        // field underneath.
        vBoxHolder.setMouseTransparent(true);

        getChildren().addAll(searchArea, vBoxHolder);

        setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * The constructor already calls this, and each further call adds another focus listener.
     */
    public void setOnAction() {
        // setOnMouseClicked holds a single handler, so this replaces any click handler already set
        // on the scene.
        scene.setOnMouseClicked(e -> {
            if (searchArea.isFocused()) requestFocus();
        });

        searchArea.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                iconHolder.setVisible(false);
                searchArea.setPadding(new Insets(0, 0, 0, 12));
            } else {
                String value = searchArea.getText();
                // If text is left in the field, the icon stays hidden and the narrow padding
                // stays.
                if (value.isEmpty() || value.isBlank()) {
                    iconHolder.setVisible(true);
                    searchArea.setPadding(new Insets(0, 0, 0, 50));
                }
            }
        });
    }

    public TextField getSearchArea() {
        return searchArea;
    }
}
