/*
 * Moves one ball in fixed-point coordinates where 256 units make a pixel. move() bounces it off
 * the left, right and top walls, rebound() bounces it off the paddle and reflect() bounces it off
 * grid cells. Each bounce raises speed, and normalizeVelocity() then rescales dx and dy to that
 * length. move() also picks the sprite frame for this ball and for Game.court.twinBall from paddle
 * state, shape and a countdown that bounces reset to 6. Bounces write Game.bounceState and
 * Game.pendingEffect, which the rest of the game shares.
 */
import javax.microedition.lcdui.Graphics;

class Ball {
   /**
    * Centre of the ball; the edge getters add or subtract halfSize from it.
    */
   int x;
   int y;
   int dx;
   int dy;
   /**
    * Set to 2304 here. The values 3072 and 3073 select other sprite frames and add 256 to the
    * velocity length, and 3073 also makes reflect() do nothing.
    */
   int shape;
   int halfSize;
   /**
    * Target length of the velocity vector. normalizeVelocity() keeps it at 512 or more, and move()
    * cuts it back to 2304.
    */
   int speed;
   TileAnimation sprite;
   boolean paused = false;
   boolean visible;
   int frame;
   /**
    * Countdown set to 6 by each bounce; move() shows frame 4 at 6 and frame 3 at 3 while counting
    * it down to 0.
    */
   int timer = 0;
   /**
    * When set, move() shows frame 7 and wall bounces queue no pending effect.
    */
   boolean stuck;
   int startX;
   int startY;

   /**
    * Speed is a fixed 1408 in demo or fixed-speed mode. Right after Game.speedReset it is 1024 + 5
    * * difficulty (1044 at difficulty 4), and the flag is cleared. Otherwise it comes from
    * Game.getBallSpeed().
    */
   Ball(int x, int y, int dx, int dy) {
      this.x = x;
      this.startX = x;
      this.y = y;
      this.startY = y;
      this.dx = dx;
      this.dy = dy;
      this.shape = 2304;
      this.halfSize = this.shape / 2;
      if(Game.demoMode || Flags.fixedSpeed) {
         this.speed = 1408;
      } else if(Game.speedReset) {
         this.speed = 1024 + 5 * Game.difficulty;
         Game.speedReset = false;
      } else {
         this.speed = Game.getBallSpeed();
      }

      this.stuck = false;
      // A zero velocity is left as is, since normalizeVelocity() would turn dy 0 into 1024 and set
      // the ball moving.
      if(this.dx != 0 || this.dy != 0) {
         this.normalizeVelocity();
      }

      this.sprite = new TileAnimation(Game.ballSprites);
   }

   /**
    * Takes the other ball's position, velocity, shape and speed, and makes that position the start
    * point; stuck, timer and frame keep their defaults.
    */
   Ball(Ball other, int variant) {
      this.x = other.x;
      this.y = other.y;
      this.startX = this.x;
      this.startY = this.y;
      this.dx = other.dx;
      this.dy = other.dy;
      this.shape = other.shape;
      this.halfSize = other.halfSize;
      this.speed = other.speed;
      this.sprite = new TileAnimation(Game.ballSprites);
   }

   /**
    * Bounces only when the ball moves towards the paddle: downward true accepts dy >= 0 and false
    * accepts dy <= 0; otherwise it returns false with nothing changed. The new dx is offset * 5 /
    * 4, so an offset of 512 gives 640 before rescaling, and speed gains 12 + difficulty / 2.
    */
   boolean rebound(int offset, int width, boolean downward) {
      if(this.dy < 0 && downward) {
         return false;
      } else if(this.dy > 0 && !downward) {
         return false;
      } else {
         this.dx = offset * 5 / 4;
         this.dy = -this.dy;
         if(Game.bounceState == 0) {
            Game.bounceState = 1;
         }

         this.speed += 12 + Game.difficulty / 2;
         this.normalizeVelocity();
         return true;
      }
   }

