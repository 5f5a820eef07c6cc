/*
 * Runs an Asteroids-style Processing sketch. setup builds the sound bank and a Game, and each draw
 * frame has the Game poll input, update every object in its DisplayList, hit-test them and then
 * redraw. Shared state lives in the enclosing applet: the current game, the font, the sounds, and
 * the swappable InputController that the key and mouse callbacks forward to. Objects add new
 * objects in two ways: through the ListIterator handed to update, or through the list passed to
 * collide, which the DisplayList appends after dropping dead entries. The game moves between
 * attract screen, play and game over by replacing its controller; to start over it builds a new
 * Game and calls init.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import krister.Ess.AudioChannel;
import krister.Ess.Ess;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class asteroids extends PApplet {
  /**
   * Sound.play and SoundLoop.play check this and return at once when it is set.
   */
  boolean noSound = false;  // Turn off all sound
  /**
   * When set, DisplayList.hitTest skips the pair tests but still purges removed objects and
   * appends new ones.
   */
  boolean noHit = false;    // Turn off collisions, so we can debug game
  // ------------------------------------------------------------------------
  // SETUP
  // ------------------------------------------------------------------------
  public void setup() {
    // A 640x480 canvas at 30 frames per second. The timers below turn seconds into frames through
    // the measured frameRate, so at this rate one second is about 30 frames.
    size(640, 480);
    frameRate(30);
    smooth();
	
    // HomeScreen, GameOver and ScoreBoard all draw their text with this font.
    fontA = loadFont("CourierNew36.vlw");
   
    // Initialize Sound engine
    Ess.start(this);
    // Sounds must exist before the Game is built, because Game.init calls sounds.killAllSounds.
    sounds = new Sounds();
    
    // Create the Game
    game = new Game();
    // true starts in attract mode: the home screen plus drifting asteroids, waiting for a key or a
    // click.
    game.init(true);
    println("Game Started");
    println("Size = (" + width + ", " + height + ")");
  }

  // ------------------------------------------------------------------------
  // DRAW (Updates the screen, and handles Key inputs)
  // ------------------------------------------------------------------------
  public void draw() {
    // A frame that throws is printed and dropped, so the sketch keeps calling draw on the next
    // frame.
    try {
      game.draw();
    } catch (Exception e) {
      e.printStackTrace();  
    }
  }

  // ------------------------------------------------------------------------
  // Check for key inputs
  // ------------------------------------------------------------------------
  public void keyPressed() {
    // Input always goes to whichever controller the current game holds. Game states swap it
    // between NewGameController, InPlayController and GameOverController.
    game.controller.keyPressed();
  }
  
  public void keyReleased() {
    game.controller.keyReleased();
  }

  public void mousePressed() {    
    game.controller.mousePressed();
  }

  /**
   * The controllers and HomeScreen replace this whole object to start over, and every inner class
   * reads it directly.
   */
  Game game = null;
  PFont fontA;
  Sounds sounds;
  
  /**
   * These select the sound in Sounds.explode: small plays the high explosion, medium the medium
   * one, and any other value the low one.
   */
  public final int EXPLODE_BIG     = 2;
  public final int EXPLODE_MEDIUM  = 1;
  public final int EXPLODE_SMALL   = 0;
  
  /* Debug
   * 
   */
  static PImage head;

  /**
   * An asteroid drawn as the head image. Its hit box is 1.4 times the scaled polygon's bounds, and
   * next, when set, spawns the smaller pieces when it is hit.
   */
  class Asteroid extends FlyingObject {
    Polygon vertices;
    AsteroidFactory.Next next;
    int explodeSound;
    /**
     * Inside Asteroid these fields shadow the applet's width and height: here they hold the drawn
     * image size, not the canvas size.
     */
    int height;
    int width;

    public Asteroid(AsteroidFactory.InitParams params, Polygon polygon, int points, AsteroidFactory.Next next, int explodeSound) {
      // Example: a large asteroid scaled to 60 has bounds of about 60x60, which gives an 84x84 hit
      // box.
      super(params.x, params.y, (int)(polygon.getBounds().width * 1.4f),
              (int)(polygon.getBounds().height * 1.4f), params.dx, params.dy);

      vertices = polygon;
      this.points = points;
      this.next = next;
      this.explodeSound = explodeSound;
      
      /* Debugging */
      if (head == null) {
        // The image is loaded once, for the first asteroid built, and later asteroids share it
        // through the static field.
        head = loadImage("head.png");
        head.resize(92, 115);
      }
      height = (int)(polygon.getBounds().height * 1.4f);
      // Keeps the image's 92:115 aspect ratio against the box height. For a box 84 pixels high,
      // the image is about 67 pixels wide.
      width = (int)(polygon.getBounds().height * 1.4f * (head.width / (float)head.height));
    }

    /**
     * Asteroids pass through each other. Any other object falls back to the rectangle test in
     * FlyingObject, which hands ships over to Ship.intersects.
     */
    public boolean intersects(FlyingObject o) {
      if (o instanceof Asteroid)
        return false;

      return super.intersects(o);
    }

    public void collide(FlyingObject other, List list) {
      // Marks this asteroid removed, scores its points and queues an explosion, all before the
      // sound and the split.
      super.collide(other, list);

      // Play exploding sound
      sounds.explode(explodeSound);
      
      // Small asteroids have no next, so they simply vanish. Large and medium ones add two pieces
      // to list, which hitTest appends after its cleanup.
      if (next != null)
        next.go(this, list);
    }
    
    public void draw() {
      // Draw the asteroid
      stroke(255);
      noFill();
      // The popMatrix that Game.draw wraps around each object's draw undoes this translation.
      translate(x, y);
      // The image is drawn from its top-left corner at x,y, which matches the rectangle used for
      // hits.
      image(head, 0, 0, width, height);
    }    
  }

  /**
   * Builds asteroids of three sizes from a rotating set of outline shapes and wires each size to
   * the size it breaks into. quadrant rotates the spawn edge for asteroids created without
   * explicit parameters.
   */
  class AsteroidFactory {
    public int quadrant = 0;

    /**
     * Holds the start position and unit direction for a new asteroid, picked near one screen edge
     * according to quad.
     */
    public class InitParams {
      public float x, y;        // Start coords
      public float dx, dy;      // Deltas

      /**
       * The heading stays at least theta degrees inside its quadrant, so angles run from
       * quad*90+15 to quad*90+75.
       */
      private final int   theta  = 15;                    // Degrees, Max rand: (0<theta<90-theta)
      /**
       * The fraction of the screen, measured from the edge, within which the start point lies.
       */
      private final float border = 0.20f;                  // 0 => starting point on edge, > = inside

      public InitParams(int quad) {
        // Based on position, figure out which is quadrant to start at
        int dx2 = (int)(width * border);
        // At 640x480 these margins are 128 and 96 pixels.
        int dy2 = (int)(height * border);

        // quad grows without bound, so taking it modulo 4 cycles through East, North, West and
        // South.
        switch (quad % 4) {
        case 0:  // East
          // Example at width 640: x falls between 512 and 639, and y anywhere on the screen's
          // height.
          x = width - dx2 + (int)random(0, dx2);
          y = (int)random(0, height);
          break;
        case 1:  // North
          x = (int)random(0, width);
          y = (int)random(0.0f, dy2);
          break;
        case 2: // West
          x = (int) random(0.0f, dx2);
          y = (int) random(0, height);
          break;
        case 3: // South
          x = (int)random(0f, width);
          y = height - dy2 + (int)random(0, dy2);
        }

        // Direction (angle thru center + random)
        int angle = (int)( random(theta, 90 - theta) + (quad % 4) * 90 );
        // This is a unit vector, so new asteroids move about one pixel per frame; y grows downward
        // on screen.
        dx = cos(radians(angle));
        dy = sin(radians(angle));
      }
    }                    

    /**
     * Four outlines drawn in a 0..100 unit box; scaleAsteroid shrinks them by a percentage to the
     * wanted size.
     */
    private final Polygon Shapes[] = {
      createPolygon(
        new int[][] { { 20, 0}, { 80, 0}, {100,20}, { 100, 50}, 
        { 60,100}, { 40,100}, { 50, 70}, { 25, 90}, 
        { 0, 70}, { 20, 40}, { 0, 20} }),
      createPolygon( 
        new int[][] { { 20, 0}, { 50, 0}, {100,20}, { 100, 30}, 
        { 50, 50}, {100,60}, {75,100}, { 50, 80}, 
        { 20,100}, { 0, 60}, { 0, 30} }),                      
      createPolygon(
        new int[][] { { 25, 0}, { 50, 10}, { 75, 0}, {100, 20}, 
        { 70, 45}, {100,60}, {65,100}, { 30, 90}, 
        { 20,100}, { 0, 75}, {10, 50}, { 0, 20} }),
      createPolygon(
        new int[][] { { 30, 0}, { 50, 20}, { 75, 0}, {100, 20}, 
        { 80, 50}, {100,70}, {75,100}, { 30,100}, 
        { 0, 70}, { 0, 20} }),
      };

    // Represents the next set of roids when this one is blown up. For the small ones, next should 
    // be null, as they are terminal.
    abstract class Creator {
      /**
       * nextLarge and nextMedium implement this inline to build the next smaller size.
       */
      public abstract Asteroid create(InitParams params);
    }
    
    /**
     * Pairs a Creator with the splitting rule: a destroyed asteroid becomes two asteroids of the
     * creator's size.
     */
    class Next {
      Creator creator;
      
      public Next(Creator creator) {
        this.creator = creator;
      }
      
      /**
       * Adds to list rather than to the display list directly, because this runs inside hitTest's
       * iteration.
       */
      public void go(Asteroid oldOne, List list) {
        InitParams[] paramsList = initParams(oldOne);
        for (int i = 0; i < paramsList.length; i++) {
          list.add(creator.create(paramsList[i]));
        }       
      }
      
      /**
       * Both pieces start where the parent was, moving at the parent's velocity plus and minus the
       * same random offset. Example: a parent dx of 0.5 and an offset of 0.3 give 0.8 and 0.2.
       */
      public InitParams[] initParams(Asteroid oldOne) {
        InitParams[] ip = new InitParams[2];
        // Built with quadrant 0 only to obtain the objects; the code below overwrites every
        // position and velocity field.
        ip[0] = new InitParams(0);
        ip[1] = new InitParams(0);
        float dx = random(-1.0f, 1.0f);
        float dy = random(-1.0f, 1.0f);
        ip[0].x = ip[1].x = oldOne.x;
        ip[0].y = ip[1].y = oldOne.y;
        ip[0].dx = oldOne.dx + dx;
        ip[0].dy = oldOne.dy + dy;
        ip[1].dx = oldOne.dx - dx;
        ip[1].dy = oldOne.dy - dy;
        return ip;
      }
    }
    
    /**
     * Index of the last shape handed out by nextAsteroid.
     */
    int roid = 0;
    /**
     * Breaking a large asteroid yields two medium ones.
     */
    final Next nextLarge = new Next(new AsteroidFactory.Creator() {
      public Asteroid create(InitParams params) {
        return createMediumEx(params);
      }        
    });
    /**
     * Breaking a medium asteroid yields two small ones.
     */
    final Next nextMedium = new Next(new AsteroidFactory.Creator() {
      public Asteroid create(InitParams params) {
        return createSmallEx(params);        
      }
    });

    /**
     * These three add straight to the game. The Ex forms only return the asteroid, so callers can
     * insert it through a ListIterator or a list.
     */
    public void createSmall() {
      game.addObject(createSmallEx(null));
    }
    public void createMedium() {
      game.addObject(createMediumEx(null));
    }
    public void createLarge() {
      game.addObject(createLargeEx(null));
    }
    public Asteroid createSmallEx(InitParams p) {     
      // The arguments are shape, scale percent, points, splitter and sound. Small asteroids are
      // 15% size, worth 100 points, and do not split.
      return create(p, nextAsteroid(), 15, 100, null, EXPLODE_SMALL);
    }
    public Asteroid createMediumEx(InitParams p) {
      // Medium asteroids are 40% size, worth 50 points, and split into small ones.
      return create(p, nextAsteroid(), 40, 50, nextMedium, EXPLODE_MEDIUM);
    }
    public Asteroid createLargeEx(InitParams p) {
      // Large asteroids are 60% size, worth 20 points, and split into medium ones.
      return create(p, nextAsteroid(), 60, 20, nextLarge, EXPLODE_BIG);      
    }
    
    private Asteroid create(InitParams p, Polygon poly, int scale, int points, Next next, int explodeSound) {
      // Without parameters, the start comes from the next edge in turn, and each such call
      // advances quadrant.
      if (p == null)
        p = new InitParams(quadrant++);
      // Scaling returns a new polygon, so the shared shape in Shapes stays unscaled.
      poly = scaleAsteroid(poly, scale);
      return new Asteroid(p, poly, points, next, explodeSound);
    }    

    /**
     * Splits rows of {x, y} into the two coordinate arrays that Polygon needs.
     */
    public Polygon createPolygon(int[][] pts) {
      int x[] = new int[pts.length];
      int y[] = new int[pts.length];

      for (int i = 0; i < pts.length; i++) {
        x[i] = pts[i][0];
        y[i] = pts[i][1];
      }

      return new Polygon(x, y, pts.length);
    }
    
    public Polygon scaleAsteroid(Polygon p, int scale) {
      Polygon scaledPoly = new Polygon();
      for (int i = 0; i < p.npoints; i++) {        
        // Multiplies each coordinate by scale/100 and truncates to int, so a vertex at 75 scaled
        // by 15 becomes 11.
        scaledPoly.addPoint((int)(p.xpoints[i] * ((float)scale / 100)),
                       (int)(p.ypoints[i] * ((float)scale / 100)));
      }
      return scaledPoly;
    }
    
    public Polygon nextAsteroid() {      
      // The index is incremented before use, so the first asteroid gets shape 1 and the cycle runs
      // 1, 2, 3, 0.
      roid = (roid + 1) % Shapes.length;
      return Shapes[roid];
    }
  }  

  /**
   * Holds every live object in draw order. Game.draw walks it once per frame with update and then
   * with hitTest, in that order.
   */
  class DisplayList {
    List objects = new LinkedList();

    public void add(DisplayObject dobj) {
      objects.add(dobj);
    }

    public void update() {
      // A ListIterator lets an object insert new objects while the list is walked.
      // ListIterator.add puts them before the cursor, so they are first updated on the next frame.
      ListIterator lit = objects.listIterator();
      while (lit.hasNext()) {
        DisplayObject o = (DisplayObject)lit.next();
        o.update(lit);
      }
    }

    /**
     * Tests each flying object against the objects after it in the list, so every pair is checked
     * at most once. On the first hit, both objects collide and the inner scan stops, since the
     * outer object is then flagged as removed.
     */
    public void hitTest() {
      ListIterator lit1 = objects.listIterator(0);
      // Collisions put the objects they spawn here instead of in objects, so the list being walked
      // is not changed during the scan.
      ArrayList otherList = new ArrayList();

      ListIterator lit2;

      // 2 Loops for hitTest

      DisplayObject dobj = null;
      if (noHit == false)
        while (lit1.hasNext()) {
          dobj = (DisplayObject)lit1.next();
          if ((dobj instanceof FlyingObject) == false) continue;
          FlyingObject o1 = (FlyingObject)dobj;          
          if (o1.remove) continue;   // Already Removed, skip

          // Compare to the rest of the objects after you
          lit2 = objects.listIterator(lit1.nextIndex());
          while (lit2.hasNext()) {
            dobj = (DisplayObject)lit2.next();
            if ((dobj instanceof FlyingObject) == false) continue;
            FlyingObject o2 = (FlyingObject)dobj;
            if (o2.remove) continue;   // Already Removed, skip

            // Both collide calls run, so each side scores and reacts. Their order decides which
            // side's spawned objects are appended first.
            if (o1.intersects(o2)) {
              o1.collide(o2, otherList);
              o2.collide(o1, otherList);
              break;
            }
          }
        }

      // Cleanup dead objects
      Iterator dead = objects.iterator();
      // Objects are deleted only here, after all the tests. Anything flagged during update or
      // collide is gone before Game.draw draws the list.
      while (dead.hasNext()) {
        if (((DisplayObject)dead.next()).remove)
          dead.remove();
      }

      // Add any new objects that get created
      Iterator it = otherList.iterator();
      while (it.hasNext()) objects.add(it.next());
    }

    /**
     * Game uses this both for drawing and for isSafeZone.
     */
    public Iterator iterator() {
      return objects.iterator();
    }
  }
  // -----------------------------------------------------------------------
  // DisplayObject
  // Base Class for all Objects
  // -----------------------------------------------------------------------  
  public abstract class DisplayObject {
    /**
     * Set this to drop the object; DisplayList.hitTest deletes flagged objects at the end of the
     * frame's tests.
     */
    public boolean remove = false;
    
    protected abstract void draw();    
    /**
     * Called once per frame, before hit testing. lit may be used to insert new objects next to
     * this one.
     */
    public void update(ListIterator lit) {}
  }

  // -----------------------------------------------------------------------
  // EnemyShip
  // -----------------------------------------------------------------------
  public class EnemyShip extends FlyingObject {
    /**
     * The hull outline, scaled to 40% for big ships and 20% for small ones.
     */
    Polygon vertices;
    /**
     * At most one shot is live at a time: update fires again only after this shot is removed.
     */
    Shot shot = null;
    /**
     * Half the hull's diagonal plus one; shots start this far from the hull's center.
     */
    int radius;
    /**
     * The vertical speed used when the ship turns up or down; it equals the horizontal speed.
     */
    float savedDY = 0.0f;
    int lastShot = 0;
    float shotDelay = 1.0f;
    int lastDirChange = 0;
    float dirChangeDelay = 1.5f;
    boolean big = false;
    /**
     * Counts the small ship's shots modulo targetHeroEvery. A shot aims at the player when the
     * count wraps to 0, which is every third shot.
     */
    int targetHero = 0;
    int targetHeroEvery = 3;
    
    public EnemyShip(boolean big) {
      super(0.0f, 0.0f, 0, 0, 0.0f, 0.0f);
      this.big = big;
      
      // The spawn lanes sit a tenth of the height from the top and bottom: at heights 48 and 432
      // when the height is 480.
      final int yOffset = height/10;
      final int Xmin = 0;
      final int Xmax = width - Xmin;
      final int Ymin = yOffset;
      final int Ymax = height - yOffset;
      final float delta = (big) ? 1.5f : 2.0f;  // Speed of the Spaceship

      // Create at one of the 4 corners of the screen (left/right etc)
      int side = (int)random(1.0f, 5f);
      // random(1, 5) truncated to int gives 1 to 4, one case per corner.
      switch (side) {
      case 1:  // Top Left, going right
        x = Xmin;         y = Ymin;         dx = +1.0f;    break;
      case 2: // Bottom Left, going right
        x = Xmin;         y = Ymax;         dx = +1.0f;    break;
      case 3:  // Top Right, going left
        x = Xmax;         y = Ymin;         dx = -1.0f;    break;
      case 4:  // Bottom Right, going left
        x = Xmax;         y = Ymax;         dx = -1.0f;    break;
      }
      // Big ships move 1.5 pixels per frame, small ones 2.
      dx *= delta;
      // The ship starts level; update later switches it between up, level and down.
      dy = 0.0f;
      savedDY = delta;

      // Seconds between shots: one for big ships and none for small ones, though a new shot still
      // waits for the previous one to expire.
      shotDelay = (big) ? 1 : 0;
      lastShot = frameCount;        
      dirChangeDelay = (big) ? 2.5f : 2.0f;
      lastDirChange = frameCount;
      
      // Design the spaceship
      vertices = game.asteroidFactory.createPolygon( new int[][] { { 40, 0}, { 60, 0}, {70,20}, { 100, 40}, 
                      { 70,60}, { 30,60}, { 0, 40}, { 30, 20} });
                      
      // Different Points for big/Small
      if (big) {
        // Small ships are worth more points and are drawn at half the size.
        points = 200;
        vertices = game.asteroidFactory.scaleAsteroid(vertices, 40);          
      } else {
        points = 1000;
        vertices = game.asteroidFactory.scaleAsteroid(vertices, 20);          
      }
      
      // The big hull's bounds are 40x24, giving a radius of 24; the small hull's bounds are 20x12,
      // giving a radius of 12.
      w = vertices.getBounds().width;
      h = vertices.getBounds().height;
      radius = (int)(sqrt(h*h + w*w) / 2) + 1;

      // The loop sound plays while the ship is alive; collide and going off screen both stop it.
      startSounds();
    }
    
    public void startSounds() {
      if (big)
        sounds.bigShip.play();
      else
        sounds.smallShip.play();      
    }
    
    public void stopSounds() {
      if (big)
        sounds.bigShip.stop();
      else
        sounds.smallShip.stop();
    }
   
    /**
     * Clears game.enemy, so Game.draw can schedule the next enemy and can end the level once the
     * asteroids are gone.
     */
    public void collide(FlyingObject other, List list) {
      super.collide(other, list);
      sounds.explode(EXPLODE_MEDIUM);   // Explode Sound
      stopSounds();
      game.enemy = null;
      println("Enemy exploded!");
    }      
  
    public void update(ListIterator lit) {
      // If you're going off screen, just remove the enemy
      if (x+dx > width || x+dx < -w) {
        println("Enemy off screen");
        stopSounds();
        remove = true;
        game.enemy = null;
        return;
      }  

      // Change direction?
      if (frameCount > lastDirChange + dirChangeDelay * frameRate) {
        lastDirChange = frameCount; 
        // Down, level and up are about equally likely; a positive dy moves the ship down.
        switch ((int)random(0, 100) % 3) {
          case 0: dy = +savedDY;   break;
          case 1: dy = 0;   break;
          case 2: dy = -savedDY;   break;
        }      
      }

      // Execute the move
      super.update(lit);

      // Check on Shots
      if (shot != null && shot.remove == false) return;

      shot = null;    // Shot is dead, remove reference and allow another to be created
      
      // Check the delay
      if (frameCount > lastShot + shotDelay * frameRate) {
        // Fires once enough frames have passed since the last shot. With a zero delay, the only
        // limit is the one-shot rule.
        fire(lit);        
      }      
    }
  
    private void fire(ListIterator lit) {      
      // Restarts the delay count from this frame.
      lastShot = frameCount;
            
      // When targeting, which shot should we create?
      if (!big)
        targetHero = (targetHero + 1) % targetHeroEvery;
      
      // Find if we should fire at the hero, or randomly
      // Big shots are always random, small shots will
      // sometimes target the hero
      float degree = 135.0f;
      // Big ships, and two of every three small-ship shots, fire in a random whole-degree
      // direction.
      if (big || targetHero != 0)
        degree = (int)random(0, 360);
      else {
        // Aims from the enemy's top-left corner toward the player's. atan2 takes the offset with x
        // negated because Shot turns the angle into dy through -sin. Example: the player 100
        // pixels directly left gives atan2(0, -100) = 180 degrees, which moves the shot left.
        Rectangle shipRect = game.ship.rect();
        Rectangle enemyRect = rect();
        enemyRect.translate(-shipRect.x, -shipRect.y);
        // The two translate calls cancel out and do not affect the angle.
        translate(shipRect.x, shipRect.y);
        degree = degrees(atan2(enemyRect.y, -enemyRect.x));
        translate(-shipRect.x, -shipRect.y);
      }
      
      // Figure new position of shot
      float shotX = x + w/2 + radius * cos(radians(degree));
      float shotY = y + h/2 - radius * sin(radians(degree));
    
      println("Shot = " + degree + " @ " + shotX + ", " + shotY);
      // The shot carries the ship's velocity on top of its own speed.
      shot = new Shot(shotX, shotY, dx, dy, degree);
      // Inserted through the iterator, because this runs during DisplayList.update.
      lit.add(shot);
    }
    
    /**
     * Draws the hull as a closed outline relative to x,y. The two extra lines join vertex pairs 2
     * and 7, and 3 and 6, across the hull.
     */
    public void draw() {
        stroke(0);
        noFill();
        translate(x, y);
        beginShape();
        for (int i = 0; i < vertices.npoints; i++)
          vertex(vertices.xpoints[i], vertices.ypoints[i]);       
        endShape(CLOSE);
        
        // Draw 2 small lines on the top/bottom
        line(vertices.xpoints[2], vertices.ypoints[2], vertices.xpoints[7], vertices.ypoints[7]);
        line(vertices.xpoints[3], vertices.ypoints[3], vertices.xpoints[6], vertices.ypoints[6]);        
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // ExplodingShip
  // ----------------------------------------------------------------------------------------------------------------
  public class ExplodingShip extends DisplayObject {
    // Transition to the next ship at the end
    float endAt;
    /**
     * The point where the ship died.
     */
    float x, y;
    
    public ExplodingShip(float atx, float aty) {
      super();
      // Two seconds in frames at the current rate, for example 60 frames at 30 fps.
      endAt = frameCount + frameRate * 2;
      x = atx;
      y = aty;
    }

    public void update(ListIterator lit) {  
      // See if we're finished flashing
      if (frameCount >= endAt) {
        // Either queues a new ship or, when no ships are left, adds the GameOver text through lit.
        game.newShip(lit);
        remove = true;
        return;
      }
    }    
    
    public void draw() {
      // Draw the ship
      float w = 20;
      float h = 20;
      stroke(0);
      // Centers the 20x20 debris sketch on the point where the ship died.
      translate(x-10, y-10);
      line(0, 0, w/2, h);
      line(w/2, 0, w, h/2);
      
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Explosion
  // ----------------------------------------------------------------------------------------------------------------
  public class Explosion extends DisplayObject {
    float x, y;
    
    final int lifetime = 1;   // Seconds this lives for
    private int end;          // Frame at which it becomes dead

    /**
     * Four particles. Each update adds column 1 to column 2, so they drift outward 1 or 2 pixels
     * per frame.
     */
    private int[][] pts = new int[][] {
      {   0, 1, 0 },  // Angle, distance step, distance
      {  90, 2, 0 },
      { 180, 1, 0 },
      { 250, 2, 0 }       
    };

    public Explosion(float x, float y) {
      super();
      this.x = x;
      this.y = y;
      
      // One second of frames from now.
      end = (int)(frameCount + frameRate * lifetime);
    }

    public void update(ListIterator lit) {      
      for (int i = 0; i < pts.length; i++) {
        pts[i][2] += pts[i][1];
      }
      if (frameCount >= end)
        remove = true;        
    }

    public void draw() {
      // Draw the points
      translate(x, y);
      stroke(255);
      for (int i = 0; i < pts.length; i++) {
        // The rotations add up within this one draw, which places the particles at 0, 90, 270 and
        // 160 degrees.
        rotate(radians(pts[i][0]));
        point(pts[i][2], 0.0f);
      }
    }
  }
  // ----------------------------------------------------------------------------------------------------------------
  // FlyingObject base class for Shot, Ship, EnemyShip and Asteroid
  // ----------------------------------------------------------------------------------------------------------------
  abstract class FlyingObject extends DisplayObject {
    /**
     * da is the turn step, in degrees per frame, while a rotate key is held.
     */
    protected float dx = 0.0f, dy = 0.0f, da = 7.5f;
    /**
     * The top-left position for every object except Ship, which draws and hit-tests centered on
     * x,y.
     */
    protected float x = 0.0f, y = 0.0f;
    protected int w = 0, h = 0;
    protected float angle = 0.0f;
    /**
     * The fraction of speed lost per frame when applyDrag is set; Ship lowers it to 0.0075.
     */
    protected float dragX, dragY;
    protected boolean applyDrag = false;
    private final float DRAG_X = 0.02f;
    private final float DRAG_Y = 0.02f;
    /**
     * The score the player gets when this object collides.
     */
    protected int points = 0;
    /**
     * Shots clear this flag so they vanish without an Explosion.
     */
    protected boolean explodes = true;      // Explode when it hits an asteroid?
    
    protected FlyingObject() {
      super();
    }
    
    protected FlyingObject(float x , float y, int w, int h, float dx0, float dy0) {
      super();
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      dx = dx0;
      dy = dy0;
      dragX = DRAG_X;
      dragY = DRAG_Y;
    }

    public void update(ListIterator lit) {
      // Wrap around edges
      x += dx; 
      // An object that leaves past the right edge re-enters just off the left edge, and the
      // reverse. With width 640 and w 21, x 641 becomes -21.
      if (x > width) 
        x = -w; 
      else 
        if (x < -w) 
          x = width;
      y += dy; 
      if (y > height) 
        y = -h; 
      else 
        if (y < -h) 
        y = height;
            
      // SHould we drag the object
      if (applyDrag) {
        // Drag acts on each axis independently.
        dx = drag(dx, dragX);
        dy = drag(dy, dragY);
      }
    }

    public boolean intersects(FlyingObject obj) {
      // A ship tests with its own hit box and hyperspace rule, wherever it stands in the list.
      if (obj instanceof Ship) return obj.intersects(this);
      // Axis-aligned boxes built from the top-left position and the size.
      Rectangle r1 = new Rectangle((int)x, (int)y, w, h);
      Rectangle r2 = new Rectangle((int)obj.x, (int)obj.y, obj.w, obj.h);

      return r1.intersects(r2);
    }
    
    /**
     * Called on both sides of a hit. It flags this object for removal, adds its points, may award
     * ships, and queues an Explosion in list for hitTest to append.
     */
    public void collide(FlyingObject other, List list) {
      remove = true;
      
      // New life?
      int s1 = game.getScore();
      // addPoints adds nothing once ships reaches 0, so s1 equals s2 then and no ship is awarded.
      int s2 = game.addPoints(points);
        
      // The first extra ship comes when the score crosses 10,000.
      if (s1 < 10000 && s2 >= 10000) {
        println("NEW SHIP 10,000");
        game.ships++;
      } else
        if (s2 > 10000 && s1 % 25000 > s2 % 25000) {
          println("NEW SHIP 25,000");
          game.ships++;
        } 
        
      if (explodes) {
        // Replace with an explosion
        list.add(new Explosion(x, y));
      }    
    }
    
    /**
     * Shrinks the speed toward zero by dragPerc of itself, without passing zero. Example: d 2 with
     * 0.02 gives 1.96. At 30 fps, anything under about 0.033 pixels per frame is set to zero.
     */
    private float drag(float d, float dragPerc) {
      if (d == 0) 
        return d;
      
      float dDrag = abs(dragPerc * d);
      float dNew = (d > 0) ? 
      constrain(d-dDrag, 0.0f, d) : 
      constrain(d+dDrag, d, 0.0f);
      
      // If < 1 pixel / sec, make it stop
      if (abs(frameRate * dNew) < 1.0f)
        dNew = 0;

      return dNew;
    }

    public void rotateLeft() {
      // Adding turns the ship counter-clockwise on screen, because draw rotates by the negated
      // angle and y points down.
      angle = (angle + da) % 360.0f;
    }

    public void rotateRight() {
      // Kept within 0..360 by adding 360 when the angle goes negative: 3 minus 7.5 gives 355.5.
      angle -=  da;
      if (angle < 0.0f) angle = 360.0f + angle;
    }
    
    public int width() { return w; }
    
    /**
     * Builds a new rectangle on each call, so callers may move it freely, as EnemyShip.fire does.
     */
    public Rectangle rect() {
      return new Rectangle((int)x, (int)y, w, h);
    }
    
    protected abstract void draw();            
  }  

  // ----------------------------------------------------------------------------------------------------------------
  // GAME
  // ----------------------------------------------------------------------------------------------------------------  
  class Game {
    /**
     * The player ship on screen; tryAddingShip replaces it after each death.
     */
    Ship ship;
    InputController controller;
    AsteroidFactory asteroidFactory;
    DisplayList displayList;
    private int score;
    /**
     * The number of large asteroids per level; newLevel raises it by 2, up to 11.
     */
    int roids;
    /**
     * Lives left, counting the one in play; the ScoreBoard draws one icon per ship.
     */
    int ships;
    int level;
    int timeOnLevel;
    int levelFrameStart;    // When did this level start
    /**
     * True from newLevel until NewGame launches the asteroids. Meanwhile it keeps the empty-screen
     * check in draw from starting another level.
     */
    boolean waiting;
    /**
     * The live enemy, or null. At most one exists, because scheduling waits for this to be null.
     */
    EnemyShip enemy;
    /**
     * The frame at which the pending enemy launches; 0 means no enemy is scheduled.
     */
    int nextEnemy;
    PImage bgimage;
    /**
     * Set by newShip; draw then retries tryAddingShip every frame until the center is clear.
     */
    boolean tryNewShip;
    /**
     * The clear square needed at the screen center before a ship respawns.
     */
    final Dimension safeWH; 
    
    Game() {
      // init replaces this only in attract mode; a game in play keeps this controller.
      controller = new InPlayController();
      asteroidFactory = new AsteroidFactory();
      displayList = new DisplayList();
      score = 0;
      // newLevel adds 2 before the first launch, so level 1 has 4 asteroids.
      roids = 2;
      ships = 3;
      level = 0;
      timeOnLevel = 0;
      waiting = false;
      enemy = null;
      nextEnemy = 0;
      tryNewShip = false;
      safeWH = new Dimension(100, 100);
    }
    
    /**
     * Builds the opening objects for either attract mode or a fresh game. Each caller builds a new
     * Game and then calls this once.
     */
    public void init(boolean attract) {
      // Stop any existing sounds
      sounds.killAllSounds();
      
      // Background Image
      if (bgimage == null) {
        // Loaded once per Game and stretched to fill the canvas.
        bgimage = loadImage("background.png");
        bgimage.resize(width, height);          
      }        
      
      // Build the screen
      if (attract) {
        println("Home Screen");
        controller = new NewGameController();
        // Create a new homescreen (and large asteroids)
        addObject(new HomeScreen());
        // Six large asteroids drift behind the title text.
        for (int i = 0; i < 6; i++)
          addObject(asteroidFactory.createLargeEx(null));
      } else {       
        addObject(new ScoreBoard());
        
        // Create the ship
        tryAddingShip();
        
        // Queues the one-second NewGame delay before level 1's asteroids arrive.
        newLevel();
      }	
    }
    // Launch the asteroids of the level that is starting
    public void startNewLevel(ListIterator lit) {
      // Restarts the heartbeat at its slowest rate.
      sounds.startLevel();
      waiting = false;
      println("Starting level " + level + " with " + roids + " asteroids.");
      // Inserted through the caller's iterator, because NewGame.update calls this during
      // DisplayList.update.
      for (int i = 0; i < roids; i++)
        lit.add(asteroidFactory.createLargeEx(null));           
    }

    public void newLevel() {
      waiting = true;
      level++;
      // Gives 4, 6, 8 and 10 asteroids, then 11 for every later level.
      roids = min(roids + 2, 11);
      timeOnLevel = 0;
      levelFrameStart = frameCount;
      println("Next Level : " + level);
      // NewGame waits one second, then calls startNewLevel.
      addObject(new NewGame());
    }
    
    public void addObject(DisplayObject dobj) {    
      displayList.add(dobj);
    }

    // When ship died
    public void shipDied() {
      // This may reach 0, in which case newShip ends the game instead of respawning.
      ships--;
      println("Ship died, you have " + ships + " left!");
    }
    
    public void gameOver(ListIterator lit) {
      println("Game over!");
      sounds.stopGame();
      controller = new GameOverController();
      lit.add(new GameOver());
    }
    
    public int getScore() {
      return score;
    }

    public int addPoints(int n) { 
      // Nothing is scored after the last ship is lost.
      if (ships > 0)
        score += n;
      return score;
    }
    
    // Try and find a good spot for a new ship
    public void newShip(ListIterator lit) {
      // ExplodingShip calls this after its two seconds.
      if (ships == 0) {
        gameOver(lit);
        return;
      }
      tryNewShip = true;
    }
    
    public void tryAddingShip() {
      // Find a clear spot to start off with
      if (isSafeZone(new Point(width/2, height/2), safeWH) == false) {
        // Screen center not clear, try again on the next frame
        println("Center not clear!");
        return;
      }
      println("Found a clearing!");
      // Ship positions are centers, so this places the ship in the middle of the safe square.
      ship = new Ship(width/2, height/2);
      addObject(ship);
      tryNewShip = false;
    }
    
    public Point findSafeZone(Dimension size) {
      println("Finding safe zone of size " + size.toString());
      // Tries up to 20 random centers in the middle 70% of each axis and returns null if all are
      // blocked; Ship.draw then tries again on the next frame.
      int attempts = 20;
      for (int i = 0; i < attempts; i++) {
        Point pt = new Point((int)random(width * 0.15f, width * 0.85f), (int)random(height * 0.15f, height * 0.85f));
        println("..." + pt.toString());
        if (isSafeZone(pt, size) == true)
          return pt; 
      }   
      return null;
    }
    
    public boolean isSafeZone(Point p, Dimension size) {
      // A square centered on p. Any flying object whose box overlaps it, shots and the enemy
      // included, makes the spot unsafe.
      Rectangle r = new Rectangle(p.x - size.width/2, p.y - size.height/2, size.width, size.height);
      
      println("Checking safe zone " + r.toString());
      
      for (Iterator i = displayList.iterator(); i.hasNext(); ) {
        DisplayObject dobj = (DisplayObject)i.next();
        if (dobj instanceof FlyingObject) {
          FlyingObject fobj = (FlyingObject)dobj;
          if (r.intersects(fobj.rect()))
            return false;
        }
      }
      return true;
    }
    /**
     * Plays one frame in order: respawn attempt, heartbeat, enemy timing, input, movement,
     * collisions, drawing, then the level-end check. Updates and hit tests finish before anything
     * is drawn, so objects removed this frame are not drawn.
     */
    public void draw() {
      // See if you can pop a new ship
      if (tryNewShip)
        tryAddingShip();

      // See if you should play the heartbeat boop boop sounds
      sounds.playBoop();
      
      // See what level you're on (and if it's time to launch an Enemy Ship
      // Whole seconds since the level started, converted with the current frameRate.
      timeOnLevel = (int)((frameCount - levelFrameStart) / frameRate);

      // see if you should launch the enemy (sadly...)
      int delayToEnemy = (level < 3) ? 20 : (level < 6) ? 15 : 10;
      
      // If levels increase, chance you have to wait     
      if (enemy == null && timeOnLevel > delayToEnemy) {
        // A two-stage wait. Once the level is older than the delay (20 s below level 3, 15 s below
        // level 6, otherwise 10 s), a launch frame 10 to 19 seconds ahead is picked.
        if (nextEnemy == 0) {
          nextEnemy = (int)(frameCount + (int)random(10, 20) * frameRate);
          println("Next enemy at " + nextEnemy);
        } else {
          // See if you should let the enemy launch after the 2nd wait
          if (frameCount >= nextEnemy) {
            // Up to 10,000 points every enemy is big. Above that, a random digit picks a small
            // ship when it is odd, about half the time.
            println("Adding enemy ship");
            // Cleared so that the next enemy is scheduled afresh after this one goes.
            nextEnemy = 0;
            // Big or small?
            enemy = new EnemyShip((score > 10000) ? (((int)random(0, 10)) % 2 == 1) : true);
            addObject(enemy);
          }
        }
      }

      // Process inputs
      controller.checkKeyboard();

      // Update display engine
      displayList.update();

      // Test for hits
      displayList.hitTest();

      
      // Fall through, so we can start a new level of asteroids
      int asteroids = 0;
      
      // Draw background image
      image(bgimage, 0, 0);

      // Draw all objects
      for (Iterator i = displayList.iterator(); i.hasNext(); ) {
        // Counts asteroids while drawing; the level-end check below uses the count.
        DisplayObject dobj = (DisplayObject)i.next();
        if (dobj instanceof Asteroid) 
          asteroids++;
          
        // This push and pop keep each object's translate and rotate calls inside its own draw.
        pushMatrix();
        dobj.draw();
        popMatrix();
      }

      // If no asteroids, create new ones
      if (asteroids == 0 && enemy == null && waiting == false) {
        // Starts a new level only when the field is clear of asteroids and the enemy, and no
        // launch is already pending.
        newLevel();  
      }
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // GameOver
  // ----------------------------------------------------------------------------------------------------------------
  public class GameOver extends DisplayObject {
    public GameOver() {
      super();
    }
    
    /**
     * Drawn on top of the remaining objects until a key release or a click builds a new Game.
     */
    public void draw() {
      textFont(fontA, 32);
      textAlign(CENTER);
      fill(0);
      text("G A M E   O V E R", width/2, height/2);      
    }
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // GameOverController
  // ----------------------------------------------------------------------------------------------------------------  
  class GameOverController extends InputController {
    GameOverController() {
      super();
    }

    public void keyPressed() {
    }

    /**
     * Any key release or click returns to the attract screen.
     */
    public void keyReleased() {
      newGame();
    }

    public void checkKeyboard() {
    }

    public void mousePressed() {
      newGame();
    }

    private void newGame() {
      // Dropping the old Game discards its display list, and init(true) stops the looping sounds.
      game = new Game();
      game.init(true);      
    }            
  }

  // ----------------------------------------------------------------------------------------------------------------
  // HomeScreen
  // ----------------------------------------------------------------------------------------------------------------
  public class HomeScreen extends DisplayObject {
    /**
     * The frame when this screen was built or last restarted.
     */
    int start;

    HomeScreen() {
      super();
      start = frameCount;
    }

    public void draw() {
      textFont(fontA, 48);
      textAlign(CENTER);
      stroke(0);
      fill(0);
      text("NORMALOIDS", width/2, height * 0.40f);

      stroke(0);
      fill(0);
      textFont(fontA, 24);
      text ("Click or Press A Key To Play", width/2, height * 0.60f);
    }

    public void update(ListIterator lit) {
      // After 5 minutes, restart the home screen
      if (frameCount > (start + 10.0f * 30.0f * frameRate)) {
        start = frameCount;
        // A new attract Game, with new asteroids, replaces this one.
        game = new Game();
        game.init(true);
      }
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // InPlayController
  // ----------------------------------------------------------------------------------------------------------------
  class InPlayController extends InputController {
    /**
     * The held state of each key code, set by key events and polled each frame by checkKeyboard.
     * Key codes of 256 or more are not tracked.
     */
    boolean keyPressed[] = new boolean[256];  // To handle multiple key presses / duplicates

    InPlayController() {
      super();
    }

    public void keyPressed() {
      // Fire and hyperspace act only on the first press, so auto-repeat while the key is held does
      // not trigger them again.
      if (keyCode == KEY_SPACE && keyPressed[keyCode] == false)     // Fire!
        game.ship.fire();
      
      if (keyCode == KEY_CTRL && keyPressed[keyCode] == false)     // Hyperspace
        game.ship.hyperspace();
      
      if (keyCode < keyPressed.length)
        keyPressed[keyCode] = true;
    }

    public void keyReleased() { 
      if (keyCode < keyPressed.length)
        keyPressed[keyCode] = false;
    }

    /**
     * The arrow keys act on every frame they are held, which gives continuous turning and thrust.
     */
    public void checkKeyboard() {
      if (keyPressed[KEY_LEFT]) 
        game.ship.rotateLeft();
      if (keyPressed[KEY_RIGHT]) 
        game.ship.rotateRight();
      if (keyPressed[KEY_UP])
        game.ship.speedUp();
      if (keyPressed[KEY_DOWN])
        game.ship.slowDown();
    }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // InputController
  // ----------------------------------------------------------------------------------------------------------------
  abstract class InputController {  
    /**
     * The AWT key codes for the arrows, space and control.
     */
    final int KEY_LEFT  = 37;
    final int KEY_UP    = 38;
    final int KEY_RIGHT = 39;
    final int KEY_DOWN  = 40;
    final int KEY_SPACE = 32;
    final int KEY_CTRL  = 17;    
    
    /**
     * These defaults do nothing, so subclasses override only the events they use.
     */
    public void keyPressed() { }
    public void keyReleased() { }
    public void checkKeyboard() { }
    public void mousePressed() { }
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // NewGame
  // ----------------------------------------------------------------------------------------------------------------
  public class NewGame extends DisplayObject {
    /**
     * The frame at which the asteroids launch.
     */
    int end;
    final int seconds = 1;
    
    public NewGame() {
      super();
      end = (int)(frameCount + frameRate * seconds);
    }
    
    public void update(ListIterator lit) {
      // The remove check keeps startNewLevel to a single call, even if update runs again before
      // cleanup.
      if (frameCount >= end && remove == false)
      {
        remove = true;
        game.startNewLevel(lit);
      }        
    }      
    
    /**
     * Never visible; this object exists only as a timer in the display list.
     */
    public void draw() { }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // NewGameController
  // ----------------------------------------------------------------------------------------------------------------  
  class NewGameController extends InputController {
    NewGameController() {
      super();
    }

    public void keyPressed() {
    }

    public void keyReleased() {
      newGame();
    }

    public void checkKeyboard() {
    }

    public void mousePressed() {
      newGame();
    }

    private void newGame() {
      game = new Game();
      // Starts play: the scoreboard, a ship at the center and level 1.
      game.init(false);      
    }      
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // ScoreBoard
  // ----------------------------------------------------------------------------------------------------------------
  class ScoreBoard extends DisplayObject {
    /**
     * A private ship used only as an icon. It is never added to the display list, so it neither
     * moves nor collides.
     */
    private Ship ship;
    int fontSize = 20;
    int topMargin = 16;
    int scoreLeft = 20;

    public ScoreBoard() {
      super();
      ship = new Ship(50, 50);
    }

    public void draw() {
      textFont(fontA, fontSize);
      fill(0);
      textAlign(RIGHT);
      // The score, right-aligned 20 pixels from the right edge.
      text(game.getScore(), width-scoreLeft, topMargin);

      // Draw the ships
      for (int i = 0; i < game.ships; i++) {
        pushMatrix();
        // The icons are spaced one ship width apart starting at x 25: 25, 46 and 67 with width 21.
        ship.drawAt( scoreLeft + i * ship.width() + 5, topMargin);
        popMatrix();
      }
    }
  }
  // ----------------------------------------------------------------------------------------------------------------
  // Ship
  // ----------------------------------------------------------------------------------------------------------------
  class Ship extends FlyingObject  {
    boolean showThrust = false;
    /**
     * The speed cap, in pixels per frame, on each axis.
     */
    private final int MAX_DX=15;
    private final int MAX_DY=15; 
    /**
     * The millis() value when hyperspace began, or -1 while the ship is visible. While it is set,
     * the ship neither collides nor fires.
     */
    private int inHyperspace = -1;    
    
    public Ship(int x0, int y0) {      
      // A 21x14 hull; x0,y0 is its center.
      super(x0, y0, 21, 14, 0.0f, 0.0f);
      // Lighter drag than the default 0.02, so the ship coasts longer.
      dragX = dragY = 0.0075f;
      // An angle of 90 degrees points up the screen.
      angle = 90.0f;
      applyDrag = true;
    }
   
    public void speedUp() {
      showThrust = true;
      // The next draw consumes showThrust: it plays the thrust sound and draws the flame.
      thrust(0);
    }
    
    public void slowDown() {
      // Applies thrust backward, 180 degrees from the heading.
      thrust(180);
    }
    
    private void thrust(int offset) {
      // Each held frame adds 0.27 pixels per frame of speed along the heading. From rest, pointing
      // up, dy becomes -0.27.
      float p = 0.27f;

      // Change x/y, but constrain it so we don't go crazy fast
      float newdx = p * cos(radians(offset+angle));
      float newdy = p * -sin(radians(offset+angle));
      // The speed is clamped per axis, so the diagonal speed can exceed 15.
      dx = constrain(dx + newdx, -MAX_DX, MAX_DX);
      dy = constrain(dy + newdy, -MAX_DY, MAX_DY);
    }      
    
    public void hyperspace() {
      // A second request during a jump is ignored.
      if (inHyperspace != -1) return;
      println("--H Y P E R  S P A C E--");
      inHyperspace = millis();
    }
    
    public boolean intersects(FlyingObject obj) {
      if (inHyperspace != -1) return false;
  
      // A square of side max(w,h), here 21, centered on x,y, so turning does not change the hit
      // area. The other object's box uses its top-left position.
      Rectangle r1 = new Rectangle((int)x-w/2, (int)y-h/2, max(w,h), max(w,h));
      Rectangle r2 = new Rectangle((int)obj.x, (int)obj.y, obj.w, obj.h);

      return r1.intersects(r2);    
    }
    
    public void collide(FlyingObject other, List list) {
      super.collide(other, list);
      
      // Takes a life. After two seconds, the ExplodingShip below decides whether to respawn the
      // ship or end the game.
      game.shipDied();
      
      // Replace ship with exploding ship (that pauses and adds a new ship)
      println("Adding exploding ship");
      list.add(new ExplodingShip(x, y));

    }
    
    public void fire() {
      if (inHyperspace != -1) return;
      // A ship already hit this frame cannot fire.
      if (remove) return;
      
      // Figure out what the center location of the shot is:
      float atx = x + (w/2+2) * cos(radians(angle)); 
      // Together with atx, places the shot w/2+2 = 12 pixels from the center along the heading,
      // just past the nose.
      float aty = y - (w/2+2) * sin(radians(angle));	    

      // Added through addObject; fire is called from InPlayController.keyPressed.
      game.addObject(new Shot(atx, aty, dx, dy, angle));
    }
    
    /**
     * Moves this ship and draws it there; ScoreBoard uses this for the life icons.
     */
    public void drawAt(int atx, int aty) {
      x = atx; 
      y = aty;
      draw();
    }
    
    /**
     * Field initializers run after the FlyingObject constructor, so w and h are already 21 and 14
     * here, giving 31x21.
     */
    final Dimension hyperspaceSafeWH = new Dimension((int)(1.5f * w), (int)(1.5f * h));
    /**
     * Milliseconds spent invisible before the ship tries to reappear.
     */
    final float hyperspaceWait = 1000.0f;
    
    /**
     * Leaving hyperspace is handled here, on each frame of the jump. After the wait, the ship
     * needs a free spot from findSafeZone and arrives there at rest.
     */
    public void draw() {
      // If you just jumped into Hyperspace
      if (inHyperspace != -1) {
        // See if you should now materialize back (1 sec)
        if (inHyperspace + hyperspaceWait > millis()) return;
        
        Point pt = game.findSafeZone(hyperspaceSafeWH);
        if (pt == null) return;         // No safe place yet, try again on the next frame
 
        println("LEAVING HYPERSPACE @ " + pt);
         x = pt.x;
         y = pt.y;
         dx = 0;
         dy = 0;
       inHyperspace = -1;
      }
      
      // We draw here
      stroke(0);   // black
      // Rotates about the center: translate to x,y, rotate, then offset by half the size.
      translate(x, y);
      // The angle is negated because screen y points down, so angle 90 draws the nose upward.
      rotate(TWO_PI - radians(angle));
      translate(-w/2, -h/2);
      line(0, 0, w, h/2); 
      line(w, h/2, 0.0f, h);
      line( w * 0.1f, h * 0.1f,  // v line
                w * 0.1f, h - h * 0.1f);
      
      // Thrust?
      if (showThrust) {
        sounds.playThrust();   // Thrust Sound
        showThrust = false;
        line( w * 0.1f, h * 0.1f + 2, 
                w * 0.1f - w * 0.2f, (h - h * 0.1f) / 2);
        line( w * 0.1f - w * 0.2f, (h - h * 0.1f) / 2, 
                w * 0.1f, h - h * 0.1f - 2);  
      }      
    }  
  }

  class Shot extends FlyingObject {
    final float speed = 10.0f;      // Speed (in pixels per frame)
    /**
     * 0.8 seconds of frames at the rate when the shot was fired: 24 frames at 30 fps.
     */
    final float time;               // How long this lives for (in frames)
    float start;                    // Start time in frame coords
    
    public Shot(float x0, float y0, float dx0, float dy0, float angle0) {
      // A 1x1 box, so only a direct overlap counts as a hit; the velocity is set below.
      super(x0, y0, 1, 1, 0.0f, 0.0f);
      time = 0.8f * frameRate;
      start = frameCount;
  
      // Lock the speed of the shot?
      dx = dx0 + speed * (cos(radians(angle0)));
      dy = dy0 + -speed * (sin(radians(angle0)));
      // Shots vanish without an Explosion.
      explodes = false;
      
      sounds.fire();
    }
  
    public void update(ListIterator lit) {
      // Shots wrap around the edges like other objects until their time runs out.
      super.update(lit);
      
      // When this lifetime is over, remove it
      if (frameCount >= start + time)
        remove = true;
    }
    
    // Draw the point
    public void draw() {
      stroke(0);	 
      point(x, y);
    }
  }

  // ----------------------------------------------------------------------------------------------------------------------------
  // Sound class
  // ----------------------------------------------------------------------------------------------------------------------------
  class Sound {
    /**
     * Copies of the same sample, so several plays can overlap; init replaces the array with
     * nChannels entries.
     */
    private AudioChannel[] channels = new AudioChannel[6];
    private final int DEFAULT_CHANNELS = 6;
    
	  public Sound(String file) {
      init(file, DEFAULT_CHANNELS);
    }

	  public Sound(String file, int nChannels) {
      // -1 selects the default of 6 channels.
      if (nChannels == -1) nChannels = DEFAULT_CHANNELS;
      init(file, nChannels);
    }

	  public void init(String file, int nChannels) {
      channels = new AudioChannel[nChannels];
      for (int i = 0; i < channels.length; i++) {
        // Each channel loads the file on its own.
        channels[i] = new AudioChannel(file);
        channels[i].smoothPan = true;
      }      
	  }

	  /**
	   * Scans every channel and takes the highest-numbered one in state 1; if no channel is in
	   * that state, the play is dropped.
	   */
	  public void play() {
      if (noSound) return;
      
      // Find an open channel (state 1)
      int channel = -1;
      for (int i = 0; i < channels.length; i++) {
        if (channels[i].state == 1)
          channel = i;
      }
      
      // If you found a channel, play it
        if (channel != -1) {
          // Sets the playback rate to 44100 before each play.
          channels[channel].sampleRate(44100.0f, false);
          channels[channel].play();
        }
	  }
    /**
     * Does nothing; copies that are playing run to their end.
     */
    public void stop() {}
  }
  // ----------------------------------------------------------------------------------------------------------------------------
  // SoundLoop class for generic sounds
  // ----------------------------------------------------------------------------------------------------------------------------
  class SoundLoop {
    private AudioChannel channel;
    /**
     * The loop count passed to AudioChannel.loop. -1 marks an endless loop, which only stop ends.
     */
    private int loops = -1;
    
	  public SoundLoop(String file) {
      init(file, -1);
    }

	  public SoundLoop(String file, int loops) {
      init(file, loops);
    }

	  private void init(String file, int loops) {
      channel = new AudioChannel(file);
      channel.smoothPan = true;
      this.loops = loops;
	  }

	  public void play() {
      if (noSound) return;
      // If already playing (state 2), extend the loop, else play 
      if (channel.state == 2) {
        // A finite loop that is still playing is lengthened by one pass, so holding thrust keeps
        // the sound going without restarting it.
        if (loops != -1)   // Add another loop
          channel.loop++;  
      }
      else {
        channel.play();
        channel.loop(loops);
      }
	  }
    
    public void stop() {
      if (loops != -1) return;          // Only endlessly looping sounds are stopped
     
      channel.stop();
    }
  }

  // ----------------------------------------------------------------------------------------------------------------------------  
  // Sounds class
  // ----------------------------------------------------------------------------------------------------------------------------
  class Sounds {
    public Sound[] boops;
    public Sound   shot;
    public SoundLoop thrust;
    public SoundLoop smallShip;
    public SoundLoop bigShip;
    public Sound explodeLow;
    public Sound explodeMedium;
    public Sound explodeHigh;
    
    /**
     * dS and dE are the starting and final heartbeat gaps in ms, and N is the number of steps
     * between them. dR is how much the gap drops per beat, wait the current gap, start the time of
     * the last beat, and sound the next of the two boops.
     */
    int dS, dE, N, dR, wait, start, sound;
    boolean inPlay;

    public void killAllSounds() {
      // Of these calls, only the two enemy ship sounds stop, since they are the SoundLoops with
      // loops -1. Sound.stop is empty, and thrust loops once.
      boops[0].stop();
      boops[1].stop();
      shot.stop();           //  My convoluted sound system needs to stop all sounds at the end of level if running
      thrust.stop();
      smallShip.stop();
      bigShip.stop();
      explodeLow.stop();
      explodeMedium.stop();
      explodeHigh.stop();
    }
    
    public Sounds() {
      // One channel each, so a boop never overlaps itself.
      boops      = new Sound[] {new Sound("low.wav", 1), new Sound("high.wav", 1) };
      shot       = new Sound("shot.wav");
      // A finite loop of 1 pass, which SoundLoop.play extends while thrust is held.
      thrust     = new SoundLoop("thrust.wav", 1);
      smallShip  = new SoundLoop("smallship.wav");      // Used by Enemy Ship 
      bigShip    = new SoundLoop("bigship.wav");
      explodeLow = new Sound("explode_low.wav");
      explodeMedium = new Sound("explode_medium.wav");
      explodeHigh   = new Sound("explode_high.wav");
      // With these values, dR = 750/80 = 9 in integer division. The gap shrinks by 9 ms per beat
      // and reaches 250 ms after 84 beats.
      dS         = 1000;                  // Sound delay milliseconds at start of level
      dE         = 250;                   // Sound delay milliseconds at end of level
      N          = 80;                    // Number of steps from start to end delay
      sound      = 0;                     // Id of next sound to play
      inPlay     = false;
      
      // Compute delta of delay time for level (rate of heart beat increase)
      dR = (dS - dE) / N;
      println("Sounds Start Level @" + wait + " wait");
    }

    public void fire() {
      shot.play();
    }

    public void explode(int scale) {
      switch (scale) {
        case EXPLODE_SMALL:   explodeSmall(); break;
        case EXPLODE_MEDIUM:  explodeMedium(); break;
        default:              explodeBig();
      }
    }
    
    public void explodeSmall() {
      explodeHigh.play();
    }

    public void explodeMedium() {
      explodeMedium.play();
    }    
    
    public void explodeBig() {
      explodeLow.play();
    }
    
    // When the asteroids of a level are launched
    public void startLevel() {
      // Turns on the heartbeat in playBoop at the slowest gap, timed from now.
      inPlay = true;
      wait = dS;
      start = millis();
      println("dS = " + dS);
      println("Sounds Start Level @" + wait + " wait, dS = " + dS);
    }
    
    /**
     * Called every frame from Game.draw. It beats only when more than wait ms have passed since
     * the last beat, alternating the low and high sounds.
     */
    public void playBoop() {
      // Don't play any sounds if inPlay is false
      if (inPlay == false) return;
      
      int m = millis();
      if (m - start > wait) {
        start = m;
        
        // Decrement the wait time
        wait = max(wait - dR, dE);
        boops[sound].play();
        
        // Flip to alternate sound on the next play
        sound = (sound + 1) % 2;
      }
    }      

    public void stopGame() {
      // Silences the heartbeat until the next startLevel.
      inPlay = false;
    }
    
    public void playThrust() {
      thrust.play();
    }

    public void stopThrust()  {
      thrust.stop();
    }
  }
  public static void main(String[] args) {
    // Launches the sketch class by name, with a window background color option.
    PApplet.main(new String[] { "--bgcolor=#DFDFDF", "asteroids" });
  }
}
