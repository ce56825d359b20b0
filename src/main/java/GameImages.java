/*
 * Loads and caches the game's images and its sound player in static fields shared by the whole
 * program. Each getter loads its resource from /pics only while its field is null and then returns
 * the cached value, so the grouped loaders such as loadGameImages, loadMenuImages and
 * loadStartImages can overlap without loading anything twice. All loading goes through loadImage,
 * which returns null on failure; the field then stays null, so the next getter call tries that
 * file again. The logo images are the only group with an unload step, and the fish images load
 * only when first requested.
 */
import javax.microedition.lcdui.Image;

public final class GameImages {

    /**
     * Every image field starts null and is filled by its getter on first use, so code that reads a
     * field directly, not through its getter, sees null until some loader has run.
     */
    public static Image   kahunaImage;
    public static Image   waterImage;
    public static Image   boxImage;
    public static Image   ironImage;
    public static Image   cursorImage;
    public static Image   chainImage;
    public static Image   chain2Image;
    public static Image   tileImage;
    public static Image   timerImage;
    public static Image   timerTopImage;
    public static Image   tongueImage;
    public static Image   explosionImage;
    public static Image   netImage;
    public static Image   whiteNetImage;
    public static Image   treasureImage;
    public static Image   edgesImage;
    /**
     * Holds four images after loadLogoImages: indices 0 to 2 are the logos and 3 is the title. It
     * is null again after unloadLogoImages.
     */
    public static Image[] logoImages;
    /**
     * Stays null until getFishImages is first called, then holds twelve images, indexed 0 to 11 by
     * the number in their file names.
     */
    public static Image[] fishImages; //on demand
    public static Image   fishBubblesImage;
    public static Image   headerImage;
    public static Image   leftRightArrowsImage;
    public static Image   upDownArrowsImage;
    public static Image   selectionArrowsImage;
    public static Image   menuSelectionBoxImage;
    public static Image   menuBoxImage;
    public static Image   questionBoxImage;
    public static Image   selectedImage;
    public static Image   bgSmallImage;
    public static Image   maskImage;
    public static Image   miniMaskImage;
    /**
     * Created and configured once by getSoundManager, and null until then.
     */
    public static MidiPlayer soundManager;

    /**
     * Keeps calling createImage until it returns an image. An Exception resets the image and ends
     * the attempt, returning null; any other Throwable, such as an OutOfMemoryError, repeats the
     * whole attempt once, then returns null too.
     */
    public static Image loadImage(String srcUrl) {
        Image image = null;
        boolean retry = false;
        boolean retried = false;

        do {
            try {
                retry = false;

                while (image == null) {
                    image = Image.createImage(srcUrl);
                }
            } catch (Exception e) {
                image = null;
            } catch (Throwable t) {
                // When the Throwable came from createImage, image is still null here, so the
                // repeated pass calls createImage again from the start.
                retry = !retried;
                retried = true;
            }
        } while (retry);

        // A collection is requested after every load attempt, whether or not it produced an image,
        // so memory left by a failed decode can be reclaimed before the caller loads the next
        // image.
        System.gc();

        return image;
    }

    /**Loads all the images used during play.
     */
    public static void loadGameImages() {
        // The getters are called only for their caching side effect, and their return values are
        // dropped. The menu box, menu selection box and mask images are also loaded by
        // loadMenuImages, so whichever loader runs second reuses them.
        getExplosionImage();
        getMenuBoxImage();
        getKahunaImage();
        getTimerImage();
        getTimerTopImage();
        getTongueImage();
        getNetImage();
        getTreasureImage();
        getMaskImage();
        getMenuSelectionBoxImage();
        getWhiteNetImage();
        getEdgesImage();
        getCursorImage();
        getChainImage();
        getChain2Image();
        getWaterImage();
        getBoxImage();
        getIronImage();
    }

    /**
     * Each image is cached in its field after the first call, so running this after loadGameImages
     * or loadStartImages loads only the images that are still null.
     */
    public static void loadMenuImages() {
        getMenuBoxImage();
        getTileImage();
        getBgSmallImage();
        getQuestionBoxImage();
        getMenuSelectionBoxImage();
        getMaskImage();
        getMiniMaskImage();
        getHeaderImage();
        getUpDownArrowsImage();
        getLeftRightArrowsImage();
        getSelectionArrowsImage();
    }

