/*
 * Converts captured RGB frames to YUV on their own thread and passes them on for encoding. Each
 * frame is converted by the native YUV_converter into a scratch buffer, copied back over the
 * frame's own data, and offered to a private queue that feeds this thread's EncoderThread; in the
 * YUVConversion mirror mode it goes to YuvToRGBConverter instead. This thread owns the encoder
 * thread: it starts it when run begins and shuts it down in shutdown.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.libraries.dlls.yuv.YUV_converter;
import com.solnetro.video.streams.screen_share.util.windows.ScreenUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RGBToYuvConverter extends Thread {

	private final Logger logger;

	private boolean running;

	private final LinkedBlockingQueue<VideoFrame> inputFrames;
	/**
	 * Created here and read only by the owned encoder thread, so it holds converted frames waiting
	 * to be encoded.
	 */
	private final LinkedBlockingQueue<VideoFrame> outputFrames;

	private final YUV_converter yuvConverterConverter;
	private EncoderThread encoderThread;


	public RGBToYuvConverter(VideoConfiguration configuration, final LinkedBlockingQueue<VideoFrame> inputFrames) {
		super("RGBToYuv");
		this.inputFrames = inputFrames;
		outputFrames = new LinkedBlockingQueue<>();
		logger = LoggerFactory.getLogger(getName());
		yuvConverterConverter = new YUV_converter();
		encoderThread = new EncoderThread(outputFrames, configuration);
	}

	@Override
	public void run() {
		running = true;
		// Scratch buffer allocated once per run, sized as the maximum screen width squared times 4
		// bytes.
		final byte[] tempData = new byte[ScreenUtil.getInstance().getScreenMaxWidth()*ScreenUtil.getInstance().getScreenMaxWidth()*4] ;
		
		encoderThread.start();
		
		logger.debug("{} started successfully", getName());
		
		while (running) {
			try {
				final VideoFrame frame = inputFrames.take();

				final long start = System.currentTimeMillis();
				

				// The converter returns the number of YUV bytes written; a nonpositive value means
				// nothing usable, and the frame is freed below.
				frame.len = yuvConverterConverter.rgbToYuv(frame.data, frame.offset, tempData, 0,
						frame.getWidth(), frame.getHeight());
				// After the copy, frame.data from frame.offset holds the YUV frame of length len,
				// which is what later stages read.
				System.arraycopy(tempData, 0, frame.data, frame.offset, frame.len);
				final long end = System.currentTimeMillis();
				if (Configurations.getInstance().isLogSSDebug()) {
					logger.debug("Converted RGB to YUV. Time taken: {} ms.", (end - start));
				}

				if (Configurations.debugScreenMode == MirrorMode.YUVConversion) {
					if(frame.len<=0) {
						VideoFrame.freeFrame(frame);
					}
					else {
						YuvToRGBConverter.offerFrame(frame);
					}

				} else {
					if(frame.len<=0) {
						VideoFrame.freeFrame(frame);
					}
					else {
						outputFrames.offer(frame);
					}
				}
				LoggerInterface.RgbToYuvThread.debug("t : {} YUV length : {} res : {}x{} timeTaken : {}ms",
						frame.timestamp,frame.len,frame.getWidth(),frame.getHeight(),(end - start));
		

			} catch (final Exception e) {
				if (running) {
					logger.error("Exception while resizing image", e);
				}
			}
		}
	}
	
	/**
	 * Number of converted frames still waiting for the encoder.
	 */
	public int getPreEncoded_queueSize() {
		return outputFrames.size();
	}

	/**
	 * Stops this thread first so no more frames are queued, then shuts down the encoder, which
	 * blocks for about 200 ms.
	 */
	public void shutdown() {
		running = false;
		interrupt();
		logger.warn("{} stopped successfully.", getName());
		if (encoderThread != null) {
			encoderThread.shutdown();
			encoderThread = null;
		}
	}
}
