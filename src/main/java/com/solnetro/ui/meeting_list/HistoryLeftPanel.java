/*
 * Builds the fixed-width left column of the history page: a search bar above a scrolling
 * MeetingList. Each change to the search text throws away the shown list and builds a fresh
 * MeetingList, filtered by the trimmed text, inside a new scroll pane. loadScene and onClose then
 * act on whichever list is current.
 */
package com.solnetro.ui.meeting_list;

import com.solnetro.ui.custom_components.search.CustomSearchBar;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class HistoryLeftPanel extends VBox
{
    private CustomSearchBar searchBar;
    private MeetingList meetingList;
    private final Scene mainScene;

    private VBox recordedEmptyScene;

    private HistoryPage root;
    private ScrollPane scrollPane;
    public static final int LEFT_PANEL_WIDTH = 410;

    public HistoryLeftPanel(Scene scene,HistoryPage root)
    {
        this.root = root;
        searchBar = new CustomSearchBar(355, 43,"historySearchBar",18,scene);
        // The search bar must exist first, because the initial list is filtered by its trimmed
        // starting text.
        meetingList = new MeetingList(root,searchBar.getSearchArea().getText().trim(),scene);
        mainScene = scene;
        createScene();
    }

    private void createScene()
    {
        scrollPane = new ScrollPane(meetingList);
        scrollPane.getStyleClass().add("historyScrollPane");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        // The vertical bar is always shown and the horizontal one never, and Vgrow lets the list
        // take all the height below the search bar.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox scrollPaneHolder = new VBox(scrollPane);

        setMinWidth(LEFT_PANEL_WIDTH);
        setMaxWidth(LEFT_PANEL_WIDTH);
        setPadding(new Insets(16,2,16,2));
        setStyle("-fx-background-color:#FFFFFF;");
        setEffect(new DropShadow(6, 0, 3, Color.web("#00000029", 1.0)));
        HBox searchBarHolder = new HBox(searchBar);
        searchBarHolder.setPadding(new Insets(0,23,10,23));
        getChildren().addAll(searchBarHolder,scrollPaneHolder);

        // The holder VBox stays in place while its only child is swapped, so searching does not
        // change the panel's layout; the new scroll pane is set up the same way as the first one.
        searchBar.getSearchArea().textProperty().addListener( (obs,oldV,newV) -> {
            scrollPaneHolder.getChildren().clear();
            meetingList = new MeetingList(root,newV.trim(),mainScene);
            scrollPane = new ScrollPane(meetingList);
            scrollPane.getStyleClass().add("historyScrollPane");
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            scrollPaneHolder.getChildren().add(scrollPane);

        } );
    }

    public void loadScene(MeetingSceneType meetingSceneType)
    {
        meetingList.loadScene(meetingSceneType);
    }

    public void onClose()
    {
        meetingList.close();
    }
}