    /**
     * Builds a new array on every call without checking logoImages first, so a second call loads
     * all four files again.
     */
    private static void loadLogoImages() {
        logoImages = new Image[4]; //3 logos, 1 title
        logoImages[0] = loadImage("/pics/iplay_logo.png");
        logoImages[1] = loadImage("/pics/iwin.png");
        logoImages[2] = loadImage("/pics/reflexive.png");
        logoImages[3] = loadImage("/pics/title.png");
    }

    public static void initScreenImages() {
        SpriteManager.loadImages();
        getFishBubblesImage();
        getSelectedImage();
    }

    /**
     * The three collectGarbage methods make the same single System.gc call and differ only in
     * name.
     */
    public static void collectGarbage() {
        System.gc();
    }

    public static void collectGarbageAfterLoad() {
        System.gc();
    }

    public static void collectGarbageAfterUnload() {
        System.gc();
    }

    /**
     * The tile image is loaded first, then the logos and the menu images. The tile getter called
     * again inside loadMenuImages returns the cached image.
     */
    public static void loadStartImages() {
        getTileImage();
        loadLogoImages();
        loadMenuImages();
    }

    /**
     * Must be called only after loadLogoImages has filled logoImages: the array is indexed without
     * a null check, so calling it earlier, or twice, throws a NullPointerException.
     */
    public static void unloadLogoImages() {
        for (int i = 0; i < 4; i++) {
            logoImages[i] = null;
            // A collection is requested after each slot is cleared and once more after the array
            // itself is dropped.
            System.gc();
        }

        logoImages = null;

        System.gc();
    }

    private static Image getHeaderImage() {
        if (headerImage == null) {
            headerImage = loadImage("/pics/tst.png");
        }

        return (headerImage);
    }

    public static Image getFishBubblesImage() {
        if (fishBubblesImage == null) {
            fishBubblesImage = loadImage("/pics/fishbubbles.png");
        }

        return (fishBubblesImage);
    }

    private static Image getLeftRightArrowsImage() {
        if (leftRightArrowsImage == null) {
            leftRightArrowsImage = loadImage("/pics/lrarrows.png");
        }

        return (leftRightArrowsImage);
    }

    private static Image getMenuSelectionBoxImage() {
        if (menuSelectionBoxImage == null) {
            menuSelectionBoxImage = loadImage("/pics/menuselectionbox.png");
        }

        return (menuSelectionBoxImage);
    }

    private static Image getSelectionArrowsImage() {
        if (selectionArrowsImage == null) {
            selectionArrowsImage = loadImage("/pics/selectionarrows.png");
        }

        return (selectionArrowsImage);
    }

    public static Image getUpDownArrowsImage() {
        if (upDownArrowsImage == null) {
            upDownArrowsImage = loadImage("/pics/udarrows.png");
        }

        return (upDownArrowsImage);
    }

    private static Image getExplosionImage() {
        if (explosionImage == null) {
            explosionImage = loadImage("/pics/explosion.png");
        }

        return (explosionImage);
    }

    /** Public access for the method that returns the fish images.
     * @return The array containing all the fish images.
     */
    public static Image[] getFishImages() {
        // All twelve fish images load together on the first call. If one file fails, its slot
        // stays null, but the array is still cached, so later calls do not retry that file.
        if (fishImages == null) {
            fishImages = loadFishImages();
        }

        return fishImages;
    }

    private static Image getKahunaImage() {
        if (kahunaImage == null) {
            kahunaImage = loadKahunaImage();
        }

        return (kahunaImage);
    }

    private static Image loadKahunaImage() {
        if (kahunaImage == null) {
            kahunaImage = loadImage("/pics/kahuna_obj.png");
        }

        return (kahunaImage);
    }

    private static Image getWaterImage() {
        if (waterImage == null) {
            waterImage = loadImage("/pics/water0.png");
        }

        return (waterImage);
    }

    private static Image getQuestionBoxImage() {
        if (questionBoxImage == null) {
            questionBoxImage = loadImage("/pics/questionbox.png");
        }

        return (questionBoxImage);
    }

    private static Image getSelectedImage() {
        if (selectedImage == null) {
            selectedImage = loadImage("/pics/selected.png");
        }

        return (selectedImage);
    }

    private static Image getBgSmallImage() {
        if (bgSmallImage == null) {
            bgSmallImage = loadImage("/pics/bgsmall.png");
        }

        return (bgSmallImage);
    }

