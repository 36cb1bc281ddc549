package com.solnetro.ui.conference.meeting_view.body.screen;

import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.video.Resolution;
import com.solnetro.video.streams.screen_share.util.mac.MacDisplayInfo;
import com.solnetro.video.streams.screen_share.util.mac.MacWindowInfo;
import com.solnetro.video.streams.screen_share.util.mac.ScreenUtilMac;
import com.solnetro.video.streams.screen_share.util.windows.ScreenUtil;
import com.solnetro.video.streams.screen_share.util.windows.WindowInfo;

import java.awt.GraphicsDevice;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Presents a new stage for the user to
 * select a window or to select whole screen for screen sharing.
 */
public class ScreenSelectionPage extends Stage {

    private static final int ITEM_HORIZONTAL_SPACING = 50;
    private static final int ITEM_VERTICAL_SPACING = 20;
    private static final int MAX_ITEM_IN_A_ROW = 4;

    private final Insets padding;
    private final Insets imageButtonInset;

    AtomicReference<WritableImage> ref;

    /**
     * The minimum size keeps the 600 by 600 layout usable; the scene is built once, so the lists
     * reflect the screens and windows at construction time.
     */
    public ScreenSelectionPage() {

        ref = new AtomicReference<>();

        setTitle(XmlConstants.APPLICATION_NAME + " - Select Window");

        setMinWidth(600);
        setMinHeight(600);

        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));

        padding = new Insets(10, 20, 5, 20);
        imageButtonInset = new Insets(0);

        setScene(createWindowSelectionScene());
    }

    public Scene createWindowSelectionScene() {

        VBox mainWindow = new VBox();

        mainWindow.setPrefSize(1080, 600);

        /* Expands to fill the maximum available size of the parent */
        HBox.setHgrow(mainWindow, Priority.ALWAYS);

        /* A titled pane for full screen section */
        TitledPane fullScreenList = createScreenList();
        mainWindow.getChildren().add(fullScreenList);

        /* A titled pane for application window section */
        TitledPane applicationWindowList = createProcessList();
        mainWindow.getChildren().add(applicationWindowList);

        Scene scene = new Scene(mainWindow, 1080, 600);

        scene.getStylesheets()
                .add(Resource.getUrlAsString("css/screen/screen-share-element.css"));


        return scene;
    }

    /**
     * A collection of full screen items show on the screen
     * @return a titledPane
     */
    private TitledPane createScreenList() {

        TitledPane content = new TitledPane();
        content.setText("Select Full Screen");

        VBox vBox = new VBox();
        vBox.setPadding(padding);

        /* Sets the horizontal layout */
        HBox hBox = new HBox(ITEM_HORIZONTAL_SPACING);

        /* Adds a button item for each screen in container */
        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {

            for (MacDisplayInfo displayInfo : ScreenUtilMac.getInstance().getAllDisplays()) {

                BufferedImage img = ScreenUtilMac.getInstance().getThumbnail(displayInfo.displayID);
                // Displays without a thumbnail are left out of the list, not shown blank.
                if(img == null)
                    continue;

                hBox.getChildren().add(createButtonItem(
                        getImageFromBufferedImage(img), displayInfo.displayName, () -> {
                            // Exactly one of the four targets is non-null; its position tells
                            // startScreenShare which kind of source was picked.
                            ScreenShareAction.getInstance().startScreenShare(null, displayInfo, null, null);
                        }));

                /* Adds horizontal box if maximum horizontal item is reached */
                if (hBox.getChildren().size() == MAX_ITEM_IN_A_ROW) {

                    vBox.getChildren().add(hBox);
                    hBox = new HBox(ITEM_HORIZONTAL_SPACING);
                }
            }
        }

        else {

            for (GraphicsDevice gd : ScreenUtil.getInstance().getScreenList()) {

                hBox.getChildren().add(createButtonItem(
                        ScreenUtil.getInstance().getThumbnail(gd), gd.getIDstring(), () -> {
                            ScreenShareAction.getInstance().startScreenShare(gd, null, null, null);
                        }));

                /* Adds horizontal box if maximum horizontal item is reached */
                if (hBox.getChildren().size() == MAX_ITEM_IN_A_ROW) {

                    vBox.getChildren().add(hBox);
                    hBox = new HBox(ITEM_HORIZONTAL_SPACING);
                }
            }
        }

        /* After all is added and the horizontal box is not empty,
         add it to the vertical box */
        if (!hBox.getChildren().isEmpty())
            vBox.getChildren().add(hBox);


        content.setContent(vBox);

        return content;
    }

    /**
     * A collection of process items show on the screen
     * @return  a titledPane
     */
    private TitledPane createProcessList() {

        TitledPane content = new TitledPane();
        content.setText("Select An Application");

        VBox vBox = new VBox(ITEM_VERTICAL_SPACING);
        vBox.setPadding(padding);

        HBox hBox = new HBox(ITEM_HORIZONTAL_SPACING);

        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {

            for (MacWindowInfo macWindowInfo : ScreenUtilMac.getInstance().showRunningApplications(this)) {

                BufferedImage img = ScreenUtilMac.getInstance().createBufferedImage(macWindowInfo.windowID);
                // Windows whose image cannot be captured are skipped.
                if(img == null)
                    continue;
                hBox.getChildren().add(createButtonItem(
                        getImageFromBufferedImage(img), macWindowInfo.applicationName, () -> {
                            ScreenShareAction.getInstance().startScreenShare(null, null, null, macWindowInfo);
                        }));

                if (hBox.getChildren().size() == MAX_ITEM_IN_A_ROW) {

                    vBox.getChildren().add(hBox);
                    hBox = new HBox(ITEM_HORIZONTAL_SPACING);
                }
            }
        }

        else {
            for (WindowInfo info : ScreenUtil.getInstance().getWindowList()) {

                hBox.getChildren().add(createButtonItem(
                        info.getImage(), info.getTitle(), () -> {
                            ScreenShareAction.getInstance().startScreenShare(null, null, info, null);
                        }));

                if (hBox.getChildren().size() == MAX_ITEM_IN_A_ROW) {

                    vBox.getChildren().add(hBox);
                    hBox = new HBox(ITEM_HORIZONTAL_SPACING);
                }
            }
        }

        /* After all is added and the horizontal box is not empty,
         add it to the vertical box */
        if (!hBox.getChildren().isEmpty())
            vBox.getChildren().add(hBox);

        /* Keeps a long window list scrollable inside the stage */
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(vBox);

        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        content.setContent(scrollPane);

        return content;
    }

    /**
     * Creates a button item with a name
     * @param image of selected screen
     * @param name of selected screen
     * @param eventHandler event handler of onSelection event
     * @return a vertical box
     */
    private VBox createButtonItem(
            Image image, String name,
            WindowSelectionEvent eventHandler) {

        VBox vBox = new VBox();
        vBox.setSpacing(5);

        Button selector = new Button();

        ImageView imageView = new ImageView(image);
        int width = Resolution.THUMBNAIL.getWidth();
        int height = Resolution.THUMBNAIL.getHeight();
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);

        selector.setGraphic(imageView);
        selector.setMaxSize(width, height);

        selector.setPadding(imageButtonInset);

        // The handler runs before the stage closes, so the share request is queued even if closing
        // fails.
        selector.setOnAction(event -> {

            eventHandler.onSelection();
            close();
        });

        /* Removes first '\' character if available */
        if (name.startsWith("\\"))
            name = name.substring(1);

        Label screenName =  new Label(name);
        screenName.setPrefWidth(width);
        screenName.setAlignment(Pos.CENTER);


        vBox.getChildren().addAll(new Node[]{selector, screenName});

        return vBox;
    }

    /**
     * Copies pixels one by one into a JavaFX image; width times height ints are buffered, e.g. 320
     * by 180 is 57,600 entries.
     */
    private static Image getImageFromBufferedImage(BufferedImage bufferedImage) {

        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();

        WritableImage writableImage = new WritableImage(width, height);
        PixelWriter pixelWriter = writableImage.getPixelWriter();

        /* Uses for setting pixel color in a format */
        int[] pixels = new int[width * height];

        bufferedImage.getRGB(0, 0, width, height,
                pixels, 0, width);

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {

                int pixel = pixels[y * width + x];
                // Forces full alpha so pixels with zero alpha in the source still show instead of
                // being transparent.
                pixelWriter.setArgb(x, y, pixel | 0xff000000);
            }

        return writableImage;
    }

    @Override
    public void close() {


        super.close();
    }
}
