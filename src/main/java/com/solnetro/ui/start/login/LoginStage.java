/*
 * Sign-in dialog that collects the account id and password, with an optional remember-me flag, and
 * passes them to a LoginLoadingStage, which sends the request. The constructor builds the scene
 * before wiring the actions, because the handlers refer to the controls and the scene created
 * first. The parent stage is brought back when the dialog closes through Cancel or Escape. On
 * sign-in it is dropped, so only the loading window and later windows appear.
 */
package com.solnetro.ui.start.login;

import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.PreferenceManager;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginStage extends TransparentStage {


    /**
     * Dialog size passed to the transparent base stage.
     */
    public static final int LOGIN_MEETING_WIDTH=494;

    public static final int LOGIN_MEETING_HEIGHT=323;

    private static final int LEFT_RIGHT_PADDING= 48;

    private static final int TEXT_ELEMENT_HEIGHT= 44;

    protected Scene scene;

    private TextField usernameTextField;

    private PasswordField passwordTextField;

    private Button signInButton;

    private Button cancelButton;

    private CheckBox rememberMeCheckBox;

    private Stage parentStage;

    private Logger logger= LoggerFactory.getLogger(LoginStage.class);

    public LoginStage(Stage parentStage){
        // getLabel is static because it is evaluated as an argument to super, before the instance
        // exists.
        super(LOGIN_MEETING_WIDTH,40,LOGIN_MEETING_HEIGHT,getLabel(),"linear-gradient(to bottom, #F7F9FC, #F7FBFF)");
        this.parentStage=parentStage;
        createScene();
        setActions();
        setAlwaysOnTop(true);
        setScene(scene);
    }

    public void createScene(){
        Label signInText= new Label("Sign In");
        signInText.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:15;-fx-text-fill:#333333;");

        usernameTextField=new TextField();
        usernameTextField.setMinSize(398,44);
        usernameTextField.setMaxSize(398,44);
        usernameTextField.getStyleClass().add("textfield");
        String mailAddress= Configurations.getInstance().getAccountUid();
        // A stored value prefills its field only when remember-me is on and the value is
        // non-empty; otherwise the field stays empty and shows a prompt. The password field below
        // follows the same rule.
        if(mailAddress==null || mailAddress.isEmpty() || !Configurations.getInstance().isRememberMe()) usernameTextField.setPromptText("Email");
        else usernameTextField.setText(mailAddress);
        HBox mailTextFieldHolderHbox=new HBox();
        mailTextFieldHolderHbox.getChildren().addAll(usernameTextField);
        mailTextFieldHolderHbox.setStyle("-fx-background-color:transparent;");

        passwordTextField= new PasswordField();
        passwordTextField.setMinSize(398,TEXT_ELEMENT_HEIGHT);
        passwordTextField.setMaxSize(398,TEXT_ELEMENT_HEIGHT);
        passwordTextField.getStyleClass().add("textfield");
        String password=Configurations.getInstance().getAccountPassword();
        if(password==null || password.isEmpty() || !Configurations.getInstance().isRememberMe()) passwordTextField.setPromptText("Password");
        else passwordTextField.setText(password);
        HBox passTextFieldHolderHbox= new HBox();
        passTextFieldHolderHbox.getChildren().addAll(passwordTextField);
        passTextFieldHolderHbox.setStyle("-fx-background-color:transparent;");

        rememberMeCheckBox= new CheckBox("Remember Me");
        rememberMeCheckBox.setSelected(Configurations.getInstance().isRememberMe());
        rememberMeCheckBox.getStyleClass().add("checkbox");

        signInButton= new Button("Sign In");
        // The default style classes are cleared so that only the custom style applies; the cancel
        // button keeps its defaults and adds jbtn.
        signInButton.getStyleClass().clear();
        signInButton.getStyleClass().add("jbtn");
        signInButton.setAlignment(Pos.CENTER);



        cancelButton= new Button("Cancel");
        cancelButton.getStyleClass().add("jbtn");

        HBox buttonHolderHbox= new HBox();
        buttonHolderHbox.getChildren().addAll(rememberMeCheckBox,new AlwaysHgrow(),signInButton,cancelButton);
        buttonHolderHbox.setSpacing(16);
        buttonHolderHbox.setStyle("-fx-background-color:transparent;");
        buttonHolderHbox.setAlignment(Pos.TOP_RIGHT);

        VBox bodyVbox= new VBox(signInText,new VerticalSpace(33),mailTextFieldHolderHbox,new VerticalSpace(12),passTextFieldHolderHbox,new VerticalSpace(31),buttonHolderHbox);
        bodyVbox.setPadding(new Insets(0,48,0,48));
        root.getChildren().addAll(new VerticalSpace(33),bodyVbox);
        root.setEffect(new DropShadow(16,0,4, Color.web("#00000040",1.0f)));

        VBox rootHolder= new VBox(root);
        // Min and max are set to the same size, so the holder stays exactly the base stage's
        // holder size and the card sits centred in it.
        rootHolder.setMinSize(getRootHolderWidth(),getRootHolderHeight());
        rootHolder.setMaxSize(getRootHolderWidth(),getRootHolderHeight());
        rootHolder.setStyle("-fx-background-color:transparent;");
        rootHolder.setAlignment(Pos.CENTER);

        scene= new Scene(rootHolder);
        // The transparent fill lets the drop shadow around the card show against the desktop.
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(Resource.getUrlAsString("css/choiceBox.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinMeetTextField.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/JoinCancelBtn.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/closeButtonSettingSchedule.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinSatgeTitileBar.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinComboStyle.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/checkBoxStyle.css"));
        scene.setOnKeyPressed(this);

    }

    private void setActions(){
        // Clicking anywhere moves focus from the text fields to the root, so a field can be left
        // without choosing another control.
        scene.setOnMouseClicked(event -> {
            if(usernameTextField.isFocused() || passwordTextField.isFocused()){
                root.requestFocus();
            }
        });
        usernameTextField.textProperty().addListener((observableValue, s, t1) -> {

        });
        cancelButton.setOnAction((event -> {
            close();
        }));
        signInButton.setOnAction(event -> {
            signInAction();
        });
        // An event filter runs before the focused control receives the key, so Enter signs in and
        // Escape closes from either field.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if(keyEvent.getCode()== KeyCode.ENTER){
                    signInAction();
                }
                else if(keyEvent.getCode()==KeyCode.ESCAPE){
                    close();
                }
            }
        });



    }

    /**
     * The trimmed input and the remember-me flag are stored in Configurations (the flag also in
     * PreferenceManager) before the loading stage reads them to build the request.
     */
    private void signInAction(){
        PreferenceManager.getInstance().setRememberMe(rememberMeCheckBox.isSelected());
        Configurations.getInstance().setAccountUid(usernameTextField.getText().trim());
        Configurations.getInstance().setAccountPassword(passwordTextField.getText().trim());
        Configurations.getInstance().setRememberMe(rememberMeCheckBox.isSelected());
        LoginLoadingStage loginLoadingStage= new LoginLoadingStage();
        // On macOS the loading window is not shown; a placeholder stage is shown instead, after
        // the request is queued.
        if(Application.currentOs!= OSDetector.OsType.MAC_OS) loginLoadingStage.showToFront();
        loginLoadingStage.sendLoginMessage();
        // Cleared before close() so the parent is not brought back on top of the login flow.
        parentStage=null;
        if(Application.currentOs== OSDetector.OsType.MAC_OS){
            Application.createDummyStage();
            Application.dummyStage.show();
        }
        close();
    }

    /**
     * Swaps the button's style class between the enabled and disabled looks; the list is cleared
     * first so only one class remains.
     */
    private void signButtonProperty(boolean disabledProperty){
        if(disabledProperty){
            List<String> styles=signInButton.getStyleClass();
            styles.clear();
            styles.add("jbtn-disable");
        }else {
            List<String> styles=signInButton.getStyleClass();
            styles.clear();
            styles.add("jbtn");
        }
    }

    @Override
    public void close() {
        // While a parent is still set, any close restores it: it is deiconified, shown and brought
        // to the front.
        if(parentStage!=null){
            parentStage.setIconified(false);
            parentStage.show();
            parentStage.toFront();
        }
        super.close();
    }

    /**
     * Title bar content: a fixed 25 by 17 icon box styled by CSS, next to the application name, in
     * a row 300 pixels wide.
     */
    private static HBox getLabel() {
        Label label= new Label(XmlConstants.APPLICATION_NAME);
        label.setStyle("-fx-text-fill:#3A3A3A;"+
                "-fx-font-size:12px;"+
                "-fx-font-weight:bold;"+
                "-fx-font-family:Roboto;"+
                "-fx-background-color:transparent;");

        VBox icon= new VBox();
        icon.setMinSize(25,17);
        icon.setMaxSize(25,17);
        icon.getStyleClass().add("join-title-label");

        HBox titleLabel= new HBox(icon,label);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setPadding(new Insets(7,0,0,10));
        titleLabel.setMinWidth(300);
        titleLabel.setMaxWidth(300);
        titleLabel.setSpacing(12);
        return titleLabel;
    }

}
