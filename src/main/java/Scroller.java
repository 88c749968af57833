/**
 * Moves a sprite down the screen and tests it against a paddle, with positions in 1/256-pixel
 * units (>>8 and <<8 convert to pixels). Each advancing scroll adds scrollStep, and 512 is 2
 * pixels. While the sprite's top stays above row 197 minus its height, scroll draws it through the
 * TileAnimation.
 */
class Scroller {

    int item;

    int scrollX;

    int scrollY;

    int scrollStep;

    TileAnimation renderer;

    Scroller(final SpriteSet set) {
        this.scrollStep = 512;
        this.renderer = new TileAnimation(set);
    }

    void scroll(final boolean advance) {
        if (advance) {
            this.scrollY += this.scrollStep;
        }
        // Once past the limit, scrollY doubles on every call instead of drawing.
        if (this.scrollY >> 8 < 197 - this.renderer.getHeight()) {
            this.renderer.setPosition(this.scrollX, this.scrollY);
            this.renderer.draw(-1, 0, 0, true, false);
        }
        else {
            this.scrollY *= 2;
        }
    }

    public boolean overlaps(final Paddle paddle) {
        final int left = Math.max(this.scrollX, paddle.getLeft());
        final int top = Math.max(this.scrollY, paddle.getY());
        final int right = Math.min(this.scrollX + (this.renderer.getWidth() << 8), paddle.getRight());
        // 768 is three pixels in these units, so the paddle counts as 3 pixels tall.
        final int bottom = Math.min(this.scrollY + (this.renderer.getHeight() << 8), paddle.getY() + 768);
        return left < right && top < bottom;
    }
}