   /**
    * hitMask is a 4-bit set, and the diagonal from getDirection() decides which components flip.
    * Masks 6, 7, 9, 11, 13, 14 and 15 flip both. For a single bit that matches the direction, the
    * ball's offset inside the cell picks the axis.
    */
   void reflect(int hitMask, int cellWidth, int cellHeight) {
      if(this.shape != 3073) {
         byte direction = this.getDirection();
         // Shifting by the same 2816 and 7680 that move() uses as left and top walls makes the
         // modulo by cell size measure the position inside a cell; the shift is undone after
         // normalizing.
         this.x -= 2816;
         this.y -= 7680;
         this.frame = 0;
         this.timer = 6;
         if(Game.bounceState == 0) {
            Game.bounceState = 1;
         }

         // Cell hits add 16 + difficulty / 2, against 12 + difficulty / 2 for walls and the
         // paddle.
         this.speed += 16 + Game.difficulty / 2;
         switch(hitMask) {
         case 1:
            switch(direction) {
            case 1:
               // With 4096-unit cells, left 5096 and top 4596 give offsets 1000 and 500, so the
               // larger horizontal offset flips dx.
               if(this.getLeft() % cellWidth >= this.getTop() % cellHeight) {
                  this.dx = -this.dx;
               } else {
                  this.dy = -this.dy;
               }
               break;
            case 2:
               this.dy = -this.dy;
               break;
            case 4:
               this.dx = -this.dx;
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(direction) {
            case 1:
               this.dy = -this.dy;
               break;
            case 2:
               if(this.getRight() % cellWidth >= this.getTop() % cellHeight) {
                  this.dx = -this.dx;
               } else {
                  this.dy = -this.dy;
               }
            case 4:
            default:
               break;
            case 8:
               this.dx = -this.dx;
            }
            break;
         case 3:
            switch(direction) {
            case 1:
            case 2:
               this.dy = -this.dy;
               break;
            case 3:
            case 5:
            case 6:
            case 7:
            default:
               break;
            case 4:
            case 8:
               this.dx = -this.dx;
            }
            break;
         case 4:
            switch(direction) {
            case 1:
               this.dx = -this.dx;
               break;
            case 2:
            default:
               break;
            case 4:
               if(this.getLeft() % cellWidth >= this.getBottom() % cellHeight) {
                  this.dx = -this.dx;
               } else {
                  this.dy = -this.dy;
               }
               break;
            case 8:
               this.dy = -this.dy;
            }
            break;
         case 5:
            switch(direction) {
            case 1:
            case 4:
               this.dx = -this.dx;
               break;
            case 2:
            case 8:
               this.dy = -this.dy;
            case 3:
            case 5:
            case 6:
            case 7:
            }
            break;
         case 6:
         case 7:
         case 9:
         case 11:
         case 13:
         case 14:
         case 15:
            this.dx = -this.dx;
            this.dy = -this.dy;
            break;
         case 8:
            switch(direction) {
            case 1:
               break;
            case 2:
               this.dx = -this.dx;
               break;
            case 4:
               this.dy = -this.dy;
               break;
            case 8:
               if(this.getRight() % cellWidth >= this.getBottom() % cellHeight) {
                  this.dx = -this.dx;
               } else {
                  this.dy = -this.dy;
               }
            }
            break;
         case 10:
            switch(direction) {
            case 1:
            case 4:
               this.dy = -this.dy;
               break;
            case 2:
            case 8:
               this.dx = -this.dx;
            case 3:
            case 5:
            case 6:
            case 7:
            }
            break;
         case 12:
            switch(direction) {
            case 1:
            case 2:
               this.dx = -this.dx;
               break;
            case 4:
            case 8:
               this.dy = -this.dy;
            case 3:
            case 5:
            case 6:
            case 7:
            }
         }

         this.normalizeVelocity();
         this.x += 2816;
         this.y += 7680;
      }
   }

   /**
    * Rescales the velocity to length speed, or speed + 256 for shapes 3072 and 3073, and the
    * divisions truncate. If Game.sqrt returns the integer root, dx 300, dy 400 and speed 1000 give
    * length 500 and a new velocity of 600, 800.
    */
   void normalizeVelocity() {
      if(this.speed < 512) {
         this.speed = 512;
      }

      // A zero dy becomes 1024 so the ratio below never divides by zero.
      if(this.dy == 0) {
         this.dy = 1024;
      }

      // limit the horizontal component to four times the vertical one
      if(Math.abs((this.dx << 8) / this.dy) > 1024) {
         // |dy| * 1024 >> 8 is 4|dy|, so dx 5000 with dy 1000 becomes 4000, keeping the sign of
         // dx.
         this.dx = Game.sign(this.dx) * (Math.abs(this.dy) * 1024 >> 8);
      }

      int length = Game.sqrt(this.dx * this.dx + this.dy * this.dy);
      if(this.shape != 3072 && this.shape != 3073) {
         this.dx = this.speed * this.dx / length;
         this.dy = this.speed * this.dy / length;
      } else {
         this.dx = (this.speed + 256) * this.dx / length;
         this.dy = (this.speed + 256) * this.dy / length;
      }

   }

   /**
    * Only one wall is handled per call, in the order left, right, top; no bottom edge is checked
    * here.
    */
   void move() {
      // While the magnet cooldown runs or the paddle is locked, both balls show frame 5 or frame 1
      // by Paddle.muted, and any bounce countdown is dropped.
      if(Paddle.magnetCooldown > 0 || Paddle.locked) {
         if(Paddle.muted) {
            this.sprite.setFrame(5);
            if(Game.court.twinBall != null) {
               Game.court.twinBall.sprite.setFrame(5);
            }
         } else {
            this.sprite.setFrame(1);
            if(Game.court.twinBall != null) {
               Game.court.twinBall.sprite.setFrame(1);
            }
         }

         this.timer = 0;
      } else {
         // The lock lasts only until a call finds the cooldown at zero.
         Paddle.locked = false;
         if(this.shape != 3072 && this.shape != 3073) {
            if(this.stuck) {
               this.sprite.setFrame(7);
               if(Game.court.twinBall != null) {
                  Game.court.twinBall.sprite.setFrame(7);
               }

               this.timer = 0;
            } else if(this.timer == 0) {
               this.sprite.setFrame(0);
               if(Game.court.twinBall != null) {
                  Game.court.twinBall.sprite.setFrame(0);
               }
            } else {
               if(this.timer == 6) {
                  this.sprite.setFrame(4);
               } else if(this.timer == 3) {
                  this.sprite.setFrame(3);
               }

               --this.timer;
            }
         } else {
            if(this.shape == 3072) {
               this.sprite.setFrame(2);
               if(Game.court.twinBall != null) {
                  Game.court.twinBall.sprite.setFrame(2);
               }
            } else {
               this.sprite.setFrame(6);
               if(Game.court.twinBall != null) {
                  Game.court.twinBall.sprite.setFrame(6);
               }
            }

            this.timer = 0;
         }
      }

      if(!Game.demoMode) {
         // Outside demo mode a zero component is nudged by 10, and the call returns before moving
         // or checking walls.
         if(this.dy == 0) {
            this.dy += 10;
            return;
         }

         if(this.dx == 0) {
            this.dx += 10;
            return;
         }
      }

      // The cap comes before the wall checks, so a wall bounce in this call can leave speed above
      // 2304 until the next call.
      if(this.speed > 2304 || Paddle.magnetCooldown > 0) {
         this.speed = 2304;
      }

      this.y += Game.sign(this.y) * this.dy;
      this.x += Game.sign(this.x) * this.dx;
      // The walls sit at 2816, 42752 and 7680, which are pixels 11, 167 and 30. Touching counts as
      // a hit, and the ball is placed with its edge on the wall.
      if(this.x - this.halfSize <= 2816) {
         this.timer = 6;
         this.x = 2816 + this.halfSize;
         this.dx = -this.dx;
         this.speed += 12 + Game.difficulty / 2;
         if(Game.bounceState == 0) {
            Game.bounceState = 1;
         }

         if(!this.stuck) {
            // Outside the stuck state, each wall bounce queues the effect at Game.effectIndex.
            Game.pendingEffect = Game.effects[Game.effectIndex];
         }

         this.normalizeVelocity();
      } else if(this.x + this.halfSize >= 42752) {
         this.timer = 6;
         this.x = 42752 - this.halfSize;
         this.dx = -this.dx;
         this.speed += 12 + Game.difficulty / 2;
         if(Game.bounceState == 0) {
            Game.bounceState = 1;
         }

         if(!this.stuck) {
            Game.pendingEffect = Game.effects[Game.effectIndex];
         }

         this.normalizeVelocity();
      } else if(this.y - this.halfSize <= 7680) {
         this.timer = 6;
         this.y = 7680 + this.halfSize;
         this.dy = -this.dy;
         this.speed += 12 + Game.difficulty / 2;
         if(Game.bounceState == 0) {
            Game.bounceState = 1;
         }

         if(!this.stuck) {
            Game.pendingEffect = Game.effects[Game.effectIndex];
         }

         this.normalizeVelocity();
      }

   }

   /**
    * Draws only while the centre lies above pixel row 197.
    */
   void render(Graphics graphics) {
      if(this.y >> 8 < 197) {
         this.sprite.setPosition(this.x, this.y);
         this.sprite.draw(0, 0, 0, true, false);
      }
   }

   /**
    * 1 means dx > 0 and dy > 0, 2 means dx <= 0 and dy > 0, 4 means dx > 0 and dy <= 0, and 8
    * means both are <= 0; a zero component counts as negative.
    */
   public final byte getDirection() {
      return (byte)(this.dx > 0?(this.dy > 0?1:4):(this.dy > 0?2:8));
   }

   public final int getLeft() {
      return this.x - this.halfSize;
   }

   public final int getRight() {
      return this.x + this.halfSize;
   }

   public final int getTop() {
      return this.y - this.halfSize;
   }

   public final int getBottom() {
      return this.y + this.halfSize;
   }

   /**
    * Box overlap with the paddle from getY() to getLowerY(); boxes sharing only an edge still
    * count. A hit also plays sound 40.
    */
   public boolean intersects(Paddle paddle) {
      int left = Math.max(this.getLeft(), paddle.getLeft());
      int top = Math.max(this.getTop(), paddle.getY());
      int right = Math.min(this.getRight(), paddle.getRight());
      int bottom = Math.min(this.getBottom(), paddle.getLowerY());
      if(left > right) {
         return false;
      } else if(top > bottom) {
         return false;
      } else {
         Game.playSound(40, 1);
         return true;
      }
   }
}
