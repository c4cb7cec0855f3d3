import javax.microedition.lcdui.Image;

/**
 * Loads an image by its full resource path. A missing or broken image gives null.
 */
public final class ImageLoader {
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("加载" + path + "报错");
            return null;
        }
    }
}
