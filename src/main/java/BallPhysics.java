/*
 * The race actor: the player's car (type 0), the opponent (type 1) and the two pooled roadside
 * objects (type 3). Each one sits on the track as lap, segment and offset (1024 units to a
 * segment, 1 unit = 1 cm) with a sideways position (0 = road centre, positive = right). Speeds are
 * 12-bit fixed point metres per second (4096 = 1.0 m/s) and every delta is in 1/4096 s (a frame
 * is 270).
 *
 * The player drives with an automatic throttle (speedMode 1): keys 5/13 and 7/14 (the left and
 * right screen halves) steer, keys 6/15/11/3 (the button at 360,247, fire, up) fire the nitro
 * while the energy gauge holds some, keys 9/12 (the button at 60,258, down) brake. During the
 * countdown step() raises the rev needle while one of keys 6/15/11/3 is held.
 *
 * The opponent stands for the whole field: queue holds one row {progress, speed} per opponent in
 * race order (row 0 leads); the opponent on the road is row index, the one just ahead of the
 * player, and rank = index opponents are ahead of it. The others run virtually, starting from rest
 * and speeding up like the car on the road to their cruise speed.
 *
 * Game members read here: keyStates (key snapshot), state (runFrame state), graphics, playerCar,
 * enemyActor, actorPool, gameMode, raceLaps (the lap count), ballCount (opponents left),
 * segmentCount, curvature, segmentFlags, halfRoadWidth, laneCount, energy (the nitro gauge),
 * focalLength, horizonRow, respawnDelay, revAngle (the rev needle), and per projected node the
 * road centre x, depth, height and their steps per segment (nodeX .. nodeStepY).
 */
import javax.microedition.lcdui.Graphics;

public class BallPhysics {
    /** Six shape lists of the player's car (3 bytes per item), read from "/6". */
    static byte[][] shapes;
    /** Eight {progress, speed} rows made with each level; they become the opponent queue. */
    static int[][] ballSlots;
    static Sprite bodySprite, smokeSprite, sparkSprite, glowSprite, riderSprite;
    /** Where each actor was drawn this frame: slot 0 player, 1 opponent, 2 and 3 the pool. */
    static int[] projectedX, projectedY, projectedScale, projectedWidth, projectedClip;
    /** Per type, the scaled-frame slots {far, near} of Game.drawScaledFrame. */
    static int[][] frameSets;
    /** Contact found by the opponent's collide(): side (-1 none), track gap, lateral gap. */
    static int[] collisionData;
    /** The player's gear, 1 to 3: its speed lies between gearSpeeds[gear - 1] and gearSpeeds[gear]. */
    static int gear = 1;
    static int[][] queue;
    /** Time left (1/4096 s) for the energy gauge to show a loss; acceleration is halved meanwhile. */
    static int recoveryTime;
    /** The player's impact wobble: no control and half throttle while positive. */
    static int impactTimer;
    /** Pool object the player is touching, -1 for none. */
    static int targetIndex = -1;
    /** Counter that picks the lane of the next pool object. */
    static int spawnSeed;
    /** Segment where the last pool object was put. */
    static int lastSegment = -1;
    /** Time scale of all movement, 4096 = normal. */
    static int scale = 4096;
    /** 1: automatic throttle; 0: throttle only while a rev key is held. */
    static int speedMode = 1;
    /** Times the player scraped the road edge this race. */
    static int bounceCount;
    /** How far the player is through the current lap, 4096 = a whole lap. */
    static int lapPhase;
    /** Per opponent row {current, base} extra cruise speed in km/h. */
    static int[][] extraCruiseSpeeds = new int[7][2];

    private static int tick;
    private static boolean edgeHit, scraping;
    private static int[] bounds = new int[4];

