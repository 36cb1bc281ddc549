/*
 * Builds the round account avatar for the top panel and the dropdown popup it opens. createScene
 * stacks a coloured initials label, a holder for the downloaded profile picture, a status dot and
 * a click button. setPersonButtonDropdown then builds the popup from the account name, the masked
 * e-mail and the menu buttons. setActions makes the avatar click open the popup and makes every
 * menu button hide it first. Account data is read from the shared Configurations singleton when
 * each label or picture is built, and refreshView re-reads the picture and the name.
 */
package com.solnetro.ui.home.top_panel;

import com.solnetro.conference.Application;
import com.solnetro.conference.cache.repository.ImageDownloader;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.PreferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.string.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.stage.Popup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonPopup extends StackPane
{
    /**
     * Fixed width of the popup, its labels and every menu button; showPersonButtonDropdown also
     * uses it to line the popup up with the avatar's right edge.
     */
    public static final double buttonWidth = 260;
    public static final double buttonHeight = 44;
    
    /**
     * Avatar side in pixels: the initials label, this pane and the downloaded picture are all
     * sized to it, and the clip circle of radius 15 in createScene is half of it.
     */
    public static final int IMG_SIZE = 30;

    
    /**
     * Height given to both the popup's content box and the Popup itself.
     */
    public static final int PERSON_POPUP_HEIGHT = 165;
    
    /**
     * Created once in setPersonButtonDropdown and reused for every opening; personBtnPopBound
     * holds the avatar button's local bounds, which are used to place it.
     */
    private Popup personBtnPop;
    private Bounds personBtnPopBound;
    
    private PopUpButton settingsBtn;
    private PopUpButton profileBtn;
    private PopUpButton featuresBtn;
    private PopUpButton helpBtn;
    private PopUpButton updateBtn;
    private PopUpButton switchAcBtn;
    private PopUpButton signOutBtn;
    
    /**
     * Added last to the stack, so it sits above the picture and the status dot and receives the
     * clicks that open the dropdown.
     */
    private Button personButton;
    
    private Circle whiteCirc;
    private Circle statusIndicator;
    private Label nameLabel;
    private StackPane personImageHolder;
    
    private Logger logger = LoggerFactory.getLogger(PersonPopup.class);

    /**
     * The call order matters: createScene creates personButton, setPersonButtonDropdown needs it
     * and creates the menu buttons, and setActions attaches handlers to all of them, so a
     * different order would meet null fields.
     */
    public PersonPopup()
    {
        createScene();
        setPersonButtonDropdown(personButton);
        setActions();
    }
    
    private void createScene()
    {
        // Radius 5.2 gives a dot about 10 pixels wide; the BOTTOM_RIGHT alignment and the negative
        // margin set below push it slightly past the avatar's lower-right edge.
        statusIndicator = new Circle(5.2);
        statusIndicator.setFill(Color.GREEN);
        statusIndicator.getStyleClass().add("statusIndicator");

        personButton = new Button();
        personButton.getStyleClass().add("personButton");
        personButton.setMinSize(IMG_SIZE, IMG_SIZE);

        double labelSize = 12;

        Label label = new Label();
        // Shows characters that UIHelper derives from the display name, on a background colour
        // from UIHelper.nextColor; this label is what stays visible while the picture holder above
        // it is empty.
        label.setText(UIHelper.getDisplayCharacters(Configurations.getInstance().getAccountDisplayName()));
        label.setMinSize(IMG_SIZE, IMG_SIZE);
        label.setMaxSize(IMG_SIZE, IMG_SIZE);
        label.setAlignment(Pos.CENTER);
        // A circle centred at (15, 15) with radius 15 exactly fills the 30 by 30 label, which
        // turns its square background into a disc.
        label.setClip(new Circle(15, 15, 15));
        label.setFont(new Font(labelSize));
        label.setStyle("-fx-text-fill:white;");
        label.setBackground(new Background(new BackgroundFill(UIHelper.nextColor(), null, null)));

        // Pins this pane to the avatar size so that the layered children cannot stretch it.
        setMinSize(IMG_SIZE, IMG_SIZE);
        setMaxSize(IMG_SIZE, IMG_SIZE);

        whiteCirc = new Circle(16);
        whiteCirc.setFill(Color.WHITE);
        whiteCirc.getStyleClass().add("clipCircle");

        setAlignment(Pos.BOTTOM_RIGHT);
        setMargin(statusIndicator, new Insets(-2.8));
        
        personImageHolder = new StackPane();
        personImageHolder.setAlignment(Pos.CENTER);
        
        StackPane stackPane = new StackPane(label);
        stackPane.setAlignment(Pos.CENTER);
        
        // Child order is paint order: the initials at the bottom, then the picture holder that
        // covers them once filled, then the status dot, and the click button on top.
        getChildren().addAll(stackPane, personImageHolder, statusIndicator, personButton);
        // The download starts only when a picture link is configured; otherwise the initials label
        // is the whole avatar.
        if(Configurations.getInstance().getAccountPropicLink() != null)
        {
            showProfilePicture();
        }
    }
    
    private void showProfilePicture()
    {
        // Hands the link to an ImageDownloader aimed at personImageHolder at IMG_SIZE and starts
        // it, passing a ClientParticipant named self that is built with the current audio
        // configurations.
        String url = Configurations.getInstance().getAccountPropicLink();
        ClientParticipant clientParticipant = new ClientParticipant("self",
                null,
                true,
                -1,
                Configurations.getInstance().getAudioConfigurations());
        ImageDownloader imageDownloader = new ImageDownloader(personImageHolder, IMG_SIZE, url, clientParticipant, true);
        imageDownloader.start();
    }

    private void saveImageLocally( String url, String filename)
    {
        try
        {
            URL website = new URL(url);
            ReadableByteChannel rbc = Channels.newChannel(website.openStream());
            FileOutputStream fos = new FileOutputStream(filename);
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            logger.debug("Done" + fos.getChannel().size());
        }
        catch (Exception e)
        {
            logger.error("Getting exception loading image ", e);
        }
    }

    private void saveImageLocally_old(String url, String filename)
    {
        logger.debug("Inside save image locally");
        try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream fileOutputStream = new FileOutputStream(filename))
        {
            int fileLength = in.available();
            if (fileLength <= 0)
            {
                return;
            }
            byte dataBuffer[] = new byte[fileLength];

            int bytesToRead = fileLength;
            logger.debug("Available size of image is {}", in.available());
            
            while(bytesToRead > 0)
            {
                int bytesRead = in.read(dataBuffer , (fileLength - bytesToRead), bytesToRead);
                bytesToRead = bytesToRead - bytesRead;
            }
            
            fileOutputStream.write(dataBuffer, 0, fileLength);
            logger.debug("File saved and location is {}", new File(filename).getAbsolutePath());

        }
        catch (IOException e)
        {
            logger.debug("Caught an exception");
        }
    }
    
    /**
     * Re-reads the picture link and the display name from Configurations; nameLabel exists only
     * after setPersonButtonDropdown, which the constructor has already run.
     */
    public void refreshView()
    {
        showProfilePicture();
        nameLabel.setText(Configurations.getInstance().getAccountDisplayName());
    }
    
    public void setPersonButtonDropdown(Button personButton) 
    {
        // Two fixed-size labels head the popup: the account name and the e-mail masked by
        // getEncryptedEmail, both indented 21 pixels from the left.
        nameLabel = new Label(Configurations.getInstance().getAccountName());
        nameLabel.setStyle("-fx-font-size:17px;-fx-font-weight:500;-fx-font-family:Roboto;-fx-text-fill:#333333;");
        nameLabel.setMinSize(buttonWidth, 23);
        nameLabel.setMaxSize(buttonWidth, 23);
        nameLabel.setPadding(new Insets(0, 0, 0, 21));
        nameLabel.setAlignment(Pos.BASELINE_LEFT);
        nameLabel.setWrapText(true);
        
        Label maiLabel = new Label(getEncryptedEmail(Configurations.getInstance().getAccountEmail()));
        maiLabel.setMaxSize(buttonWidth, 30);
        maiLabel.setMinSize(buttonWidth, 30);
        maiLabel.setStyle("-fx-font-size:13px;-fx-font-weight:400;-fx-font-family:Roboto;-fx-text-fill:#333333;");
        maiLabel.setPadding(new Insets(6, 0, 0, 21));
        maiLabel.setAlignment(Pos.BASELINE_LEFT);
        
        // All seven buttons share the popup width, a 44-pixel height and the popupButton style
        // class, and each one gets a handler in setActions.
        settingsBtn = new PopUpButton("Settings", buttonWidth, buttonHeight,  "popupButton");
        profileBtn = new PopUpButton("My Profile", buttonWidth, buttonHeight,  "popupButton");
        featuresBtn = new PopUpButton("Try Top Features", buttonWidth, buttonHeight,  "popupButton");
        helpBtn = new PopUpButton("Help", buttonWidth, buttonHeight,  "popupButton");
        updateBtn = new PopUpButton("Check for Updates", buttonWidth, buttonHeight,  "popupButton");
        switchAcBtn = new PopUpButton("Switch Account", buttonWidth, buttonHeight,  "popupButton");
        signOutBtn = new PopUpButton("Sign Out", buttonWidth, buttonHeight,  "popupButton");
    
        
        VBox personBtnPopContVbox = new VBox();
        personBtnPopContVbox.setStyle("-fx-background-color:#ffffff;-fx-background-radius:8px;");
        personBtnPopContVbox.setMaxSize(buttonWidth, PERSON_POPUP_HEIGHT);
        personBtnPopContVbox.setMinSize(buttonWidth, PERSON_POPUP_HEIGHT);
        personBtnPopContVbox.setPadding(new Insets(10, 0, 10, 00));
        // The box holds only the two labels, Settings and Sign Out: 10 + 23 + 30 + 44 + 44 + 10 =
        // 161 pixels, which fits in the 165-pixel height.
        personBtnPopContVbox.getChildren().addAll(nameLabel, maiLabel,
                                                  settingsBtn, 
                                                  signOutBtn);
        personBtnPopContVbox.setEffect(new DropShadow(6, 0, 3, Color.web("#000000", 0.16)));
        
        personBtnPop = new Popup();
        personBtnPop.setWidth(buttonWidth);
        personBtnPop.setHeight(PERSON_POPUP_HEIGHT);
        // Auto-hide closes the popup on a click outside it, and with consumeAutoHidingEvents set
        // to false that click still reaches the node that was clicked.
        personBtnPop.setAutoHide(true);
        personBtnPop.setConsumeAutoHidingEvents(false);
        personBtnPop.getContent().add(personBtnPopContVbox);
        // Captured once here; showPersonButtonDropdown converts these local bounds to screen
        // coordinates each time the popup opens, so the position follows the avatar when the
        // window moves.
        personBtnPopBound = personButton.getBoundsInLocal();
    }

    private void setActions()
    {
        personButton.setOnAction( e -> {
           displayPersonButtonDropdown();
        });

        // Hides the popup first, then opens the settings stage only if it is not already shown, so
        // repeated clicks do not open it again.
        settingsBtn.setOnAction( e -> {
            personBtnPop.hide();
            if(!SettingStage.isShown())
            {
                SettingStage.getInstance().showFront();
            }
        });

        profileBtn.setOnAction( e -> {
            personBtnPop.hide();
        });
        
        featuresBtn.setOnAction( e -> {
            personBtnPop.hide();
        });
        
        helpBtn.setOnAction( e -> {
            personBtnPop.hide();
        });
        
        updateBtn.setOnAction( e -> {
            personBtnPop.hide();
        });
        
        switchAcBtn.setOnAction( e -> {
            personBtnPop.hide();
        });
        
        // Sign-out turns remember-me off, clears the stored preferences, writes the saved server
        // address back into Configurations and then tells Application that the configuration
        // changed.
        signOutBtn.setOnAction( e -> {
            personBtnPop.hide();
            PreferenceManager.getInstance().setRememberMe(false);
            // The server address outlives the clear, as on a version upgrade.
            final String ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", null);
            PreferenceManager.getInstance().clear();
            Configurations.getInstance().setIpPort(ipPort);
            Application.configurationChanged();
        });
    }

    public void showPersonButtonDropdown(Node parent)
    {
        // The stored button bounds are converted through the given node; the popup's left edge is
        // the anchor's right edge minus 260 plus 30, so the popup ends 30 pixels past the anchor,
        // and its top is 35 pixels below the anchor's bottom. For example, with the right edge at
        // screen x 900 and the bottom at y 60, the popup spans x 670 to 930 and starts at y 95.
        personBtnPop.show(parent.getScene().getWindow(),
                ((parent.localToScreen(personBtnPopBound).getMaxX()) - buttonWidth + 30),
                ((parent.localToScreen(personBtnPopBound).getMaxY()) + 35));
    }

    public void displayPersonButtonDropdown()
    {
        showPersonButtonDropdown(personButton);
    }
    
    // Masks the local part of the address, keeping only its first characters visible
    public static String getEncryptedEmail(String plainEmail)
    {
        if(plainEmail != null && plainEmail.contains("@"))
        {
            int index = plainEmail.lastIndexOf('@');
            // lastIndexOf makes the last @ the split point; an @ in first position leaves no local
            // part to mask, so the input is returned unchanged.
            if(index <= 0) return plainEmail;
            
            String firstPart = plainEmail.substring(0,index);

            // A local part longer than three characters keeps three visible, and a shorter one
            // keeps one: five characters become the first three plus two asterisks, and three
            // characters become the first one plus two asterisks, each followed by the @ and the
            // rest.
            int plainLen = 3;
            if(firstPart.length() <= 3)
            {
                plainLen = 1;
            }

            return plainEmail.substring(0,plainLen)
                    + StringUtil.getRepeatedString("*",
                    firstPart.length() - plainLen)
                    + plainEmail.substring(index);
        }
        else
        {
            // Null, or a string without @, passes through unchanged, so an unset e-mail can be
            // handed in.
            return plainEmail;
        }
    }

}
