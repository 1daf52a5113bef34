/*
 * Stand-in fix for the host, not part of the MIDlet: MicroEmulator 2.0.4's device with one change.
 * Its J2SEDisplayGraphics.drawRGB writes pixels straight into the image, ignoring the clip, and
 * throws "Coordinate out of bounds!" for a pixel off the image; a phone keeps drawRGB to the clip.
 * This device hands the MIDlet mutable images whose Graphics draw only the part of an RGB block
 * inside the clip and the image. Started with MicroEmulator's --device ClippedRGBDevice.
 */
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class ClippedRGBDevice extends J2SEDevice {
    private J2SEDeviceDisplay display;

    public DeviceDisplay getDeviceDisplay() {
        if (display == null) {
            display = new J2SEDeviceDisplay(getEmulatorContext()) {
                public Image createImage(int width, int height) {
                    return new ClippedImage(width, height);
                }
            };
        }
        return display;
    }

    static class ClippedImage extends J2SEMutableImage {
        ClippedImage(int width, int height) {
            super(width, height);
        }

        public Graphics getGraphics() {
            Graphics2D g = (Graphics2D) getImage().getGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            ClippedGraphics graphics = new ClippedGraphics(g, this);
            graphics.setColor(0);
            return graphics;
        }
    }

    static class ClippedGraphics extends J2SEDisplayGraphics {
        ClippedGraphics(Graphics2D g, J2SEMutableImage image) {
            super(g, image);
        }

        public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height,
                boolean processAlpha) {
            int left = Math.max(x, Math.max(getClipX(), 0));
            int top = Math.max(y, Math.max(getClipY(), 0));
            int right = Math.min(x + width, Math.min(getClipX() + getClipWidth(), getImage().getWidth()));
            int bottom = Math.min(y + height, Math.min(getClipY() + getClipHeight(), getImage().getHeight()));
            if (left >= right || top >= bottom) {
                return;
            }
            super.drawRGB(rgb, offset + (top - y) * scanlength + (left - x), scanlength, left, top,
                    right - left, bottom - top, processAlpha);
        }
    }
}
