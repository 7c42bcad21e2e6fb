package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

/**
 * Moving ball state. Velocity is in pixels per time unit; the slow and boost effects scale it in
 * place and are undone by the exact inverse factor when they expire.
 */
public final class Ball {
 //state
 public final Vec2 position;
 public final Vec2 velocity;
 public boolean missed, brokeBrickSincePaddle = false;

 //timers
 private long launchTime = Integer.MIN_VALUE;
 private long slowUntil;
 private long boostUntil;
 private long stickyUntil;
 private long fireUntil;
 private long piercingUntil;
 private long fireModeUntil;
 private long lastPaddleTime;

 //flags
 private boolean slowed;
 private boolean boosted;
 private boolean onPaddle;
 public boolean piercing;
 private boolean fireMode;

 //ui
 private long lastFrameTime;
 private GameScreen game;
 private int paddleOffset;
 private int frameIndex;
 private int lastBounceSide;

 //consts
 private static final float SPEED = (float) Math.sqrt(0.11560000479221344);
 public static int diameter;
 public static int radius;
 private static Image[] frames;
 private static Image[] fireFrames;
 private static final int[] frameSequence = {0, 1, 2, 3, 2, 1};
 /**
  * Kept so the boost can be undone by dividing by the same factor when it expires.
  */
 private float boostFactor;
 private float dirX;
 private float dirY;

 //math
 private final Vec2 tmpVector;

 /**
  * The position vector is kept and changed in place, not copied, so the caller's Vec2 moves with
  * the ball.
  */
 public Ball(Vec2 pos, Vec2 vel, GameScreen game) {
  // Radius comes from the image width, so the images must be loaded before the position is lifted
  // by the radius.
  if (frames == null) {
   loadImages();
  }

  position = pos;
  // The incoming y is the ball's bottom edge; this makes it the centre.
  position.y -= radius;
  velocity = vel;
  this.game = game;
  tmpVector = new Vec2(0.0f, 0.0f);
 }

 public static void loadImages() {
  frames = ArkanoidGame.loadImageStrip("ball", 3);
  diameter = frames[0].getWidth();
  // For example, a 9 px wide frame gives a radius of 4.
  radius = diameter >> 1;
  fireFrames = ArkanoidGame.loadImageStrip("ballFire", 4);
 }

 public static void releaseImages() {
  frames = null;
  fireFrames = null;
 }

 public final void paint(Graphics g, long currentTime) {
  // Determine which frame and image set to use based on mode
  Image frameImage;
  
  if (fireMode) {
   // Update animation frame if enough time has passed
   if (currentTime - lastFrameTime > 30L) {
    frameIndex++;
    if (frameIndex >= frameSequence.length) {
     frameIndex = 0;
    }
    lastFrameTime = currentTime;
   }
   frameImage = fireFrames[frameSequence[frameIndex]];
  } else {
   // Select static frame based on piercing/fire state
   int staticFrameIndex;
   if (piercing) {
    staticFrameIndex = 1;          // Piercing variant
   } else if (currentTime <= fireUntil) {
    staticFrameIndex = 2;          // Fire-shot variant
   } else {
    staticFrameIndex = 0;          // Normal variant
   }
   frameImage = frames[staticFrameIndex];
  }
  
  // Draw the selected ball frame centered at ball position
  g.drawImage(frameImage, (int)this.position.x, (int)this.position.y, Graphics.HCENTER | Graphics.VCENTER);
 }

 /**
  * Halving happens once per slow period. A repeated pickup only extends the timer, so stacking
  * never gives a quarter speed. update doubles the velocity back when the timer runs out.
  */
 public final void slowDown(long currentTime, int slowDuration) {
  // Only apply if new slowdown period is longer than current one
  if (this.slowUntil < currentTime + slowDuration) {
   // Halve velocity on first application
   if (!this.slowed) {
    this.velocity.x /= 2.0F;
    this.velocity.y /= 2.0F;
    this.slowed = true;
   }
   // Extend the slow expiration time
   this.slowUntil = currentTime + slowDuration;
  }
 }

