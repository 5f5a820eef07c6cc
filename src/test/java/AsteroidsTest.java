/*
 * JUnit tests for the asteroids sketch. setUp builds a fresh sketch on a 640x480 surface with a
 * fixed random seed. The helpers feed it keys and clicks, step whole frames and count display-list
 * objects by type. startQuietGame reaches level 1 with a single parked rock, so each test can
 * place objects and watch one collision. Sound is checked by reading the private channel fields by
 * reflection, where channel state 2 means playing and 1 means idle. The first group of tests
 * covers whole play features, and the second covers the rules those features rest on.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.lang.reflect.Field;
import java.util.ArrayList;

import krister.Ess.AudioChannel;

import org.junit.Before;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

/**
 * Drives the sketch as its animation loop does: setup() on an off-screen surface, input through
 * the sketch's own handlers, and one Game.draw() per frame with frameCount and frameRate set.
 */
public class AsteroidsTest {
  asteroids sketch;

  @Before
  public void setUp() {
    sketch = new asteroids();
    // The tests turn seconds into frames at 30 per second, so 300*30 frames is five minutes and
    // 21*30 frames is 21 seconds.
    sketch.frameRate = 30;
    // The same asteroids and saucers every run.
    sketch.randomSeed(1);
    PGraphicsJava2D surface = new PGraphicsJava2D();
    surface.setParent(sketch);
    surface.setSize(640, 480);
    // The surface is installed before setup() so that setup draws on it. Its 640x480 size puts the
    // screen centre at 320,240, where the ship is expected to spawn.
    sketch.g = surface;
    sketch.setup();
  }

  asteroids.Game game() { return sketch.game; }

  /**
   * frameCount is raised before each draw, so game timers that compare against frameCount move one
   * step per frame.
   */
  void frames(int n) {
    for (int i = 0; i < n; i++) {
      sketch.frameCount++;
      sketch.g.beginDraw();
      game().draw();
      sketch.g.endDraw();
    }
  }

  /**
   * The sketch's handlers read keyCode rather than a parameter, so it must be set before the call.
   * The codes used are the AWT virtual keys: 37/39 left/right, 38/40 up/down, 32 space and 17
   * ctrl.
   */
  void press(int code) { sketch.keyCode = code; sketch.keyPressed(); }
  void release(int code) { sketch.keyCode = code; sketch.keyReleased(); }

  int count(Class<?> type) {
    int n = 0;
    // isInstance also counts subclasses of the given type.
    for (Object o : game().displayList.objects) if (type.isInstance(o)) n++;
    return n;
  }

  /** A game in play with level 1 launched and one large asteroid left, parked at rest. */
  asteroids.Asteroid startQuietGame() {
    sketch.mousePressed();
    // One second at 30 fps is when level 1 launches its asteroids, as the level-start test shows.
    // All of them are then removed so only the parked rock can collide.
    frames(30);
    game().displayList.objects.removeIf(o -> o instanceof asteroids.Asteroid);
    return park(game().asteroidFactory.createLargeEx(null), 400, 330);
  }

  asteroids.Asteroid park(asteroids.Asteroid a, float x, float y) {
    // Velocity is zeroed so the object stays exactly where a test put it.
    a.x = x; a.y = y; a.dx = a.dy = 0;
    game().addObject(a);
    return a;
  }

  /** A shot just inside the target's box, moving with it. */
  void shoot(asteroids.FlyingObject target) {
    // Offset by one pixel and given the target's velocity, the shot is still inside the target
    // after the next update, so the hit lands on the next frame.
    asteroids.Shot shot = sketch.new Shot(target.x + 1, target.y + 1, 0, 0, 0);
    shot.dx = target.dx;
    shot.dy = target.dy;
    game().addObject(shot);
  }

  static AudioChannel[] channels(asteroids.Sound sound) throws Exception {
    Field f = asteroids.Sound.class.getDeclaredField("channels");
    f.setAccessible(true);
    return (AudioChannel[])f.get(sound);
  }

  static AudioChannel channel(asteroids.SoundLoop loop) throws Exception {
    Field f = asteroids.SoundLoop.class.getDeclaredField("channel");
    f.setAccessible(true);
    return (AudioChannel)f.get(loop);
  }

