/**
 * An animation that shows the frames of its sprite in turn, one a tick.
 */
public final class Animation
{

	public final FrameSprite sprite;
	public int frame;

	public Animation(FrameSprite sprite)
	{
		this.sprite = sprite;
	}

	public void update()
	{
		// Wraps to 0 after the last frame; a sprite with no frames throws here.
		frame = (frame + 1) % sprite.frameCount;
	}
}
