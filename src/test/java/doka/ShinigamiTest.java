/*
 * Tests Shinigami's event handlers without the engine: a mocked peer supplies a fixed position,
 * field size and gun cooling rate, and each test feeds scans and bullet events in sequence,
 * checking the move distance and fire power the robot asks for. The robot keeps state between
 * calls within a test, so the order of events in each test matters.
 */
package doka;

import static org.junit.Assert.assertEquals;
import static org.mockito.AdditionalMatchers.eq;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/** Drives the robot's handlers directly, with a mock of the engine's peer. */
public class ShinigamiTest {
  final IAdvancedRobotPeer peer = mock(IAdvancedRobotPeer.class);
  final Shinigami robot = new Shinigami();

  @Before
  public void setUp() {
    when(peer.getX()).thenReturn(400.0);
    when(peer.getY()).thenReturn(300.0);
    when(peer.getBattleFieldWidth()).thenReturn(800.0);
    when(peer.getBattleFieldHeight()).thenReturn(600.0);
    when(peer.getGunCoolingRate()).thenReturn(0.1);
    // Stubs are set before setPeer so every handler reads the same geometry; unstubbed getters
    // such as getDistanceRemaining return 0.
    robot.setPeer(peer);
  }

  static Bullet bullet(double power) {
    return new Bullet(0, 0, 0, power, "a", "b", true, 1);
  }

  /** Scans the enemy at this energy; returns the distance asked to move, or 0. */
  double moveOnScan(double enemyEnergy) {
    // Clearing first means the verifies here and in the tests see only the calls made by this one
    // scan.
    clearInvocations(peer);
    // The scan has bearing 0.5 radians and distance 200, and the enemy's heading and velocity are
    // 0.
    robot.onScannedRobot(new ScannedRobotEvent("enemy", enemyEnergy, 0.5, 200, 0, 0, false));
    ArgumentCaptor<Double> move = ArgumentCaptor.forClass(Double.class);
    verify(peer, atMost(1)).setMove(move.capture());
    return move.getAllValues().isEmpty() ? 0 : Math.abs(move.getValue());
  }

  @Test
  public void stopAndGoMovesByTheTableUntilHitTwice() {
    // Expected values follow the energy drop between scans: 1.6 gives 37, 3.0 gives 64, 3.5 gives
    // no move, and 1.6 with 10 still to go also gives none.
    assertEquals(37, moveOnScan(98.4), 1e-9);
    assertEquals(64, moveOnScan(95.4), 1e-9);
    assertEquals(0, moveOnScan(91.9), 0);
    when(peer.getDistanceRemaining()).thenReturn(10.0);
    assertEquals(0, moveOnScan(90.3), 0);

    // After one hit a 3 energy gain brings no move; after the second hit each scan asks for 100,
    // even with no energy change.
    robot.onHitByBullet(new HitByBulletEvent(0, bullet(1)));
    assertEquals(0, moveOnScan(93.3), 0);
    robot.onHitByBullet(new HitByBulletEvent(0, bullet(1)));
    assertEquals(100, moveOnScan(96.3), 1e-9);
    assertEquals(100, moveOnScan(96.3), 1e-9);
  }

  @Test
  public void hitsOnEitherSideAreNotReadAsFire() {
    robot.onBulletHit(new BulletHitEvent("enemy", 98, bullet(0.5)));
    assertEquals(0, moveOnScan(98), 0);
    // Its bullet of power 1 earns it 3 back in the turn it fires 1.6.
    robot.onHitByBullet(new HitByBulletEvent(0, bullet(1)));
    assertEquals(37, moveOnScan(99.4), 1e-9);
  }

  @Test
  public void gunPowerIsCappedAndADisabledEnemyIsAimedAtHeadOn() {
    // After a shot from 200 the power formula comes out negative, so the power goes back to 2.49.
    when(peer.setFire(anyDouble())).thenReturn(bullet(2.49));
    moveOnScan(100);
    // A plain verify means exactly once; it passes after the second scan too, because moveOnScan
    // cleared the first call.
    verify(peer).setFire(eq(2.49, 1e-12));
    moveOnScan(100);
    verify(peer).setFire(eq(2.49, 1e-12));
    moveOnScan(4);
    // Energy 4 gives 4 / 4 = 1.0, under the 2.49 cap, and energy 0 gives power 0.
    verify(peer).setFire(eq(1.0, 1e-12));
    moveOnScan(0);
    verify(peer).setFire(eq(0.0, 1e-12));
    // With the mocked body and gun headings at 0, a gun turn equal to the 0.5 bearing points
    // straight at the enemy.
    verify(peer).setTurnGun(eq(0.5, 1e-12));
  }
}