 /**
  * The boost is applied once. Another call only pushes the expiry 10 s past the given time.
  */
 public final void speedUp(long time) {
  if (!boosted) {
   // Calculate current speed, accounting for slow effect
   double currentSpeed = Math.sqrt(
    velocity.x * (slowed ? 2 : 1) * (velocity.x * (slowed ? 2 : 1)) +
    velocity.y * (slowed ? 2 : 1) * (velocity.y * (slowed ? 2 : 1))
   );
   // Compute factor to reach target speed
   boostFactor = (float) (SPEED / currentSpeed);
   velocity.x *= boostFactor;
   velocity.y *= boostFactor;
   boosted = true;
  }
  boostUntil = time + 10000L; // 10 seconds of continuous boost
 }

 /**
  * blocks[0..4] are the walls and the paddle (3 is the bottom wall, 4 is the paddle).
  * blocks[5..104] are a 10x10 brick grid, with index 5 + col + row*10 and rows starting 22 px
  * down.
  */
 private Block findHit(Block[] blocks, long t) {
  // Determine ball bounding box
  float bx = position.x - radius;
  float br = position.x + radius;
  float bt = position.y - radius;
  float bb = position.y + radius;

  // Check the walls and the paddle first (indices 0–4)
  for (int i = 0; i < 5; i++) {
   Block wall = blocks[i];
   if (!(bx > wall.right 
         || br < wall.left 
         || bt > wall.bottom 
         || bb < wall.top)) {
    return wall; // Ball collides with this block
   }
  }

  // If ball is below the brick area, skip brick tests
  if (bt > GameScreen.bricksBottom) {
   return null;
  }

  int bestIdx = -1;
  float bestOverX = Integer.MIN_VALUE;
  float bestOverY = Integer.MIN_VALUE;

  // Column range that interests- based on Ball size
  int colStart = Math.max(0,  (int)(bx / Brick.brickWidth));
  int colEnd   = Math.min(9, (int)(br / Brick.brickWidth));
  for (int col = colStart; col <= colEnd; col++) {
   // Row range that interests - based on Ball size 
   int rowStart = Math.max(0, (int)((bt - 22.0f) / Brick.brickHeight));
   int rowEnd   = Math.min(9, (int)((bb - 22.0f) / Brick.brickHeight));
   for (int row = rowStart; row <= rowEnd; row++) {
    int idx = 5 + col + row * 10;
    Brick b = (Brick) blocks[idx];
    // Skip inactive bricks
    if (!b.isActive(t)) {
     continue;
    }
    // AABB test
    if (bx > b.right || br < b.left || bt > b.bottom || bb < b.top) {
     continue;
    }
    // Compute overlap amount in X and Y
    float bxCenter = (b.left + (b.right - b.left) / 2.0F);
    float byCenter = (b.top  + (b.bottom - b.top) / 2.0F);
    float dx = Math.abs(bxCenter - position.x);
    float dy = Math.abs(byCenter - position.y);
    float halfW = ((b.right - b.left) / 2.0F) + radius;
    float halfH = ((b.bottom - b.top) / 2.0F) + radius;
    float overlapX = halfW - dx;
    float overlapY = halfH - dy;
    // Track the brick with the largest overlap
    if (overlapX > bestOverX || overlapY > bestOverY) {
     bestOverX = overlapX;
     bestOverY = overlapY;
     bestIdx = idx;
    }
   }
  }

  if (bestIdx == -1) {
   return null; // No brick collision
  }
  return blocks[bestIdx];
 }