    int type;
    boolean enabled, noRider;
    int mass, grip, power;
    /** Top speed of each of the four gears; the last one is the car's top speed. */
    int[] gearSpeeds;
    /** Speed table: acceleration weakens with every step the speed has passed. */
    int[] speedSteps;
    /** [0] acceleration, [1] braking, [2] power, [9] steering, [10] and [11] rider animations. */
    short[] stats;
    int variantCount;
    int lap, segment, offset, lateralPosition, speed, previousSpeed;
    /** Position before the last move. */
    int prevLap, prevSegment, prevOffset;
    /** Wrecked: out of the race until the respawn (state 53) clears it; in mode 4 the race is lost. */
    boolean finished;
    boolean jumping;
    /** -1 while the target panel shows (before the start line in modes 1-4, after the last lap), else the camera preset. */
    int raceState;
    int cameraDistance, rank, index;
    /** 1 while the car waits for the start signal, 0 when racing. */
    int phase;
    int bonus;
    /** Time (1/4096 s) after which the race clock starts even if the start line was not reached. */
    int lockTimer;
    /** Screen point the player was drawn at. */
    int offsetX, offsetY;
    /** Steering this tick: -1 left, 0, 1 right. */
    int steerDirection;
    /** Speed effect level: 0 stopped, 1 driving, 2 near top speed, 3 nitro. */
    int boostLevel;

    private int node, hitTimer, aim;
    private boolean touching;

    BallPhysics(int type) {
        this.type = type;
        gearSpeeds = new int[4];
        speedSteps = new int[1];
        stats = new short[12];
    }

    void init(int lap, int segment, int offset, int lateral) {
        this.lap = prevLap = lap;
        this.segment = prevSegment = segment;
        this.offset = prevOffset = offset;
        lateralPosition = aim = lateral;
        speed = previousSpeed = 0;
        enabled = false;
        finished = false;
    }

    void copyFrom(BallPhysics car) {
        mass = car.mass;
        grip = car.grip;
        power = car.power;
        noRider = car.noRider;
        variantCount = car.variantCount;
        gearSpeeds = new int[car.gearSpeeds.length];
        System.arraycopy(car.gearSpeeds, 0, gearSpeeds, 0, gearSpeeds.length);
        speedSteps = new int[car.speedSteps.length];
        System.arraycopy(car.speedSteps, 0, speedSteps, 0, speedSteps.length);
        stats = new short[car.stats.length];
        System.arraycopy(car.stats, 0, stats, 0, stats.length);
    }

    void dispose() {
        enabled = false;
        gearSpeeds = null;
        speedSteps = null;
        stats = null;
    }

    /** Absolute distance from lap 0, segment 0, in track units. */
    int progress() {
        return (lap * Game.segmentCount + segment << 10) + offset;
    }

    /** Positive when this actor is ahead of other. */
    int distanceTo(BallPhysics other) {
        return progress() - other.progress();
    }

    /** Puts the actor offset + extra units into the given segment; any offset is folded into segments and laps. */
    void place(int lap, int segment, int offset, int extra) {
        moveTo(lap, segment, offset + extra);
        prevLap = this.lap;
        prevSegment = this.segment;
        prevOffset = this.offset;
    }

    /** Moves the actor distance units along the track (negative = back). */
    void advance(int distance) {
        moveTo(lap, segment, offset + distance);
    }

    private void moveTo(int lap, int segment, int offset) {
        int n = Game.segmentCount;
        int s = offset >> 10;
        segment += s;
        if (segment >= n || segment < 0) {
            int l = segment >= 0 ? segment / n : -((n - 1 - segment) / n);
            lap += l;
            segment -= l * n;
        }
        this.lap = lap;
        this.segment = segment;
        this.offset = offset - (s << 10);
    }

    /** Puts the actor distance units from target, in the half of the road the target is not in. */
    void follow(BallPhysics target, int distance) {
        place(target.lap, target.segment, target.offset, distance);
        lateralPosition = target.lateralPosition > 0 ? -Game.halfRoadWidth / 2 : Game.halfRoadWidth / 2;
        reset();
    }

    void reset() {
        hitTimer = 0;
        touching = false;
        aim = lateralPosition;
        previousSpeed = speed;
    }

    private int topSpeed() {
        return gearSpeeds[gearSpeeds.length - 1];
    }

    /** Track units covered at speed in d (1/4096 s): metres * 100. */
    private static int travel(int speed, int d) {
        return (int) ((long) speed * d * 100 >> 24);
    }

