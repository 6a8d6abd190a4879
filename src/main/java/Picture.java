import javax.microedition.lcdui.Image;

/**
 * A decoded image and its size, filled by CityRules.loadImage.
 */
public class Picture
{
    /**
     * Shorts: sizes above 32767 would wrap when stored here.
     */
    public short width;
    public short height;
    public Image image;
}
