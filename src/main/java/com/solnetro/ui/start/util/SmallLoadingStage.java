/*
 * An undecorated, non-resizable 200×200 window that shows a loading animation centred on a white
 * background. showToFront opens it and then pins it above other windows, and setOnClose only
 * closes it.
 */
package com.solnetro.ui.start.util;

import com.solnetro.ui.util.resource.Resource;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallLoadingStage extends Stage {

    private static final double SIZE = 200.0;

    private Logger logger = LoggerFactory.getLogger(SmallLoadingStage.class);

    public SmallLoadingStage() {
        initStyle(StageStyle.UNDECORATED);
        VBox root = new VBox(new ImageView(new Image
              (Resource.getUrlAsString("images/icon/other/loading.gif"))));
        root.setAlignment(Pos.CENTER);
        root.setStyle("-fx-background-color:white;");
        Scene scene = new Scene(root, SIZE, SIZE);
        setScene(scene);
        setResizable(false);
    }

    public void showToFront() {
        show();
        setAlwaysOnTop(true);
    }

    public void setOnClose() {
        close();
    }

}
