/*
 * AnimatedSprite used as a tile sheet: the one-argument constructor treats the whole image as a
 * single frame, and init and paint only delegate to the superclass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet extends AnimatedSprite {
  public TileSet(Image image) {
    super(image, image.getWidth(), image.getHeight());
  }
  
  public TileSet(Image image, int tileW, int tileH) {
    super(image, tileW, tileH);
  }
  
  protected void init(Image image, int frameW, int frameH) {
    super.init(image, frameW, frameH);
  }
  
  public void paint(Graphics g) {
    super.paint(g);
  }
}
