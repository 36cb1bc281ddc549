/*
 * Downloads a participant's picture on a separate thread into a file at a per-participant path and
 * marks the participant as having an image. When asked, it then shows that file as a round
 * thumbnail inside a given container on the JavaFX thread.
 */
package com.solnetro.conference.cache.repository;

import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.util.UIHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDownloader extends Thread {
    private final Logger logger;

    private final String url;
    private final String filename;
    private final String imagePath;
    private final double size;
    private final Node node;
    private final ClientParticipant clientParticipant;
    private final boolean updateUI;

    /**
     * Creates the directory from UIHelper.getDirectoryPath() if it is absent; the download target
     * itself is the separate per-participant path resolved below.
     */
    public ImageDownloader(Node node, double size, String url, ClientParticipant clientParticipant, boolean updateUI) {
        this.url = url;
        filename = UIHelper.getDirectoryPath();

        File file = new File(filename);
        if (!file.exists()) {
            file.mkdirs();
        }

        imagePath = UIHelper.getUserResourceDirectory(clientParticipant.getID());
        logger = LoggerFactory.getLogger(ImageDownloader.class);
        this.node = node;
        this.size = size;
        this.clientParticipant = clientParticipant;
        this.updateUI = updateUI;
    }

    @Override
    public void run() {
        try {
            URL website = new URL(this.url);
            try {
                ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    // Copies the whole response into imagePath; the participant is flagged only if
                    // this transfer completes without throwing.
                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    logger.debug("Done" + fos.getChannel().size());
                    logger.debug("File name is {}", imagePath);
                    clientParticipant.setImageDownloaded(true);
                }
            } catch (FileNotFoundException e) {
                logger.debug("Image not found in url");
            }

            if (updateUI) {
                Platform.runLater(() -> {
                    // Scaled to size by size, ignoring aspect ratio; for size 40 a loaded image is
                    // 40x40, so the clip is centred at (20, 20) with radius 20.
                    Image personImage = new Image("file:/" + imagePath, size, size, false, true);
                    ImageView personImv = new ImageView(personImage);
                    Circle clip = new Circle(
                            personImage.getWidth() / 2, personImage.getHeight() / 2,
                            personImage.getWidth() / 2);
                    personImv.setClip(clip);

                    // Throws if node is not a StackPane; this lambda runs later on the JavaFX
                    // thread, outside the catch in run.
                    StackPane stackPane = (StackPane) this.node;
                    stackPane.getChildren().clear();
                    stackPane.getChildren().addAll(personImv);
                });
            }

        } catch (Exception e) {
            logger.error("Getting exception loading image ", e);
        }
    }
}
