/*
 * A Robocode robot that locks its radar on one enemy, fires at a random angle inside the enemy's
 * escape angle, and picks bullet power from the enemy's distance. It moves only when an enemy
 * energy drop suggests a shot, until it has been hit twice; after that it orbits continuously. The
 * prevEnergy field is shared by onScannedRobot and both bullet events, which correct it so only
 * enemy firing shows as an energy drop.
 */
package doka;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Shinigami extends AdvancedRobot {
  
  private double toRad(double angle) {
    return (angle * Math.PI / 180.0);
  }
  
  private Point2D project(Point2D sourceLocation, double angle, double length) {
    // Uses the Robocode angle convention (0 is north, clockwise), so x takes sin and y takes cos;
    // absoluteBearing below inverts this with atan2(dx, dy).
    return new Point2D.Double(sourceLocation.getX() + Math.sin(angle) * length,
                              sourceLocation.getY() + Math.cos(angle) * length);
  }

  private double absoluteBearing(Point2D source, Point2D target) {
    return Math.atan2(target.getX() - source.getX(), target.getY() - source.getY());
  }

  /**
   * run: radar stuff and go! (radar spins forever, gun turns independently of the bot).
   */
  public void run() {
    setAdjustGunForRobotTurn(true);
    setAdjustRadarForGunTurn(true);
    setColors(Color.black, Color.black, Color.black, Color.black, Color.black);

    turnRadarRightRadians(Double.POSITIVE_INFINITY);

    while (true) {
        // Each tick commits the set* calls queued by the event handlers.
        scan();
         execute();
    }
  }
  
  //gun shit
  double lastBulletPower = 3.0;
  double lastFireDistance = 0;
  
  //movement shit
  boolean stopandgo = true;
  int timesHit = 0;
  int dir=1;
  double prevEnergy=100;

  static int[] travelDistLookup = new int[] {19,27,33,37,48,56,64};
  
  /**
   * onScannedRobot: radar lock, randomized aim within the escape angle,
   * and stop-and-go or orbiting movement.
   */
  public void onScannedRobot(ScannedRobotEvent e) {
    double radarTurn;
    
    //radar shit
    radarTurn = (
      getHeadingRadians()
      + e.getBearingRadians()
      - getRadarHeadingRadians()
    );
    // The 1.9 factor overshoots the enemy so the radar sweeps back and forth across it and keeps
    // the lock.
    setTurnRadarRightRadians(1.9*Utils.normalRelativeAngle(radarTurn));
    
    //Gun shit
      double bulletPower = 2.49;
      double lastSpeed = Rules.getBulletSpeed(lastBulletPower);
      double lastHeatTurns = Rules.getGunHeat(lastBulletPower) / getGunCoolingRate();
      // Picks the speed that covers the current distance in the last bullet's flight time minus
      // its cooling turns, then converts speed to power by (20 - speed) / 3. Before the first shot
      // lastFireDistance is 0, so the divisor is negative, the result exceeds 2.49 and the cap
      // wins.
      bulletPower = Math.min(2.49, (20-(e.getDistance()/( (lastFireDistance/lastSpeed) - lastHeatTurns) ))/3 );
      if(bulletPower < Rules.MIN_BULLET_POWER) bulletPower = 2.49;
      // At power 1 or below, damage is 4 × power, so this spends no more than is needed to finish
      // the enemy.
      bulletPower = Math.min(bulletPower, e.getEnergy()/4);
      double headOnBearing = getHeadingRadians() + e.getBearingRadians();
      // At power 2.49 the bullet speed is 12.53, giving an escape angle of about 0.69 radians.
      double escapeAngle = Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bulletPower));
      // Uniform offset in [-escapeAngle, +escapeAngle].
      double randomAimOffset = -escapeAngle + Math.random()*2*escapeAngle;

      if(e.getEnergy()>0){
          setTurnGunRightRadians(Utils.normalRelativeAngle(headOnBearing + randomAimOffset  - getGunHeadingRadians()));
      }
      else{
          setTurnGunRightRadians(Utils.normalRelativeAngle(headOnBearing   - getGunHeadingRadians()));
          
      }

      // setFireBullet returns null while the gun is hot, so the fire data only changes on a real
      // shot.
      if (setFireBullet(bulletPower) != null) {
          lastFireDistance = e.getDistance();
          lastBulletPower = bulletPower;
          System.out.println(bulletPower);
      }
    
    //movement shit
    
    double traveldist = 0;
    if(timesHit >= 2){
      stopandgo= false;
    }
    double dEnergy = prevEnergy - e.getEnergy();
    prevEnergy = e.getEnergy();
    //an energy drop of up to 3 is taken as the enemy firing
    
    if(stopandgo){
      if(getDistanceRemaining() == 0.0 && 0.0 < dEnergy && dEnergy <= Rules.MAX_BULLET_POWER){
        // dEnergy lies in (0, 3], so the index runs 0 to 6; a drop of 1.0 gives index 2, a 33-unit
        // move.
        traveldist = travelDistLookup[(int)(dEnergy*2)];
      }
    }
    else{
        traveldist = 100;
    }
    
    double enemyAbsoluteBearing = getHeadingRadians() + e.getBearingRadians();
    double enemyDistance = e.getDistance();

    
    
    Point2D robotLocation = new Point2D.Double(getX(), getY());
    Point2D enemyLocation = project(robotLocation, enemyAbsoluteBearing, enemyDistance);
 
    final double MAX_TRIES = 125.0;
    final double DEFAULT_EVASION = 1.2;
    final double WALL_BOUNCE_TUNER = 0.699484;
    final double DIR_ANGLE = .4; 

    Rectangle2D fieldRectangle = new Rectangle2D.Double(18, 18,
                                                        getBattleFieldWidth() - 36,
                                                        getBattleFieldHeight() - 36);
 
    double tries = 0;

    Point2D robotDestination;
    do {
      // Project a destination from the enemy, angled by dir, shrinking the
      // distance each try until it lies inside the walls.
      double angle = enemyAbsoluteBearing + Math.PI + (DIR_ANGLE*dir);

      // The factor falls from 1.2 by 0.01 a try and reaches 0 (the enemy's own spot) at 120 tries.
      robotDestination = project(enemyLocation, angle,
                               enemyDistance * (DEFAULT_EVASION - (tries/100.0)));
      tries++;
    } while(!fieldRectangle.contains(robotDestination) && tries < MAX_TRIES);

    boolean changeDir = false;
    double bulletSpeed = 11;
    
    // About 26.1 / distance per scan; at distance 400 that is roughly a 6.5% chance.
    if(!stopandgo && Math.random() < bulletSpeed/0.421075/enemyDistance){
      changeDir = true;
    }
    
    //reverse when the walls forced too many tries
    if(tries > enemyDistance / bulletSpeed / WALL_BOUNCE_TUNER){
      changeDir=true;
    }

    if(changeDir) dir *=-1;
 
    double turn = absoluteBearing(robotLocation, robotDestination)-getHeadingRadians();

    //only move when a travel distance was chosen
    if(traveldist!=0.0){
        // Drives backward when the destination is behind, saving a large turn.
        setAhead(Math.signum(Math.cos(turn))*traveldist);
    }
    
    // tan repeats every pi, so for backward driving it gives the small turn that lines up the tail
    // with the destination.
    setTurnRightRadians(Math.tan(turn));
    
    }
  
  public void onBulletHit(BulletHitEvent e){
    // Removes the damage we dealt so it is not read as the enemy firing.
    prevEnergy -= Rules.getBulletDamage(e.getBullet().getPower());
  }
  
  
  public void onHitByBullet(HitByBulletEvent e){
    // Adds the energy the enemy regains from hitting us, which would otherwise hide its next shot.
    prevEnergy += Rules.getBulletHitBonus(e.getPower());
    timesHit++;
  }
  
  
}
