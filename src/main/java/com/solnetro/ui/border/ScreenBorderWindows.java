/*
 * Shows a transparent, always-on-top, non-focusable window over the full bounds of one screen
 * device, and paints a red outline along its edges. drawScreenBorder must run before the first
 * paint, because paint reads the bounds it stores.
 */
package com.solnetro.ui.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;

import javax.swing.JWindow;

public class ScreenBorderWindows extends JWindow {
    private Rectangle screenBounds;
    private GraphicsDevice sharedScreen;

    public ScreenBorderWindows(GraphicsDevice sharedScreen) {
        this.sharedScreen = sharedScreen;
    }

    public void drawScreenBorder() {
        // The bounds are re-read on each call, so the window follows the device's current position
        // and size.
        screenBounds = sharedScreen.getDefaultConfiguration().getBounds();
        setBounds(screenBounds);
        setBackground(new Color(0, 0, 0, 0));
        setAlwaysOnTop(true);
        setFocusableWindowState(false);
        setVisible(true);
    }

    public void destroyScreenBorder(){
        dispose();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(Color.RED);
        g2d.setStroke(new BasicStroke(5));
        // Subtracting one keeps the far edges inside the window: for 1920x1080 bounds the
        // rectangle spans pixels 0 to 1919 and 0 to 1079.
        g2d.drawRect(0, 0, screenBounds.width - 1, screenBounds.height - 1);
    }
}
