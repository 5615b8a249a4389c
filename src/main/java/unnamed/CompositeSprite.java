/*
 * Loads a multi-frame sprite from a binary resource and draws its current frame onto a Graphics
 * target. The static load call opens the stream, and the constructor reads the image references,
 * tiles and frames, then builds an identity playback sequence. nextFrame and previousFrame step
 * through that sequence to choose currentFrame. drawAt renders that frame directly, or, for solid
 * frames or when forceRender is set, into an off-screen buffer whose pixels are recoloured before
 * they are drawn. setFrame, setOffset and setSequence also copy their values onto the linked
 * sprite when one is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CompositeSprite {
    public short width;
    public short height;
    public Frame[] frames;
    public Tile[] parts;
    public ImageAsset[] images;
    public boolean clipEnabled;
    public int currentFrame;
    public int offsetX;
    public int offsetY;
    /**
     * Playback order as indices into frames; nextFrame and previousFrame read currentFrame from
     * here.
     */
    public int[] sequence;
    public int sequenceIndex;
    public boolean visible;
    /**
     * Optional second sprite that follows this one's frame, offset and sequence changes.
     */
    public CompositeSprite linked;
    public boolean blendEnabled;
    /**
     * 0 ORs each buffered pixel with blendColor, 1 ANDs it; any other value leaves the pixel
     * unchanged.
     */
    public byte blendMode;
    public int blendColor;
    public boolean forceRender;
    /**
     * Off-screen image, its Graphics and its pixel array are created together by ensureBuffer and
     * reused on later draws.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    public int[] pixels;
    public int transform;
    public short attachPart;
    /**
     * Cached class used to resolve resource paths, filled in on the first load call.
     */
    public static Class ownerClass;

    private CompositeSprite(DataInputStream input, String basePath) {
        // Defaults hold only until readFrom replaces width and height with the values in the
        // stream.
        this.width = 100;
        this.height = 100;
        this.currentFrame = 0;
        this.blendColor = -1;
        this.transform = 0;
        this.visible = true;

        this.readFrom(input, basePath);
        // Default sequence plays every frame in stored order, for example 3 frames give {0, 1, 2}.
        this.sequence = new int[this.frames.length];

        for (int index = 0; index < this.sequence.length; index++) {
            this.sequence[index] = index;
        }
    }

    private void readFrom(DataInputStream input, String basePath) {
        try {
            this.width = input.readShort();
            this.height = input.readShort();

            int count = input.readByte();
            this.images = new ImageAsset[count];

            for (int index = 0; index < this.images.length; index++) {
                int assetId = input.readInt();
                // Each image is looked up by its integer id under the imagecontent folder beside
                // the sprite file.
                this.images[index] = ImageAsset.loadImage(assetId, new StringBuffer().append(basePath).append("imagecontent/").toString());
            }

            int partCount = input.readShort();
            this.parts = new Tile[partCount];

            for (int index = 0; index < this.parts.length; index++) {
                this.parts[index] = new Tile(input);
            }

            int frameCount = input.readShort();
            this.frames = new Frame[frameCount];

            for (int index = 0; index < this.frames.length; index++) {
                this.frames[index] = new Frame(input);
            }

            // Stream order is width, height, images, parts, frames, then the clip flag; Tile and
            // Frame read their own bytes in between.
            this.clipEnabled = input.readBoolean();
        } catch (IOException exception) {
            // Read errors are printed and not rethrown, so fields read after the failure keep
            // their earlier values.
            exception.printStackTrace();
        }
    }

    public final void setSequence(int[] indices) {
        this.sequence = indices;

        if (this.linked != null) {
            this.linked.sequence = this.sequence;
        }
    }

    public final void nextFrame() {
        // Wraps past the end, for example with 4 entries an index of 3 becomes 4 % 4 = 0.
        this.sequenceIndex = Math.abs(this.sequenceIndex + 1) % this.sequence.length;
        this.currentFrame = this.sequence[this.sequenceIndex];
    }

    public final void previousFrame() {
        // Adding the length keeps the value non-negative before the modulo, for example 0 - 1 + 4
        // = 3.
        this.sequenceIndex = Math.abs(this.sequenceIndex - 1 + this.sequence.length) % this.sequence.length;
        this.currentFrame = this.sequence[this.sequenceIndex];
    }

    public final void setFrame(int index) {
        this.currentFrame = index;

        if (this.linked != null) {
            this.linked.setFrame(index);
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;

        if (this.linked != null) {
            this.linked.offsetX = x;
            this.linked.offsetY = y;
        }
    }

    public final void drawAt(Graphics target, int x, int y) {
        int renderX = this.offsetX + x;
        int renderY = this.offsetY + y;

        if (this.visible) {
            // The current clip is saved so that the clip narrowed below can be restored after
            // drawing.
            int previousX = target.getClipX();
            int previousY = target.getClipY();
            int previousWidth = target.getClipWidth();
            int previousHeight = target.getClipHeight();

            if (this.clipEnabled) {
                // Limits drawing to this sprite's width by height box at the offset position.
                target.setClip(renderX, renderY, this.width, this.height);
            }

            Frame frame = this.frames[this.currentFrame];

            if (frame.solid || this.forceRender) {
                this.ensureBuffer();
                // Clears the reused buffer before each draw so that pixels from the previous frame
                // don't remain.
                this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            }

            if (frame.solid || this.forceRender) {
                // Draws at the buffer origin, because the buffer is later copied to renderX,
                // renderY as a whole.
                frame.render(this.bufferGraphics, this, 0, 0, this.transform, 0, 0);
            } else {
                frame.render(target, this, renderX, renderY, this.transform, x, y);
            }

            if (frame.solid || this.forceRender) {
                // Reads back width by height pixels with a scanline of width, matching the array
                // that ensureBuffer sized.
                this.buffer.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);

                // Opaque black becomes transparent; other pixels are tinted with the blend color
                for (int index = 0; index < this.pixels.length; index++) {
                    int color = this.pixels[index];

                    // Opaque black becomes fully transparent.
                    if (color == 0xFF000000) {
                        this.pixels[index] = 0;
                    } else if (this.blendEnabled) {
                        if (this.blendMode == 0) {
                            this.pixels[index] = color | this.blendColor;
                        } else if (this.blendMode == 1) {
                            this.pixels[index] = color & this.blendColor;
                        }
                    } else {
                        // Without blending, every pixel that isn't opaque black is replaced by the
                        // plain blend colour.
                        this.pixels[index] = this.blendColor;
                    }
                }

                // The final true argument makes drawRGB honour the alpha, so the cleared black
                // pixels stay see-through.
                target.drawRGB(this.pixels, 0, this.buffer.getWidth(), renderX, renderY, this.buffer.getWidth(), this.buffer.getHeight(), true);
            }

            // Restores the saved clip, so later drawing on the target isn't limited to this
            // sprite's box.
            target.setClip(previousX, previousY, previousWidth, previousHeight);
        }
    }

    public final void draw(Graphics target) {
        this.drawAt(target, 0, 0);
    }

    private void ensureBuffer() {
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.pixels = new int[this.width * this.height];
        }
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public static CompositeSprite load(String fileName) {
        // Sprite files are looked up under the fixed animation/newsprite folder.
        return load(fileName, "/animation/newsprite/");
    }

    private static CompositeSprite load(String fileName, String basePath) {
        if (ownerClass == null) {
            ownerClass = loadClass("unnamed.CompositeSprite");
        }

        // getResourceAsStream returns null when the resource is missing, and that case is handled
        // below.
        InputStream stream = ownerClass.getResourceAsStream(new StringBuffer().append(basePath).append(fileName).toString());

        if (stream != null) {
            DataInputStream input = new DataInputStream(stream);
            CompositeSprite sprite = new CompositeSprite(input, basePath);

            try {
                input.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return sprite;
        } else {
            System.out.println(new StringBuffer().append("newsprite error ").append(fileName).toString());
            // A missing file is reported on standard output, and the caller gets null instead of
            // an exception.
            return null;
        }
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            // A missing class is rethrown as an Error carrying the original message.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
