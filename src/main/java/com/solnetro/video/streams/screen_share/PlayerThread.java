/*
 * Shows decoded screen-share images: BufferedImages taken from a queue are converted into a JavaFX
 * WritableImage and published to the bound ObjectProperty on the FX application thread. In the
 * Record mirror mode, the most recently built instance registers itself so that the static
 * offerFrame can feed its queue. In the Resize mode, images are written to the test location
 * instead of being shown.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.video.BufferedImageQueue;
import com.solnetro.video.util.FileInterface;

import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerThread extends Thread {

	private final Logger logger;

	private final ObjectProperty<Image> view;

	private boolean running;

	private LinkedBlockingQueue<BufferedImage> inputFrames;
	/**
	 * Set only when the Record mirror mode is active; while it is null, offerFrame drops frames.
	 */
	private static PlayerThread currentInstance=null;
	public PlayerThread(LinkedBlockingQueue<BufferedImage> inputFrames,final ObjectProperty<Image> imageView) {

		super("VideoPlayer");
		this.view = imageView;
		this.inputFrames = inputFrames;

		logger = LoggerFactory.getLogger(getName());
		logger.debug("view is null: {}",view==null);
		if ( Configurations.debugScreenMode==MirrorMode.Record ) {
			currentInstance = this;
		}

	}
	public static void offerFrame(BufferedImage frame) {
		if ( currentInstance != null && currentInstance.inputFrames != null) {
			currentInstance.inputFrames.offer(frame);
		}
	}
	@Override
	public void run() {

		running = true;
		final AtomicReference<WritableImage> ref = new AtomicReference<>();
		// Built from the first image's size and passed to every later conversion so it can be
		// reused.
		WritableImage writableImage = null;
		logger.debug("{} started successfully.", getName());
		while (running) {
			try {
				final BufferedImage image = inputFrames.take();
				if (Configurations.debugScreenMode ==  MirrorMode.Resize) {
					logger.debug("Playing next image width: {} height: {}",image.getWidth(),image.getHeight());
					FileInterface.writeFileToTestLocation("IMG", image, System.currentTimeMillis());
					BufferedImageQueue.freeImage(image);
					continue;
				}
				if (writableImage == null) {
					writableImage = new WritableImage(image.getWidth(), image.getHeight());
				}
				ref.set(SwingFXUtils.toFXImage(image, writableImage));

				// The pixels are already copied into the FX image, so the buffer can return to its
				// pool.
				image.flush();
				BufferedImageQueue.freeImage(image);
				// The property is updated on the FX thread; ref holds the newest converted image
				// for the lambda to read.
				Platform.runLater(() -> {
					view.set(ref.get());
				});
			} catch (final Exception e) {
				if (running) {
					logger.error("Exception while playing image.", e);
				}
			}
		}
	}

	/**
	 * Returns queued images to the pool and clears the queue, then interrupts the thread to wake a
	 * blocked take.
	 */
	public void shutDown() {
		running = false;
		for (BufferedImage image : inputFrames) {
			BufferedImageQueue.freeImage(image);
		}
		inputFrames.clear();
		// Nulling the queue makes offerFrame stop adding to this instance.
		inputFrames = null;
		interrupt();
		logger.warn("{} stopped successfully.", getName());
	}

}
