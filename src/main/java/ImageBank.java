import javax.microedition.lcdui.Image;

/**
 * A loaded image; frames[0] is the image itself. A released bank has no frames.
 */
final class ImageBank {
    Image[] frames;

    ImageBank(Image image) {
        // The image is always frame 0; releaseImage later sets frames to null, not to an empty
        // array.
        this.frames = new Image[] {image};
    }
}
