import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image of frames of one width side by side, drawn one frame at a time.
 */
public final class FrameSprite
{

	private final Image image;
	private final int frameWidth;
	public final int frameCount;

	public FrameSprite(Image image, int frameWidth)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		// Integer division: a 20-pixel image in 8-pixel frames gives 2 frames, and its last 4
		// columns are never drawn.
		frameCount = image.getWidth() / frameWidth;
	}

	public void paintFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int anchor)
	{
		// Both flips together are a 180 rotation; a vertical flip alone is a mirror turned 180.
		int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), transform, x, y, anchor);
	}
}