    /** Sideways units per second at this speed: stats[9] * 2 at top speed, nothing when standing. */
    private int steerRate() {
        int top = topSpeed();
        if (top <= 0) {
            return 0;
        }
        int s = speed > top ? top : speed;
        return (int) ((long) Math.max(stats[9], 100) * 2 * s / top);
    }

    /**
     * Returns speed after d: sped up toward target with the car's acceleration (stats[0] scaled by
     * power over mass, weaker for every speedSteps entry passed), braked with stats[1], or slowed
     * by 4 m/s per second when above target.
     */
    private int drive(int speed, int target, boolean brake, int boost, int d) {
        if (brake) {
            speed -= Math.max(stats[1], 512) * 12 * d >> 12;
            if (speed < 0) {
                speed = 0;
            }
        } else if (speed < target) {
            int m = Math.max(mass >> 12, 1);
            int rate = (int) Math.max((long) stats[0] * power / m / 50, 512);
            int n = speedSteps.length;
            int i = 0;
            while (i < n - 1 && speed >= speedSteps[i + 1]) {
                i++;
            }
            long a = (long) rate * 24 * (n - i) / n * boost;
            if (recoveryTime > 0 && type == 0) {
                a >>= 1;
            }
            speed += (int) (a * d >> 12);
            if (speed > target) {
                speed = target;
            }
        } else if (speed > target) {
            speed -= 16384 * d >> 12;
            if (speed < target) {
                speed = target;
            }
        }
        return speed;
    }

    /**
     * Keeps the actor (half width half) on the open lanes of its segment: lanes closed by the
     * segment flags (bits 2-3 left, 4-5 right) are off limits. Returns true when it had to move.
     */
    private boolean clampToRoad(int half) {
        int look = Game.halfRoadWidth;
        int lanes = Math.max(Game.laneCount, 1);
        int w = 2 * look / lanes;
        int f = Game.segmentFlags[segment];
        int l = f >> 2 & 3;
        int r = f >> 4 & 3;
        int lo = -look + l * w + half;
        int hi = look - r * w - half;
        if (l + r >= lanes) {
            lo = hi = 0;
        } else if (lo > hi) {
            lo = hi = (lo + hi) / 2;
        }
        if (lateralPosition < lo) {
            lateralPosition = lo;
            return true;
        }
        if (lateralPosition > hi) {
            lateralPosition = hi;
            return true;
        }
        return false;
    }