 /**
  * Returns the direction as an angle in the range 0..2π, measured with y pointing up. For example,
  * (1, -1) in screen space gives π/4, and (-1, 1) gives 5π/4. It reuses tmpVector, so it is not
  * reentrant.
  */
 private float angleOf(float dx, float dy) {
  tmpVector.x = dx;
  tmpVector.y = dy;
  
  // Normalize the vector
  float len = tmpVector.length();
  if (len != 0.0F) {
   tmpVector.x /= len;
   tmpVector.y /= len;
  }
  
  // Calculate angle from normalized vector
  float normalizedX = tmpVector.x;
  float normalizedY = -tmpVector.y; // Y flipped for screen coordinates
  
  // Mirror into the upper half-plane
  float upperX = normalizedX;
  float upperY = normalizedY;
  if (normalizedY < 0.0F) {
   upperX = -normalizedX;
   upperY = -normalizedY;
  }
  
  float angle;
  if (Math.abs(upperX) > Math.abs(upperY)) {
   // X is dominant - use arctangent
   angle = Block.atan(upperY / Math.sqrt(1.0F - upperY * upperY));
   if (upperX < 0.0F) {
    angle = (float)(Math.PI - angle);
   }
  } else {
   // Y is dominant - use complement angle
   angle = 1.5707964F + Block.atan(-upperX / Math.sqrt(1.0F - upperX * upperX));
  }
  
  // Adjust for downward direction if needed
  if (normalizedY < 0.0F) {
   angle = (float)(angle + Math.PI);
  }
  
  return angle;
 }

 /**
  * Each bounce places the ball 0.01 px outside the block so the next step does not hit the same
  * block again. lastBounceSide tells the paddle code which face was struck.
  */
 private final void bounceBelow(Block b) {
  lastBounceSide = 0;                       // hit from bottom
  position.y = b.bottom + radius + 0.01F;   // nudge outside brick
  dirY = -dirY;                             // invert vertical
  velocity.y = -velocity.y;                 // invert vertical velocity
 }

 private final void bounceAbove(Block b) {
  lastBounceSide = 1;                       // hit from top
  position.y = b.top - radius - 0.01F;      // nudge outside brick
  dirY = -dirY;                             // invert vertical
  velocity.y = -velocity.y;
 }

 private final void bounceLeft(Block b) {
  lastBounceSide = 2;                       // hit from left
  position.x = b.left - radius - 0.01F;     // nudge outside brick
  dirX = -dirX;                             // invert horizontal
  velocity.x = -velocity.x;                 // invert horizontal velocity
 }

 private final void bounceRight(Block b) {
  lastBounceSide = 3;                       // hit from right
  position.x = b.right + radius + 0.01F;    // nudge outside brick
  dirX = -dirX;                             // invert horizontal
  velocity.x = -velocity.x;
 }

 /**
  * Position is set by the caller. Velocity is left unchanged here, and only the step direction
  * reverses.
  */
 private final void bounceCorner() {
  lastBounceSide = 4;                       // corner hit
  dirX = -dirX;                             // reverse both
  dirY = -dirY;
 }

 public final boolean isOnPaddle() {
  return onPaddle;
 }

 /**
  * The offset keeps the ball at the same spot on the paddle while the paddle moves.
  */
 public final void stickToPaddle(Block paddle) {
  // Store horizontal offset from paddle left edge
  paddleOffset = (int)(position.x - paddle.left);
  // Mark ball as resting on paddle
  onPaddle = true;

  // Check missions for two or three balls held at once
  if (
    TaskScreen.isActiveMission(10)
    && hasAtLeastCaught(2)
  ) {
   TaskScreen.markCompleted(10);
  }
  if (
    TaskScreen.isActiveMission(40)
    && hasAtLeastCaught(3)
  ) {
   TaskScreen.markCompleted(40);
  }
 }

 private boolean hasAtLeastCaught(int count) {
  int num = 0;
  for (int i = 0; i < game.balls.size(); i++) {
   if (((Ball) game.balls.elementAt(i)).onPaddle) {
    num++;
   }
  }
  return num >= count;
 }

