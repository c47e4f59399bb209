/*
 * Runs two real one-round battles once for the whole class, Shinigami against a robot that never
 * acts and against one that fires, and keeps every turn's snapshot. The tests then check body
 * color, radar lock, fire power and movement against those recordings. The recordings are static
 * and shared, so tests only read them, and start must have filled them first.
 */
package doka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static robocode.control.snapshot.RobotState.DEAD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/** One-round battles in the real engine, checked turn by turn; robot 0 is Shinigami. */
public class ShinigamiBattleTest {
  static RobocodeEngine engine;
  /**
   * Each list holds the turns in order, so a list index counts turns from the start; the
   * fire-power test relies on that to look back one and two turns.
   */
  static List<ITurnSnapshot> againstSittingDuck, againstFire;

  @BeforeClass
  public static void start() {
    engine = new RobocodeEngine(new File("."));
    againstSittingDuck = battle("sample.SittingDuck");
    againstFire = battle("sample.Fire");
  }

  @AfterClass
  public static void close() {
    engine.close();
  }

  static List<ITurnSnapshot> battle(String enemy) {
    final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
    // The listener appends each finished turn and is removed after the run, so the second battle's
    // turns never land in the first list.
    BattleAdaptor recorder = new BattleAdaptor() {
      public void onTurnEnded(TurnEndedEvent e) {
        turns.add(e.getTurnSnapshot());
      }
    };
    engine.addBattleListener(recorder);
    // One round on an 800 by 600 field; the final true makes runBattle wait for the end, so the
    // list is complete when returned, and the Shinigami pattern comes first in the robot order.
    engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600),
        engine.getLocalRepository("doka.Shinigami*," + enemy)), true);
    engine.removeBattleListener(recorder);
    return turns;
  }

  @Test
  public void isBlackAndKeepsTheRadarOnTheEnemy() {
    List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>(againstSittingDuck);
    turns.addAll(againstFire);
    for (ITurnSnapshot turn : turns) {
      IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
      // ARGB int with full alpha and zero red, green and blue, that is black.
      assertEquals(0xff000000, me.getBodyColor());
      if (turn.getTurn() > 10 && me.getState() != DEAD && enemy.getState() != DEAD) {
        // atan2 of dx over dy follows Robocode's heading convention, zero at north and growing
        // clockwise; an enemy due east gives pi/2.
        double enemyBearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
        double off = Utils.normalRelativeAngle(enemyBearing - me.getRadarHeading());
        // The radar may be up to 45 degrees off either way, and is checked only after turn 10,
        // which leaves it time to find the enemy.
        assertTrue("turn " + turn.getTurn(), Math.abs(off) < Math.PI / 4);
      }
    }
  }

  @Test
  public void firesCappedPowerAndPrintsEachShot() {
    List<Double> printed = new ArrayList<Double>();
    List<double[]> shots = new ArrayList<double[]>();
    int lastId = -1;
    for (int t = 0; t < againstSittingDuck.size(); t++) {
      ITurnSnapshot turn = againstSittingDuck.get(t);
      // The output snapshot holds what was printed that turn; lines starting with a digit are read
      // as the power the robot asked for.
      for (String line : turn.getRobots()[0].getOutputStreamSnapshot().split("\n")) {
        if (line.matches("[0-9].*")) {
          printed.add(Double.parseDouble(line));
        }
      }
      for (IBulletSnapshot bullet : turn.getBullets()) {
        // Bullet ids grow, so an id above the last one seen marks a bullet new this turn, stored
        // with its list index t.
        if (bullet.getOwnerIndex() == 0 && bullet.getBulletId() > lastId) {
          lastId = bullet.getBulletId();
          shots.add(new double[] {t, bullet.getPower()});
        }
      }
    }
    assertTrue(printed.size() + " lines, " + shots.size() + " shots",
        shots.size() > 0 && Math.abs(printed.size() - shots.size()) <= 1);
    for (int i = 0; i < Math.min(printed.size(), shots.size()); i++) {
      // The line is printed the turn before the bullet flies, from a scan of the turn before that.
      int t = (int) shots.get(i)[0];
      double asked = printed.get(i);
      // Enemy energy two turns before matches the scan the power came from; at 8 energy the cap is
      // 2, at 100 it is min(2.49, 25) = 2.49.
      double enemyEnergy = againstSittingDuck.get(t - 2).getRobots()[1].getEnergy();
      double ownEnergy = againstSittingDuck.get(t - 1).getRobots()[0].getEnergy();
      assertTrue("shot " + i + ": " + asked, asked <= Math.min(2.49, enemyEnergy / 4) + 1e-9);
      // The fired power is the asked one raised to at least 0.1 and limited by the robot's own
      // energy the turn before; asking 0.05 with 50 energy gives 0.1.
      assertEquals("shot " + i, Math.min(ownEnergy, Math.max(0.1, asked)), shots.get(i)[1], 1e-9);
    }
  }

  @Test
  public void standsStillUntilTheEnemyFires() {
    double x = againstSittingDuck.get(0).getRobots()[0].getX();
    double y = againstSittingDuck.get(0).getRobots()[0].getY();
    boolean hit = false;
    for (ITurnSnapshot turn : againstSittingDuck) {
      // Zero tolerance: against the idle robot Shinigami must never move, yet must damage it at
      // least once.
      assertEquals(x, turn.getRobots()[0].getX(), 0);
      assertEquals(y, turn.getRobots()[0].getY(), 0);
      hit |= turn.getRobots()[1].getEnergy() < 100;
    }
    assertTrue(hit);

    x = againstFire.get(0).getRobots()[0].getX();
    y = againstFire.get(0).getRobots()[0].getY();
    boolean enemyFired = false, moved = false;
    for (ITurnSnapshot turn : againstFire) {
      IRobotSnapshot me = turn.getRobots()[0];
      boolean away = me.getX() != x || me.getY() != y;
      // enemyFired is updated after this check, so leaving the start point is allowed only from
      // the turn after the enemy's energy first falls below 100.
      assertTrue("turn " + turn.getTurn(), enemyFired || !away);
      enemyFired |= turn.getRobots()[1].getEnergy() < 100;
      moved |= away;
    }
    // Shinigami must also leave its start point at some time in the round.
    assertTrue(moved);
  }
}
