/*
 * Transparent, application-modal window that hosts an AlertDialogue and holds the user's answer.
 * The dialogue's buttons close this stage and write the choice through setPositiveResult, and
 * callers read it back with getResult.
 */
package com.solnetro.ui.custom_components.alert;

import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.ui.util.resource.Resource;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CustomAlert extends Stage {
    private boolean positiveResult;

    public CustomAlert(int type, String header, String content){
        setTitle(XmlConstants.APPLICATION_NAME);
        setMinWidth(350);
        setMinHeight(150);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        initStyle(StageStyle.TRANSPARENT);
        initModality(Modality.APPLICATION_MODAL);
        // Defaults to true, which is what getResult returns for error and information alerts,
        // because their Ok buttons never change it.
        positiveResult=true;
        AlertDialogue alert = new AlertDialogue(this,type,header,content);

        VBox outerBox = new VBox(alert);
        // Thirty pixels of transparent padding surround the dialogue, leaving room in which its
        // drop shadow can draw.
        outerBox.setPadding(new Insets(30));
        outerBox.setStyle("-fx-background-color:transparent;");
        Scene scene = new Scene(outerBox);

        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll("css/alert.css".isEmpty() ? "" : Resource.getUrlAsString("css/alert.css"));
        setScene(scene);
    }

    public void showToFront(){
        // Keeps the alert above other windows and shows it without blocking, so the user's result
        // is not yet set when this method returns.
        setAlwaysOnTop(true);
        toFront();
        show();
    }

    public boolean getResult(){return positiveResult;}
    public void setPositiveResult(boolean result){positiveResult=result;}
}
