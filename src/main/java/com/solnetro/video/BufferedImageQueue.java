/*
 * Pools BufferedImages by size: getImage takes a pooled image for the width and height or creates
 * a new ARGB one, and freeImage puts an image back in the pool for its size.
 */
package com.solnetro.video;

import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferedImageQueue {
    private final static int MAX_QUEUE_SIZE = 10;

    /**
     * Keys look like "1920:1080"; image type is not part of the key, so a freed image of another
     * type can be handed out.
     */
    private final static ConcurrentHashMap<String, LinkedBlockingQueue<BufferedImage>> freeImages = new ConcurrentHashMap<>();

    public static BufferedImage getImage(int width, int height) {
        String key = width + ":" + height;
        LinkedBlockingQueue<BufferedImage> list = freeImages.get(key);
        if (list == null) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        // A reused image keeps its previous pixels, since nothing here clears it.
        BufferedImage image = list.poll();
        if (image == null) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        return image;
    }

    public static void freeImage(BufferedImage image) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        String key = width + ":" + height;
        LinkedBlockingQueue<BufferedImage> list = freeImages.get(key);
        if (list == null) {
            list = new LinkedBlockingQueue<>();
            freeImages.put(key, list);
        }
        // At most 10 images are kept for each size; extra ones are flushed and dropped.
        if (list.size() >= MAX_QUEUE_SIZE) {
            image.flush();
            image = null;
            return;
        }
        list.add(image);
    }

}