 /**
  * A held ball is released only while it lies fully inside the 240 px wide field.
  */
 public final void release(long time) {
  // Only start when ball is within playfield horizontally
  if (
    position.x - radius > 0.0F
    && position.x + radius < 240.0F
  ) {
   onPaddle = false;
   // Record first-launch time
   if (launchTime == Integer.MIN_VALUE) {
    launchTime = time;
   }
  }
 }

 /**
  * Only the first active survival mission in this chain is checked.
  */
 public final void checkTimeAchievements(long time) {
  if (TaskScreen.isActiveMission(4)) {
   // Mission: survive 30 seconds
   if (time - launchTime >= 30000L) {
    TaskScreen.markCompleted(4);
   }
  } else if (TaskScreen.isActiveMission(22)) {
   // Mission: survive 70 seconds
   if (time - launchTime >= 70000L) {
    TaskScreen.markCompleted(22);
   }
  } else if (TaskScreen.isActiveMission(43)) {
   // Mission: survive 150 seconds
   if (time - launchTime >= 150000L) {
    TaskScreen.markCompleted(43);
   }
  }
 }

 public final void enableSticky(long time) {
  // Ball sticks to paddle for next 10 seconds
  stickyUntil = time + 10000L;
 }

 public final void enableFireShot(long time) {
  // Fire-shot effect lasts 10 seconds
  fireUntil = time + 10000L;
 }

 public final void enablePiercing(long time) {
  piercing = true;
  piercingUntil = time + 10000L;
 }

 public final void enableFireMode(long time) {
  fireMode = true;
  // Fire mode lasts 5 seconds
  fireModeUntil = time + 5000L;
 }