    private static Image getMaskImage() {
        if (maskImage == null) {
            maskImage = loadImage("/pics/mask.png");
        }

        return (maskImage);
    }

    private static Image getMiniMaskImage() {
        if (miniMaskImage == null) {
            miniMaskImage = loadImage("/pics/minimask.png");
        }

        return (miniMaskImage);
    }

    private static Image getWhiteNetImage() {
        if (whiteNetImage == null) {
            whiteNetImage = loadImage("/pics/whitenet.png");
        }

        return (whiteNetImage);
    }

    private static Image getTreasureImage() {
        if (treasureImage == null) {
            treasureImage = loadImage("/pics/treasure1.png");
        }

        return (treasureImage);
    }

    private static Image getTimerTopImage() {
        if (timerTopImage == null) {
            timerTopImage = loadImage("/pics/timertop.png");
        }

        return (timerTopImage);
    }

    private static Image getMenuBoxImage() {
        if (menuBoxImage == null) {
            menuBoxImage = loadImage("/pics/menubox.png");
        }

        return (menuBoxImage);
    }

    private static Image getBoxImage() {
        if (boxImage == null) {
            boxImage = loadImage("/pics/box0.png");
        }

        return (boxImage);
    }

    private static Image getCursorImage() {
        if (cursorImage == null) {
            cursorImage = loadImage("/pics/cursor.png");
        }

        return (cursorImage);
    }

    private static Image getChain2Image() {
        if (chain2Image == null) {
            chain2Image = loadImage("/pics/chain2.png");
        }

        return (chain2Image);
    }

    private static Image getChainImage() {
        if (chainImage == null) {
            chainImage = loadImage("/pics/chain.png");
        }

        return (chainImage);
    }

    private static Image getNetImage() {
        if (netImage == null) {
            netImage = loadImage("/pics/net.png");
        }

        return (netImage);
    }

    private static Image getIronImage() {
        if (ironImage == null) {
            ironImage = loadImage("/pics/iron0.png");
        }

        return (ironImage);
    }

    private static Image getEdgesImage() {
        if (edgesImage == null) {
            edgesImage = loadImage("/pics/edges.png");
        }

        return (edgesImage);
    }

    private static Image getTimerImage() {
        if (timerImage == null) {
            timerImage = loadImage("/pics/timer.png");
        }

        return (timerImage);
    }

    private static Image getTongueImage() {
        if (tongueImage == null) {
            tongueImage = loadImage("/pics/tongue.png");
        }

        return (tongueImage);
    }

    /**
     * Returns the fixed grid width and height of 10, the same 10 by 10 size SaveStore uses for the
     * saved cells and gems.
     */
    public static int getGridSize() {
        return (10);
    }

    private static Image getTileImage() {
        if (tileImage == null) {
            tileImage = loadImage("/pics/tile.png");
        }

        return (tileImage);
    }

    /** Loads all the fish images.
     */
    private static Image[] loadFishImages() {
        // Slots are filled in order from /pics/fish0.png to /pics/fish11.png, with a collection
        // requested after each load.
        Image[] images = new Image[12];

        for (int i = 0; i < 12; i++) {
            images[i] = GameImages.loadImage ("/pics/fish" + i + ".png");
            System.gc();
        }

        return images;
    }

    public static MidiPlayer getSoundManager() {
        // The player is built and configured only on the first call; later calls return the same
        // instance. The nine paths are registered at indices 0 to 8, matching the count passed to
        // setMaxSounds.
        if (soundManager == null) {
            soundManager = new MidiPlayer();
            soundManager.setEnabled(true);
            MidiPlayer.setMaxSounds(9);
            MidiPlayer.setSoundName(0, "/sounds/title");
            MidiPlayer.setSoundName(1, "/sounds/newfish");
            MidiPlayer.setSoundName(2, "/sounds/boxbreak");
            MidiPlayer.setSoundName(3, "/sounds/tikitop");
            MidiPlayer.setSoundName(4, "/sounds/gamewin");
            MidiPlayer.setSoundName(5, "/sounds/chains");
            MidiPlayer.setSoundName(6, "/sounds/net");
            MidiPlayer.setSoundName(7, "/sounds/gamelose");
            MidiPlayer.setSoundName(8, "/sounds/warning");
        }

        return (soundManager);
    }
}