  static boolean playing(asteroids.Sound sound) throws Exception {
    for (AudioChannel c : channels(sound)) if (c.state == 2) return true;
    return false;
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void titleScreenShowsSixDriftingLargeAsteroidsAndRestartsAfterFiveMinutes() {
    assertTrue(game().controller instanceof asteroids.NewGameController);
    assertEquals(1, count(asteroids.HomeScreen.class));
    assertEquals(6, count(asteroids.Asteroid.class));
    asteroids.Asteroid a = (asteroids.Asteroid)game().displayList.objects.get(1);
    assertEquals(20, a.points);
    float x = a.x, y = a.y;
    frames(1);
    assertTrue(a.x != x || a.y != y);

    asteroids.Game title = game();
    // Jumping five minutes of frames makes the next frame replace the title Game with a new one.
    sketch.frameCount += 300 * 30;
    frames(1);
    assertNotSame(title, game());
    assertEquals(6, count(asteroids.Asteroid.class));
  }

  @Test
  public void clickOrKeyReleaseStartsLevelOneAfterOneSecond() {
    release(65);
    assertTrue(game().controller instanceof asteroids.InPlayController);
    // A fresh title game lets the click path be checked separately from the key-release path.
    sketch.game = sketch.new Game();
    sketch.game.init(true);
    sketch.mousePressed();
    assertTrue(game().controller instanceof asteroids.InPlayController);
    assertEquals(1, count(asteroids.ScoreBoard.class));
    assertEquals(320, (int)game().ship.x);
    assertEquals(240, (int)game().ship.y);
    assertEquals(1, game().level);
    frames(29);
    assertEquals(0, count(asteroids.Asteroid.class));
    frames(1);
    // No asteroids appear for 29 frames, and the 30th frame launches four.
    assertEquals(4, count(asteroids.Asteroid.class));
    assertTrue(sketch.sounds.inPlay);
  }

  @Test
  public void arrowsTurnAndThrustWithFlameSoundAndCap() throws Exception {
    startQuietGame();
    asteroids.Ship ship = game().ship;
    press(37);
    frames(2);
    release(37);
    // Two frames of left turn take the angle from 90 to 105, which is 7.5 degrees a frame.
    assertEquals(105.0f, ship.angle, 0.001f);
    press(39);
    frames(2);
    release(39);
    assertEquals(90.0f, ship.angle, 0.001f);

    press(38);
    frames(1);
    assertTrue(ship.dy < 0);
    assertEquals(2, channel(sketch.sounds.thrust).state);
    frames(100);
    release(38);
    float drag = 1 - 0.0075f;
    // After 101 frames of thrust the speed sits at the -15 cap, with one frame of drag applied:
    // -15*0.9925 = -14.8875.
    assertEquals(-15.0f * drag, ship.dy, 0.001f);

    float dy = ship.dy;
    press(40);
    frames(1);
    release(40);
    // The down arrow adds 0.27 to dy before drag is applied.
    assertEquals((dy + 0.27f) * drag, ship.dy, 0.001f);
  }

  @Test
  public void spaceFiresOneShotPerPressThatLivesPointEightSeconds() throws Exception {
    startQuietGame();
    press(32);
    // Holding space without a release fires only once.
    press(32);
    assertEquals(1, count(asteroids.Shot.class));
    assertTrue(playing(sketch.sounds.shot));
    release(32);
    frames(1);
    press(32);
    assertEquals(2, count(asteroids.Shot.class));
    frames(22);
    assertEquals(2, count(asteroids.Shot.class));
    frames(1);
    // The first shot has lived 24 frames, which is 0.8 s, and is gone. The second has lived 23
    // frames and remains.
    assertEquals(1, count(asteroids.Shot.class));
  }

  @Test
  public void ctrlJumpsToHyperspaceAndReturnsOnlyToAClearSpot() throws Exception {
    startQuietGame();
    asteroids.Ship ship = game().ship;
    // Nonzero velocity lets the return check show that hyperspace zeroes it.
    ship.dx = ship.dy = 1;
    press(17);
    release(17);
    asteroids.Asteroid rock = park(game().asteroidFactory.createLargeEx(null), ship.x - 5, ship.y - 5);
    assertFalse(ship.intersects(rock));
    // A rock ahead of the ship in the display list spares it too.
    game().displayList.objects.remove(rock);
    // At index 0 the rock updates before the ship, so the collision test runs in that order too.
    game().displayList.objects.add(0, rock);
    frames(1);
    assertFalse(ship.remove);
    press(32);
    // While the ship is away, space fires nothing.
    assertEquals(0, count(asteroids.Shot.class));
    game().displayList.objects.remove(rock);

    // A rock over the whole screen leaves no clear spot, so the ship stays away.
    Polygon all = new Polygon(new int[] {0, 640, 640, 0}, new int[] {0, 0, 480, 480}, 4);
    asteroids.Asteroid wall = sketch.new Asteroid(
        game().asteroidFactory.new InitParams(0), all, 0, null, sketch.EXPLODE_BIG);
    park(wall, -100, -100);
    // The wait is in wall-clock time: after more than a second the ship tries to return, but the
    // full-screen rock gives it no clear spot.
    Thread.sleep(1100);
    frames(1);
    assertFalse(ship.intersects(wall));
    game().displayList.objects.remove(wall);
    frames(1);
    // The middle 70% of the screen is 96..544 by 72..408.
    assertTrue(ship.x >= 640 * 0.15f && ship.x <= 640 * 0.85f);
    assertTrue(ship.y >= 480 * 0.15f && ship.y <= 480 * 0.85f);
    assertEquals(0.0f, ship.dx, 0);
    assertEquals(0.0f, ship.dy, 0);
    release(32);
    press(32);
    assertEquals(1, count(asteroids.Shot.class));
  }

  @Test
  public void shootingALargeAsteroidSplitsItScoresAndExplodes() throws Exception {
    asteroids.Asteroid rock = startQuietGame();
    shoot(rock);
    frames(1);
    assertEquals(20, game().getScore());
    assertEquals(2, count(asteroids.Asteroid.class));
    assertEquals(1, count(asteroids.Explosion.class));
    assertTrue(playing(sketch.sounds.explodeLow));
  }

  @Test
  public void collisionCostsALifeAndANewShipWaitsForAClearCentre() {
    startQuietGame();
    asteroids.Ship ship = game().ship;
    park(game().asteroidFactory.createSmallEx(null), ship.x, ship.y);
    frames(1);
    assertTrue(ship.remove);
    // Lives go from 3 to 2. The second explosion belongs to the small rock.
    assertEquals(2, game().ships);
    assertEquals(1, count(asteroids.ExplodingShip.class));
    assertEquals(2, count(asteroids.Explosion.class));

    asteroids.Asteroid blocker = park(game().asteroidFactory.createSmallEx(null), 320, 240);
    // With a rock on the centre, no new ship appears even after 62 frames.
    frames(62);
    assertSame(ship, game().ship);
    game().displayList.objects.remove(blocker);
    frames(1);
    assertNotSame(ship, game().ship);
    assertEquals(320, (int)game().ship.x);
  }

  @Test
  public void losingTheLastShipEndsTheGameUntilAClick() {
    asteroids.Asteroid rock = startQuietGame();
    game().ships = 1;
    park(game().asteroidFactory.createSmallEx(null), game().ship.x, game().ship.y);
    // The 61 frames cover the same delay after which a new ship would be due.
    frames(61);
    assertEquals(0, game().ships);
    assertTrue(game().controller instanceof asteroids.GameOverController);
    assertEquals(1, count(asteroids.GameOver.class));
    assertFalse(sketch.sounds.inPlay);
    shoot(rock);
    frames(1);
    // Once the game is over, hitting a rock adds no score.
    assertEquals(0, game().getScore());

    sketch.mousePressed();
    assertTrue(game().controller instanceof asteroids.NewGameController);
    assertEquals(1, count(asteroids.HomeScreen.class));
  }

  @Test
  public void clearingTheLevelStartsTheNextWithTwoMoreAsteroids() {
    asteroids.Asteroid rock = startQuietGame();
    // The value is set low so that the reset to 1000 by the next level can be seen.
    sketch.sounds.wait = 250;
    game().enemy = sketch.new EnemyShip(true);
    game().displayList.objects.remove(rock);
    // A live saucer keeps the level from ending even with no rocks left.
    frames(1);
    assertEquals(1, game().level);
    game().enemy = null;
    frames(1);
    assertEquals(2, game().level);
    frames(30);
    // Level 2 launches six asteroids, two more than level 1.
    assertEquals(6, count(asteroids.Asteroid.class));
    assertEquals(1000, sketch.sounds.wait);
  }

  @Test
  public void aSaucerComesAfterTheLevelDelayAndScoresWhenShot() throws Exception {
    startQuietGame();
    sketch.frameCount = game().levelFrameStart + 21 * 30;
    frames(1);
    assertNull(game().enemy);
    int due = game().nextEnemy - sketch.frameCount;
    assertTrue(due >= 10 * 30 && due < 20 * 30);
    // With frameCount one below nextEnemy, the increment in frames() lands exactly on it.
    sketch.frameCount = game().nextEnemy - 1;
    frames(1);
    asteroids.EnemyShip saucer = game().enemy;
    assertTrue(saucer.big);
    assertEquals(2, channel(sketch.sounds.bigShip).state);

    shoot(saucer);
    frames(1);
    assertEquals(200, game().getScore());
    assertNull(game().enemy);
    // Destroying the saucer scores 200 and stops its loop.
    assertEquals(1, channel(sketch.sounds.bigShip).state);
  }

  @Test
  public void bonusShipAtTenThousand() {
    asteroids.Asteroid rock = startQuietGame();
    // 9990 plus the rock's 20 gives 10010, which crosses 10000 and adds a fourth ship.
    game().addPoints(9990);
    shoot(rock);
    frames(1);
    assertEquals(4, game().ships);
  }

  @Test
  public void aNewGameStopsTheSoundsAndTheHeartbeatAlternates() throws Exception {
    sketch.sounds.bigShip.play();
    sketch.mousePressed();
    assertEquals(1, channel(sketch.sounds.bigShip).state);
    frames(30);
    for (int i = 0; i < 2; i++) {
      // Moving the heartbeat start back two seconds makes a boop due on the next frame.
      sketch.sounds.start -= 2000;
      frames(1);
      assertTrue(playing(sketch.sounds.boops[i]));
      assertFalse(playing(sketch.sounds.boops[1 - i]));
      // Stopping the boop keeps it from being counted as still playing on the next pass.
      channels(sketch.sounds.boops[i])[0].stop();
    }
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  public void bonusShipsComeAtTenThousandThenEachMultipleOfTwentyFiveThousand() {
    asteroids.Game g = null;
    int[][] cases = { // score before, points, ships gained
      {9900, 100, 1}, {9950, 100, 1}, {10000, 100, 0}, {24950, 100, 1},
      {25000, 100, 0}, {49900, 1000, 1}, {20000, 1000, 0} };
    for (int[] c : cases) {
      // sketch.game is replaced because collide() awards points to the sketch's current game.
      sketch.game = g = sketch.new Game();
      g.addPoints(c[0]);
      asteroids.EnemyShip target = sketch.new EnemyShip(true);
      target.points = c[1];
      target.collide(target, new ArrayList<>());
      assertEquals("from " + c[0], 3 + c[2], g.ships);
    }
    g.ships = 0;
    // getScore() is evaluated before addPoints(), so with no ships left the call returns the score
    // as it stood before it.
    assertEquals(g.getScore(), g.addPoints(1000));
  }

  @Test
  public void asteroidsSplitLargeToMediumToSmallToNothing() throws Exception {
    asteroids.AsteroidFactory f = game().asteroidFactory;
    asteroids.Asteroid rock = f.createLargeEx(null);
    int[] points = {20, 50, 100};
    asteroids.Sound[] sounds = {sketch.sounds.explodeLow, sketch.sounds.explodeMedium, sketch.sounds.explodeHigh};
    for (int size = 0; size < 3; size++) {
      assertEquals(points[size], rock.points);
      ArrayList<Object> out = new ArrayList<>();
      rock.collide(rock, out);
      assertTrue(playing(sounds[size]));
      int fragments = 0;
      for (Object o : out) if (o instanceof asteroids.Asteroid) { fragments++; rock = (asteroids.Asteroid)o; }
      // Large and medium rocks each yield two fragments, and a small rock yields none. The last
      // fragment becomes the next rock tested.
      assertEquals(size < 2 ? 2 : 0, fragments);
    }
  }

  @Test
  public void levelsAddTwoAsteroidsUpToEleven() {
    int[] expected = {4, 6, 8, 10, 11, 11};
    for (int n : expected) {
      game().newLevel();
      // 4+2=6, 8, 10, then 12 is held at the cap of 11.
      assertEquals(n, game().roids);
    }
  }

  @Test
  public void dragSlowsWithoutCrossingZeroAndStopsBelowOnePixelPerSecond() {
    asteroids.Ship ship = sketch.new Ship(320, 240);
    ship.dx = 2; ship.dy = -2;
    ship.update(null);
    assertEquals(2 * (1 - 0.0075f), ship.dx, 1e-5);
    assertEquals(-2 * (1 - 0.0075f), ship.dy, 1e-5);
    ship.dx = 0.034f; ship.dy = -0.034f;
    ship.update(null);
    // 0.034 is above 1/30 pixel per frame, about one pixel per second at 30 fps, so it only loses
    // 0.75%.
    assertEquals(0.034f * (1 - 0.0075f), ship.dx, 1e-5);
    ship.dx = 0.033f; ship.dy = -0.033f;
    ship.update(null);
    // 0.033 is below 1/30 pixel per frame, so it snaps to zero.
    assertEquals(0.0f, ship.dx, 0);
    assertEquals(0.0f, ship.dy, 0);
  }

  @Test
  public void objectsWrapToTheOppositeEdge() {
    asteroids.Shot shot = sketch.new Shot(639, 479, 0, 0, 0);
    shot.dx = 2; shot.dy = 2;
    shot.update(null);
    // 639+2=641 wraps to -1, which is a shift of 642 (the width plus two). The same holds for y
    // with 482.
    assertEquals(-1.0f, shot.x, 0);
    assertEquals(-1.0f, shot.y, 0);
    shot.dx = -1; shot.dy = -1;
    shot.update(null);
    // -1-1=-2 wraps to 640.
    assertEquals(640.0f, shot.x, 0);
    assertEquals(480.0f, shot.y, 0);
  }

  @Test
  public void safeZoneIsInTheMiddleAndAvoidsFlyingObjects() {
    game().displayList.objects.clear();
    Dimension size = new Dimension(31, 21);
    // The zone is random, so it is sampled repeatedly.
    for (int i = 0; i < 20; i++) {
      Point p = game().findSafeZone(size);
      assertTrue(p.x >= 96 && p.x <= 544 && p.y >= 72 && p.y <= 408);
    }
    park(game().asteroidFactory.createSmallEx(null), 300, 200);
    assertFalse(game().isSafeZone(new Point(300, 200), size));
    assertTrue(game().isSafeZone(new Point(100, 400), size));
  }

  @Test
  public void heartbeatDelayShrinksFrom1000To250() {
    asteroids.Sounds s = sketch.sounds;
    s.startLevel();
    assertEquals(1000, s.wait);
    for (int i = 1; i <= 100; i++) {
      s.start -= 2000;
      s.playBoop();
      // The wait drops 9 ms per boop: after 83 boops it is 253, and from the 84th on it stays at
      // 250.
      assertEquals(Math.max(1000 - 9 * i, 250), s.wait);
    }
  }

  @Test
  public void aSoundTakesTheLastFreeChannelAndIsDroppedWhenAllAreBusy() throws Exception {
    asteroids.Sound shot = sketch.sounds.shot;
    AudioChannel[] c = channels(shot);
    shot.play();
    assertEquals(2, c[5].state);
    // The first play takes the last channel and leaves the one before it idle.
    assertEquals(1, c[4].state);
    shot.play();
    assertEquals(2, c[4].state);
    for (int i = 0; i < 5; i++) shot.play();
    // Seven plays over six channels: the seventh finds none free and all six stay busy.
    for (AudioChannel channel : c) assertEquals(2, channel.state);
  }

  @Test
  public void loopsGainPassesWhileFiniteAndStopOnlyWhenEndless() throws Exception {
    AudioChannel thrust = channel(sketch.sounds.thrust);
    sketch.sounds.playThrust();
    assertEquals(1, thrust.loop);
    sketch.sounds.playThrust();
    // Each playThrust while playing adds one more pass.
    assertEquals(2, thrust.loop);
    sketch.sounds.stopThrust();
    // While finite passes remain, stopThrust leaves the channel playing.
    assertEquals(2, thrust.state);

    AudioChannel saucer = channel(sketch.sounds.smallShip);
    sketch.sounds.smallShip.play();
    Thread.sleep(800);
    // An endless loop is still playing after 800 ms, and only stop() makes it idle.
    assertEquals(2, saucer.state);
    sketch.sounds.smallShip.stop();
    assertEquals(1, saucer.state);
  }
}
