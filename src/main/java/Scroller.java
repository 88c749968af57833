class Scroller {

    int origin;

    int scrollX;

    int scrollY;

    int scrollStep;

    TileAnimation renderer;

    /**
     * Positions carry 8 fractional bits, so a step of 512 moves 2 pixels.
     */
    Scroller(final SpriteSet set) {
        this.scrollStep = 512;
        this.renderer = new TileAnimation(set);
    }

    void scroll(final boolean advance) {
        if (advance) {
            this.scrollY += this.scrollStep;
        }
        // Here getTileFlags acts as the height. Once past the limit, scrollY doubles on every call
        // instead of drawing.
        if (this.scrollY >> 8 < 197 - this.renderer.getTileFlags()) {
            this.renderer.setPosition(this.scrollX, this.scrollY);
            this.renderer.draw(-1, 0, 0, true, false);
        }
        else {
            this.scrollY *= 2;
        }
    }

    public boolean overlaps(final Paddle paddle) {
        final int max = Math.max(this.scrollX, paddle.getLeft());
        final int max2 = Math.max(this.scrollY, paddle.getY());
        final int min = Math.min(this.scrollX + (this.renderer.getTileIndex() << 8), paddle.getRight());
        // The paddle counts as 768, i.e. 3 pixels tall.
        final int min2 = Math.min(this.scrollY + (this.renderer.getTileFlags() << 8), paddle.getY() + 768);
        return max < min && max2 < min2;
    }
}