 /**
  * Expired effects are removed before moving, so this frame already moves at the restored speed.
  */
 public final void update(Block[] blocks, long time, float deltaTime) {
  // Amount of move this frame
  float travelX;
  float travelY;

  // Reset piercing power if timer expired
  if (
    piercing
    && time >= piercingUntil
  ) {
   piercing = false;
  }

  // Remove slow effect if needed
  if (
    slowed
    && time >= slowUntil
  ) {
   velocity.x *= 2.0F;
   velocity.y *= 2.0F;
   slowed = false;
  }

  // Remove boost effect if needed
  if (
    boosted
    && time >= boostUntil
  ) {
   velocity.x /= boostFactor;
   velocity.y /= boostFactor;
   boosted = false;
  }

  // Disable fire-mode if expired
  if (
    fireMode
    && time >= fireModeUntil
  ) {
   fireMode = false;
  }

  // If ball is sticking to paddle, keep it on paddle
  if (onPaddle) {
   Paddle p = (Paddle) blocks[4];
   position.x = p.left + paddleOffset;
   position.y = p.top - radius;
   return;
  }

  // Free movement: calculate travel distances
  travelX = velocity.x * deltaTime;
  travelY = velocity.y * deltaTime;

  // Try moving by full travel
  position.x += travelX;
  position.y += travelY;
  if (findHit(blocks, time) != null) {
   // Collision: revert to before movement
   position.x -= travelX;
   position.y -= travelY;

   // Determine number of small steps = max(|dx|, |dy|)
   float steps;
   if (Math.abs(travelX) > Math.abs(travelY)) {
    steps = Math.abs(travelX);
   } else {
    steps = Math.abs(travelY);
   }
   // Normalize per-step direction
   dirX = travelX / steps;
   dirY = travelY / steps;

   // Single-step incremental collision detection
   for (int i = 0; i < steps; i++) {
    if (steps - i < 1.0F) {
     // Partial final step
     float remain = steps - i;
     position.x += dirX * remain;
     position.y += dirY * remain;
    } else {
     // Full small step
     position.x += dirX;
     position.y += dirY;
    }

    // Check for block under smaller movement
    Block hit = findHit(blocks, time);
    if (hit == null) {
     continue;
    }

    // In fire mode, pass through bricks without bouncing
    boolean didBounce = !fireMode || !(hit instanceof Brick);
    boolean wasFireShot = time <= fireUntil;
    
    if (didBounce) {
     // Calculate angle of travel: 0..2pi
     float angle = angleOf(dirX, dirY);
     float overlapX;
     float overlapY;

     // The quadrant picks the two faces the ball can be entering. The axis with the larger overlap
     // decides which face it bounces from.
     if (angle <= (Math.PI / 2)) {
      // Moving up & right: determine deeper overlap
      overlapX = position.x + radius - hit.left;
      overlapY = hit.bottom - position.y + radius;
      if (overlapX > overlapY) {
       bounceBelow(hit);
      } else if (overlapX < overlapY) {
       bounceLeft(hit);
      } else {
       // Corner hit
       position.x = hit.left - radius - 0.01F;
       position.y = hit.bottom + radius + 0.01F;
       bounceCorner();
      }
     } else if (angle <= Math.PI) {
      // Moving up & left
      overlapX = hit.right - position.x + radius;
      overlapY = hit.bottom - position.y + radius;
      if (overlapX > overlapY) {
       bounceBelow(hit);
      } else if (overlapX < overlapY) {
       bounceRight(hit);
      } else {
       position.x = hit.right + radius + 0.01F;
       position.y = hit.bottom + radius + 0.01F;
       bounceCorner();
      }
     } else if (angle <= (3 * Math.PI / 2)) {
      // Moving down & left
      overlapX = hit.right - position.x + radius;
      overlapY = position.y + radius - hit.top;
      if (overlapX > overlapY) {
       bounceAbove(hit);
      } else if (overlapX < overlapY) {
       bounceRight(hit);
      } else {
       position.x = hit.right + radius + 0.01F;
       position.y = hit.top - radius - 0.01F;
       bounceCorner();
      }
     } else {
      // Moving down & right
      overlapX = position.x + radius - hit.left;
      overlapY = position.y + radius - hit.top;
      if (overlapX > overlapY) {
       bounceAbove(hit);
      } else if (overlapX < overlapY) {
       bounceLeft(hit);
      } else {
       position.x = hit.left - radius - 0.01F;
       position.y = hit.top - radius - 0.01F;
       bounceCorner();
      }
     }

     // Scramble direction after a bounce while fire-shot is active
     if (wasFireShot) {
      randomizeDirection();
     }
    }

    // Handle each collision type
    if (hit instanceof Brick) {
     game.onBallHitBrick(this, hit, time);
    } else if (hit == blocks[3]) {
     // Bottom wall
     if (!game.shieldActive) {
      // Without the shield, the bottom wall ends this ball's life. With the shield, the bounce
      // counts toward the cover missions.
      missed = true;
      checkTimeAchievements(time);
     } else {
      TaskScreen.coverBounces++;
      if (
        TaskScreen.isActiveMission(17)
        && TaskScreen.coverBounces >= 40
      ) {
       TaskScreen.markCompleted(17);
      }
      if (
        TaskScreen.isActiveMission(38)
        && TaskScreen.coverBounces >= 100
      ) {
       TaskScreen.markCompleted(38);
      }
     }
    } else if (hit == blocks[4]) {
     // Paddle
     // Track time between racket hits for achievements
     if (
       TaskScreen.isActiveMission(16)
       && lastPaddleTime != 0L
     ) {
      int interval = (int)(time - lastPaddleTime);
      if (interval > TaskScreen.aliveTime) {
       TaskScreen.aliveTime = interval;
      }
      if (interval > 8000) {
       TaskScreen.markCompleted(16);
      }
     }
     if (
       TaskScreen.isActiveMission(39)
       && lastPaddleTime != 0L
     ) {
      int interval = (int)(time - lastPaddleTime);
      if (interval > TaskScreen.aliveTime) {
       TaskScreen.aliveTime = interval;
      }
      if (interval > 10000) {
       TaskScreen.markCompleted(39);
      }
     }
     lastPaddleTime = time;

     // Only hits on the paddle's top face steer the ball. Hits on its underside count only for
     // mission 18.
     if (lastBounceSide == 1) {
      // Hit from top of paddle
      if (
        !brokeBrickSincePaddle
        && TaskScreen.isActiveMission(29)
      ) {
       TaskScreen.markCompleted(29);
      }
      brokeBrickSincePaddle = false;

      if (stickyUntil > time) {
       // Sticky power-up active → stick to paddle
       stickToPaddle(hit);
      } else {
       // Angle bounce logic based on contact position
       float currentAngle = angleOf(velocity.x, velocity.y);
       float maxDev = (float)(Math.PI * 0.25F);
       // The deflection grows with the distance from the paddle centre, up to π/4 at the edge. For
       // example, a 40 px paddle hit 10 px off centre turns the ball by π/8. The left half turns
       // it left.
       int offset = (int)Math.abs(
         position.x - (hit.left + hit.width / 2.0F)
       );
       int half = (int) hit.width / 2;
       float deviation = maxDev * Math.min(offset, half) / (hit.width / 2.0F);
       float newAngle;
       if (position.x < hit.left + hit.width / 2.0F) {
        newAngle = currentAngle + deviation;
        // The clamps keep the rebound at least 0.4 rad away from horizontal, so it never flattens
        // into a slide along the paddle.
        if (newAngle > 2.75F) {
         newAngle = 2.75F;
        }
       } else {
        newAngle = currentAngle - deviation;
        if (newAngle < 0.4F) {
         newAngle = 0.4F;
        }
       }
       // Apply new angle, keep same speed
       float speedLength = velocity.length();
       velocity.x = (float)Math.cos(newAngle);
       velocity.y = -(float)Math.sin(newAngle);
       velocity.setLength(speedLength);
      }

      // Update paddle’s last hit time for animations
      ((Paddle) hit).lastHitTime = time;
      // Mission: track total racket hits
      if (++TaskScreen.racketHits >= 150) {
       if (TaskScreen.isActiveMission(8)) {
        TaskScreen.markCompleted(8);
       }
       if (TaskScreen.racketHits >= 400) {
        if (TaskScreen.isActiveMission(23)) {
         TaskScreen.markCompleted(23);
        }
        if (TaskScreen.racketHits >= 800 
          && TaskScreen.isActiveMission(44)) {
         TaskScreen.markCompleted(44);
        }
       }
      }
     } else if (lastBounceSide == 0) {
      // Hit bottom of paddle: mission check
      if (TaskScreen.isActiveMission(18)) {
       TaskScreen.markCompleted(18);
      }
     }
    }
   }
  }
 }

 public final void randomizeDirection() {
  // Calculate current angle
  float currentAngle = angleOf(velocity.x, velocity.y);
  float newAngle;

  // Choose a random new angle based on current quadrant
  if (currentAngle <= Math.PI / 2) {
   // Currently moving up & right
   newAngle = ArkanoidGame.randomRange(0.2F, (float)(Math.PI * 0.5F));
  } else if (currentAngle <= Math.PI) {
   // Currently moving up & left
   newAngle = ArkanoidGame.randomRange((float)(Math.PI * 0.5F), 2.9415927F);
  } else if (currentAngle <= (3 * Math.PI / 2)) {
   // Currently moving down & left
   newAngle = ArkanoidGame.randomRange(3.3415928F, (float)(3 * Math.PI / 2));
  } else {
   // Currently moving down & right
   newAngle = ArkanoidGame.randomRange((float)(3 * Math.PI / 2), 6.0831857F);
  }

  // Apply new angle, keep same speed
  float speedLength = velocity.length();
  velocity.x = (float)Math.cos(newAngle);
  velocity.y = -(float)Math.sin(newAngle);
  velocity.setLength(speedLength);
 }
}