    /** The player's tick: reads the keys, then sets speed, gear and the sideways position. */
    void updateControl(int delta) {
        if (!enabled) {
            return;
        }
        int d = delta * scale >> 12;
        tick = d;
        previousSpeed = speed;
        if (impactTimer > 0) {
            impactTimer -= d;
        }
        if (recoveryTime > 0 && (recoveryTime -= d) < 0) {
            recoveryTime = 0;
        }
        if (lockTimer > 0 && (lockTimer -= d) <= 0 && raceState == -1 && lap <= Game.raceLaps) {
            raceState = 1;
        }
        int top = topSpeed();
        int target = 0;
        int steer = 0;
        boolean brake = false;
        boolean nitro = false;
        if (phase == 0 && !finished) {
            if (lap > Game.raceLaps) {
                // past the finish line the car rolls on by itself
                target = top * 3 / 5;
            } else {
                byte[] keys = Game.keyStates;
                boolean rev = keys[6] > 0 || keys[15] > 0 || keys[11] > 0 || keys[3] > 0;
                if (speedMode != 0 || rev) {
                    target = top;
                }
                if (Game.state == 49 && impactTimer <= 0) {
                    if (keys[5] > 0 || keys[13] > 0) {
                        steer = -1;
                    } else if (keys[7] > 0 || keys[14] > 0) {
                        steer = 1;
                    }
                    brake = keys[9] > 0 || keys[12] > 0;
                    nitro = rev && !brake && Game.energy > 0;
                }
            }
        }
        if (impactTimer > 0) {
            target >>= 1;
        }
        if (nitro) {
            // a full gauge (4096) lasts four seconds
            target = top + (top >> 2);
            Game.energy = Math.max(Game.energy - (d >> 2), 0);
        }
        speed = drive(speed, target, brake, nitro ? 2 : 1, d);
        gear = 1;
        while (gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]) {
            gear++;
        }
        steerDirection = steer;
        // A curve pushes the car outward (a left curve, positive curvature, to the right) by
        // curvature * v^2 / 500 units per second, less with more grip.
        int v = speed >> 12;
        int drift = Game.curvature[segment] * v * v / 500 * 4096 / (4096 + Math.max(grip, 0));
        lateralPosition += (steer * steerRate() + drift) * d >> 12;
        edgeHit = clampToRoad(90);
        boostLevel = nitro ? 3 : speed >= top * 9 / 10 ? 2 : speed > 0 ? 1 : 0;
        cameraDistance = impactTimer > 0 ? 150 : 0;
    }

    /** Moves the actor along the track; the player also counts laps and starts or ends its race. */
    void move(int delta) {
        prevLap = lap;
        prevSegment = segment;
        prevOffset = offset;
        if (!enabled) {
            return;
        }
        advance(travel(speed, delta * scale >> 12));
        if (type == 0) {
            if (lap != prevLap) {
                if (lap > Game.raceLaps) {
                    raceState = -1;
                } else if (raceState == -1) {
                    raceState = 1;
                }
            }
            lapPhase = (segment << 12) / Game.segmentCount;
        }
    }

    /** The opponent's tick: runs the field, picks the opponent on the road, and drives it. */
    void updateAi(int delta) {
        if (!enabled) {
            return;
        }
        BallPhysics p = Game.playerCar;
        int d = delta * scale >> 12;
        previousSpeed = speed;
        if (hitTimer > 0) {
            hitTimer -= d;
        }
        if (p.phase != 0) {
            speed = 0;
            return;
        }
        int target = topSpeed() * 9 / 10;
        int n = queue == null ? 0 : Math.min(Game.ballCount, queue.length);
        if (Game.gameMode != 5 && n > 0) {
            if (index >= n) {
                index = n - 1;
            }
            queue[index][0] = progress();
            queue[index][1] = speed;
            for (int i = 0; i < n; i++) {
                if (i != index) {
                    queue[i][1] = drive(queue[i][1], cruise(i), false, 1, d);
                    queue[i][0] += travel(queue[i][1], d);
                }
            }
            // one bubble pass keeps the rows in race order
            for (int i = 1; i < n; i++) {
                if (queue[i][0] > queue[i - 1][0]) {
                    int[] row = queue[i];
                    queue[i] = queue[i - 1];
                    queue[i - 1] = row;
                    if (index == i) {
                        index--;
                    } else if (index == i - 1) {
                        index++;
                    }
                }
            }
            int gap = distanceTo(p);
            if (index > 0 && gap < -2048) {
                // passed by the player: the next opponent ahead takes the road
                switchTo(index - 1);
            } else if (index < n - 1 && gap > 0 && queue[index + 1][0] > p.progress()) {
                // a virtual opponent got past the player: it becomes the one just ahead
                switchTo(index + 1);
            }
            target = cruise(index);
            rank = index;
        }
        int gap = distanceTo(p);
        if (gap > 12288) {
            target -= target / 10;
        } else if (gap < -3072) {
            target += target / 10;
        }
        if (hitTimer > 0) {
            target >>= 1;
        }
        speed = drive(speed, target, false, 1, d);
        if (hitTimer > 0) {
            // rammed: it slides away from the player
            aim = p.lateralPosition > lateralPosition ? -Game.halfRoadWidth : Game.halfRoadWidth;
        }
        // dodge a pool object in its way
        BallPhysics[] pool = Game.actorPool;
        for (int i = 0; i < pool.length; i++) {
            BallPhysics o = pool[i];
            int ahead = o.distanceTo(this);
            if (o.enabled && ahead > 0 && ahead < 4096 && Math.abs(o.lateralPosition - aim) < 200) {
                aim = o.lateralPosition > 0 ? -Game.halfRoadWidth / 2 : Game.halfRoadWidth / 2;
            }
        }
        int step = steerRate() * d >> 12;
        if (Math.abs(aim - lateralPosition) <= step) {
            lateralPosition = aim;
        } else {
            lateralPosition += aim > lateralPosition ? step : -step;
        }
        clampToRoad(90);
    }

    /** Cruise speed of opponent row i: 3/4 of the car's top speed plus its extraCruiseSpeeds km/h. */
    private int cruise(int i) {
        return topSpeed() * 3 / 4 + (extraCruiseSpeeds[Math.min(i, 6)][0] << 12) * 10 / 36;
    }

    /** Takes row onto the road; the row left was written back at the start of this tick. */
    private void switchTo(int row) {
        index = row;
        place(0, 0, queue[row][0], 0);
        speed = queue[row][1];
        lateralPosition = Game.playerCar.lateralPosition > 0 ? -Game.halfRoadWidth / 2 : Game.halfRoadWidth / 2;
        reset();
    }

    /** A pool object's tick: waits, then appears ten segments ahead of the player in an open lane. */
    void update(int delta) {
        BallPhysics p = Game.playerCar;
        if (enabled) {
            if (distanceTo(p) < -1536) {
                enabled = false;
                hitTimer = 4096 + (spawnSeed & 3) * 1024;
            }
            return;
        }
        if (hitTimer > 0) {
            hitTimer -= delta * scale >> 12;
            return;
        }
        if (p.phase != 0 || p.raceState == -1 || p.finished) {
            return;
        }
        int seg = p.segment + 10 + (spawnSeed & 1);
        if (seg % Game.segmentCount == lastSegment) {
            seg++;
        }
        place(p.lap, seg, 512, 0);
        lastSegment = segment;
        int lanes = Math.max(Game.laneCount, 1);
        int f = Game.segmentFlags[segment];
        int l = f >> 2 & 3;
        int open = lanes - l - (f >> 4 & 3);
        if (open < 1) {
            return;
        }
        int w = 2 * Game.halfRoadWidth / lanes;
        lateralPosition = -Game.halfRoadWidth + (l + spawnSeed % open) * w + w / 2;
        spawnSeed = spawnSeed * 5 + 3 & 0xff;
        touching = false;
        enabled = true;
    }

    /**
     * The player checks the road edge (scraping it costs speed); the opponent looks for contact
     * with the player and leaves it in collisionData for applyCollision.
     */
    void collide() {
        if (!enabled) {
            return;
        }
        if (type == 0) {
            if (edgeHit && speed > 0) {
                if (!scraping) {
                    bounceCount++;
                    Game.requestShake(1024, 5, 1, 1);
                }
                speed -= (int) ((long) speed * tick >> 13);
            }
            scraping = edgeHit;
            return;
        }
        int[] c = collisionData;
        BallPhysics p = Game.playerCar;
        c[0] = -1;
        int dz = distanceTo(p);
        int dx = lateralPosition - p.lateralPosition;
        if (dz > -400 && dz < 400 && dx > -180 && dx < 180) {
            // 0 player's nose in its tail, 3 its nose in the player's tail, 1 on the player's left, 2 right
            c[0] = dx > -120 && dx < 120 ? (dz >= 0 ? 0 : 3) : (dx < 0 ? 1 : 2);
            c[1] = dz;
            c[2] = dx;
        }
    }

    /**
     * Resolves a contact with the player and reports it once per contact through
     * Game.onCollision(this, side). The opponent uses what collide() found; a pool object tests the
     * overlap itself. A pool object hit head-on above half the top speed wrecks the player.
     */
    void applyCollision() {
        BallPhysics p = Game.playerCar;
        int side;
        if (type == 1) {
            int[] c = collisionData;
            if (c[0] < 0) {
                touching = false;
                return;
            }
            side = c[0];
            if (side == 0 || side == 3) {
                BallPhysics front = side == 0 ? this : p;
                BallPhysics back = side == 0 ? p : this;
                front.advance(400 - Math.abs(c[1]));
                if (!touching && back.speed > front.speed) {
                    // the speed difference is shared out by mass
                    long dv = back.speed - front.speed;
                    long mb = Math.max(back.mass, 1);
                    long mf = Math.max(front.mass, 1);
                    front.speed += (int) (dv * mb / (mb + mf));
                    back.speed -= (int) (dv * mf / (mb + mf));
                }
                if (side == 0 && !touching) {
                    hitTimer = 3072;
                }
            } else {
                int push = (180 - Math.abs(c[2])) / 2 + 1;
                if (c[2] < 0) {
                    push = -push;
                }
                lateralPosition += push;
                p.lateralPosition -= push;
                if (!touching) {
                    speed -= speed / 20;
                    p.speed -= p.speed / 20;
                }
            }
            if (!touching) {
                if (side == 1 || side == 2) {
                    Game.requestShake(768, 6, 2, 1);
                } else {
                    Game.requestShake(1536, 3, 6, 1);
                }
                Game.onCollision(this, side);
            }
            touching = true;
            return;
        }
        int dz = distanceTo(p);
        int dx = lateralPosition - p.lateralPosition;
        if (dz <= -220 || dz >= 220 || dx <= -150 || dx >= 150) {
            if (touching && targetIndex == index) {
                targetIndex = -1;
            }
            touching = false;
            return;
        }
        if (touching) {
            return;
        }
        touching = true;
        targetIndex = index;
        side = dx > -60 && dx < 60 ? 0 : dx < 0 ? 1 : 2;
        if (side == 0 && p.speed > p.topSpeed() / 2) {
            p.finished = true;
            p.speed = 0;
            impactTimer = 6144;
            Game.requestShake(4096, 12, 10, 3);
            if (Game.gameMode != 4) {
                // respawn through state 53 after a second and a half
                Game.respawnDelay = 6144;
                Game.setStateWithNext(53, 49);
            }
        } else {
            p.speed = p.speed * 11 / 20;
            p.lateralPosition += dx < 0 ? dx + 150 : dx - 150;
            impactTimer = 2048;
            Game.requestShake(2048, 8, 6, 2);
        }
        if (Game.energy > 0) {
            Game.energy = Math.max(Game.energy - 1024, 0);
            recoveryTime = 4096;
        }
        Game.onCollision(this, side);
    }

    /** True when the actor, filed under node relSegment (0-11 from the camera), is in front of the near plane. */
    boolean inRange(int relSegment) {
        int dz = distanceTo(Game.playerCar);
        if (dz < -1200 || dz > 12288) {
            return false;
        }
        node = relSegment;
        return Game.nodeZ[relSegment] + (Game.nodeStepZ[relSegment] * offset >> 12) > 500;
    }

    /**
     * Draws the actor at its place on the node renderTrack filed it under: the player from its
     * body (frame by steering) and rider sprites, the others through Game.drawScaledFrame at a
     * size of 800 / depth (full size as near as the player).
     */
    void render() {
        int n = node;
        int z = Game.nodeZ[n] + (Game.nodeStepZ[n] * offset >> 12);
        if (z <= 500) {
            return;
        }
        int x = Game.nodeX[n] + (Game.nodeStepX[n] * offset >> 12) + lateralPosition;
        int y = Game.nodeY[n] + (Game.nodeStepY[n] * offset >> 12);
        int sc = (Game.focalLength << 12) / z;
        int sx = 240 + (x * sc >> 12);
        int sy = Game.horizonRow - (y * sc >> 12);
        int size = Math.max(Math.min((800 << 12) / z, 4096), 1);
        int k = type == 3 ? 2 + (index & 1) : type;
        if (projectedX != null) {
            projectedX[k] = sx;
            projectedY[k] = sy;
            projectedScale[k] = size;
            projectedWidth[k] = 180 * sc >> 12;
            projectedClip[k] = n;
        }
        Graphics g = Game.graphics;
        if (type != 0) {
            int[] frames = frameSets[type];
            Game.drawScaledFrame(size >= 4096 ? frames[1] : frames[0], size, sx, sy, 0);
            if (hitTimer > 0 && sparkSprite != null) {
                sparkSprite.drawCells(g, 0, sx, sy - (40 * size >> 12), 0);
            }
            return;
        }
        offsetX = sx;
        offsetY = sy;
        if (bodySprite != null) {
            int count = bodySprite.getRangeCount(0);
            int m = Math.max(Math.min(count / 2 + steerDirection, count - 1), 0);
            int frame = bodySprite.getRangeGroup(0, m);
            bodySprite.drawCells(g, frame, sx, sy, 0);
            if (!noRider && riderSprite != null) {
                bodySprite.layoutBounds(bounds, frame, 0, 0, 0);
                int anim = stats[boostLevel == 3 ? 11 : 10];
                riderSprite.drawCells(g, riderSprite.getRangeGroup(anim, 0), sx + bounds[0], sy + bounds[1], 0);
            }
        }
        if ((impactTimer > 0 || finished) && smokeSprite != null) {
            smokeSprite.drawCells(g, 0, sx, sy - 20, 0);
        }
        if (boostLevel == 3 && glowSprite != null) {
            glowSprite.drawCells(g, 1, sx, sy, 0);
        }
    }

    /** Countdown tick: while a rev key is held the rev needle climbs toward 1792. */
    static void step(int delta) {
        byte[] keys = Game.keyStates;
        if (keys[15] > 0 || keys[11] > 0 || keys[6] > 0 || keys[3] > 0) {
            int a = Game.revAngle;
            Game.revAngle = a + ((1792 - a) * Math.min(Math.max(delta * 2, 0), 4096) >> 12);
        }
    }

    /** After a wreck: the player stands still and pool objects close ahead are cleared away. */
    static void resetAll() {
        gear = 1;
        edgeHit = false;
        scraping = false;
        BallPhysics p = Game.playerCar;
        if (p != null) {
            p.speed = 0;
            p.previousSpeed = 0;
            p.steerDirection = 0;
            p.boostLevel = 0;
            p.cameraDistance = 0;
            p.hitTimer = 0;
        }
        BallPhysics[] pool = Game.actorPool;
        for (int i = 0; pool != null && i < pool.length; i++) {
            if (p != null && pool[i].enabled && pool[i].distanceTo(p) < 4096) {
                pool[i].enabled = false;
                pool[i].hitTimer = 2048;
            }
            pool[i].touching = false;
        }
    }

    /**
     * Lines up the opponents (ballCount rows, row 0 leading) 1.5 segments apart ahead of the
     * player, standing like the player, and puts the last one on the road. In mode 5 the opponent
     * waits off the track until updateRace sends it after the player.
     */
    static void resetBalls() {
        BallPhysics e = Game.enemyActor;
        BallPhysics p = Game.playerCar;
        if (e == null || p == null) {
            return;
        }
        queue = ballSlots != null ? ballSlots : new int[8][2];
        int n = Math.min(Game.ballCount, queue.length);
        for (int i = 0; i < n; i++) {
            queue[i][0] = p.progress() + (n - i) * 1536;
            queue[i][1] = 0;
        }
        e.rank = 0;
        e.index = 0;
        if (Game.gameMode == 5 || n <= 0) {
            e.init(0, 0, 0, 0);
            return;
        }
        e.index = n - 1;
        e.rank = n - 1;
        e.place(0, 0, queue[n - 1][0], 0);
        e.lateralPosition = -Game.halfRoadWidth / 3;
        e.speed = 0;
        e.phase = 0;
        e.enabled = true;
        e.reset();
    }

    /** Race reset: the per-race arrays, the player waiting at the start (not in modes 2-4), an empty pool. */
    static void initBall() {
        projectedX = new int[4];
        projectedY = new int[4];
        projectedScale = new int[4];
        projectedWidth = new int[4];
        projectedClip = new int[4];
        frameSets = new int[][]{null, {0, 1}, null, {5, 5}};
        collisionData = new int[3];
        impactTimer = 0;
        recoveryTime = 0;
        targetIndex = -1;
        resetAll();
        BallPhysics p = Game.playerCar;
        if (p != null) {
            int mode = Game.gameMode;
            p.phase = mode == 2 || mode == 3 || mode == 4 ? 0 : 1;
            p.lateralPosition = 0;
            p.finished = false;
            p.reset();
        }
        BallPhysics[] pool = Game.actorPool;
        for (int i = 0; pool != null && i < pool.length; i++) {
            pool[i].index = i;
            pool[i].enabled = false;
            pool[i].hitTimer = i * 3072;
        }
    }
}
