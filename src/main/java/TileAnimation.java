/**
 * Plays frame sequences from a SpriteSet at a position in 1/256 pixel units. setFrame() picks a
 * sequence. advance() counts ticks against each sub-frame's duration and wraps at the end, setting
 * finished. draw() advances, then draws.
 */
class TileAnimation {
   SpriteSet tileSet;
   int y;
   int x;
   int offset;
   int frameIndex;
   int dataOffset;
   int subFrame;
   int tick;
   int frame;
   int frameCount;
   int ticksPerFrame;
   int overrideTransform;
   int scaleX;
   boolean ready;
   boolean finished;
   boolean looping;
   static int frameDuration;

   TileAnimation(SpriteSet tileSet) {
      this.tileSet = tileSet;
      this.ready = true;
      this.frameCount = 0;
      this.ticksPerFrame = 1;
      this.scaleX = 1;
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * frameIndex holds the sequence doubled, since offsets keeps two entries per sequence:
    * sub-frame count and start. Only a new sequence resets timing, so calling this every update,
    * as Ball.move() does, does not restart it.
    */
   void setFrame(int sequence) {
      if(this.ready && sequence * 2 != this.frameIndex) {
         this.tick = 0;
         this.subFrame = 0;
         this.finished = false;
      }

      this.frameIndex = sequence * 2;
      this.frame = 0;
   }

   void advance(boolean animate) {
      try {
         this.tileSet.selectSequence(this.frameIndex, this.subFrame);
         this.frame = SpriteSet.frame;
         if(!animate) {
            return;
         }

         // charMap has 4 bytes per sub-frame; byte 1 is its duration in ticks, and 0 holds it
         // indefinitely.
         frameDuration = this.tileSet.charMap[(this.tileSet.offsets[this.frameIndex + 1] + this.subFrame) * 4 + 1] & 255;
         if(frameDuration == 0) {
            return;
         }

         this.tick += this.ticksPerFrame;
         if(this.tick < frameDuration) {
            return;
         }

         this.tick = 0;
         this.dataOffset = (this.tileSet.offsets[this.frameIndex + 1] + this.subFrame) * 4;
         ++this.subFrame;
         if(this.subFrame < this.tileSet.offsets[this.frameIndex]) {
            this.tileSet.selectSequence(this.frameIndex, this.subFrame);
            this.frame = SpriteSet.frame;
            return;
         }

         this.subFrame = 0;
         this.finished = true;
         this.tileSet.selectSequence(this.frameIndex, this.subFrame);
         this.frame = SpriteSet.frame;
      } catch (Exception e) {
      }

   }

   /**
    * frameHeaders has 4 bytes per frame, read unsigned: byte 0 is width, byte 1 height.
    */
   int getWidth() {
      return this.tileSet.frameHeaders[this.frame << 2] & 255;
   }

   int getHeight() {
      return this.tileSet.frameHeaders[(this.frame << 2) + 1] & 255;
   }

   void draw(int offsetX, int offsetY, int transform, boolean animate, boolean mirror) {
      if(animate) {
         this.advance(animate);
      } else {
         this.tileSet.selectSequence(this.frameIndex, this.subFrame);
      }

      // With looping set, a finished sequence is no longer drawn.
      if(!this.looping || !this.finished) {
         if(this.overrideTransform != 0) {
            transform = this.overrideTransform;
         }

         // Coordinates are shifted from 1/256 units to pixels. A nonzero overrideTransform
         // replaces the transform passed in.
         this.tileSet.drawFrame(-1, this.scaleX * (this.x >> 8) - offsetX, (this.y + this.offset >> 8) - offsetY, transform);
      }
   }
}
