/*
 * Draws a pseudo-3D road scene through the shared static Graphics. renderTrack works in fixed
 * passes. It projects the twelve segments ahead of the camera into screen space. It paints the
 * road surface, side walls and path strips from near to far while narrowing a clip window. It then
 * draws the sky and background, then overhead structures, roadside shapes and per-node objects
 * from far to near, and finally lap-dependent overlay lines. The per-node arrays are scratch state
 * written by the first pass and read by every later one, so the passes must keep this order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so there is one shared scene; renderTrack rewrites the node arrays and
 * the clip state on every call and reads the camera fields as left by other code.
 */
public class Game extends Canvas implements Runnable {
   static Graphics graphics;
   public static MenuScreen input;
   public static SoundPlayerThread camera;
   static int frameCounter;
   static boolean dirtyA;
   static boolean dirtyB;
   static Sprite hudSprite;
   static Sprite bgSprite;
   static Sprite cursorSprite;
   static int gameMode;
   static boolean compactMode;
   /**
    * Projection numerator: a point at depth z is scaled by (focalLength << 12) / z, so focalLength
    * 250 at depth 500 gives 2048, half of the unit scale 4096.
    */
   static int focalLength;
   private static int camHeight;
   private static int curveAngle;
   private static int camOffset;
   private static int nextIndex;
   private static int angleDelta;
   private static int ballState;
   private static int bounceOffset;
   /**
    * Screen row of the horizon; projected heights are subtracted from it, so a greater relative
    * height draws higher up.
    */
   static int cameraHeight;
   private static Sprite carSprite;
   private static int lastTime;
   private static int gearShift;
   private static int fuelDisplay;
   private static int bobOffset;
   private static int bgColor;
   private static int farColor;
   private static int fadeTo;
   private static int borderColor;
   /**
    * Depth where fog begins; the fog weight grows linearly from 0 here to 256 at depth 12288.
    */
   private static int fogStart;
   /**
    * Road scanline images, one per 4 pixels of projected width starting at 60, chosen by (width -
    * 60) >> 2.
    */
   private static Image[] decorImages;
   private static int rumbleColorA;
   private static int rumbleColorB;
   /**
    * Half the road width in world units: a node's left road edge is lookAhead left of its centre
    * and the road is twice this wide.
    */
   static int lookAhead;
   private static int markerColorA;
   private static int groundColor;
   private static int accentColor;
   /**
    * Lane count across the road; closed-lane counts from segmentFlags are cut out of the surface
    * in units of width / layerCount.
    */
   private static byte layerCount;
   /**
    * Pixel width of one lane in each scanline image, used to trim closed lanes from both sides of
    * a row.
    */
   private static short[] decorOffsets;
   static int segmentCount;
   static int[] curvature;
   static int[] heights;
   /**
    * Per-segment bits; bits 2-3 give the closed lanes on the left and bits 4-5 those on the right,
    * each 0 to 3.
    */
   static byte[] segmentFlags;
   /**
    * Shape groups: each part begins with a kind code (0 colour, 1 rectangle, 2 triangle, 3 line)
    * followed by its coordinates, and groupSizes gives the part count of each group.
    */
   private static byte[] groupSizes;
   private static short[][][] groupParts;
   /**
    * Path strip tables indexed by the low nibble of lightFlags: pathIds gives the strip's outward
    * width, pathPoints two colours alternating by segment parity, and pathFlags which sides carry
    * a strip.
    */
   private static int[] pathIds;
   private static int[][] pathPoints;
   private static byte[] pathFlags;
   /**
    * Per-segment roadside code: the top nibble picks the kind (0x2000 block, 0x3000 shape group),
    * bit 0x800 mirrors it to the other side and the low 11 bits index the block or group tables.
    */
   static short[] lightY;
   /**
    * Per-segment drawing flags: the top two bits select side walls (0x80), a path strip (0x40) or
    * an overhead structure (0xC0); 0x20 ends a wall run, 0x10 adds pillars, bits 1 and 2 choose
    * left and right, and the low nibble indexes the path tables.
    */
   static byte[] lightFlags;
   /**
    * Segment index of each projected node, read again in the roadside pass.
    */
   private static int[] nodeIndex;
   /**
    * laneLeft, laneRight and rankPoints hold each node's camera-relative x, depth and height;
    * index 12 receives the far endpoint of node 11, so these arrays need 13 entries. rankTimes,
    * rankNames and rankScores hold that node's step direction.
    */
   static int[] laneLeft;
   static int[] laneRight;
   static int[] rankPoints;
   static int[] rankTimes;
   static int[] rankNames;
   static int[] rankScores;
   /**
    * Projection scale per node in 12-bit fixed point; 0 marks a node not in front of the near
    * plane, and every later pass skips geometry touching such a node.
    */
   private static int[] pathX;
   /**
    * Clip window recorded for each node during the road pass, so that node's objects are later cut
    * to whatever nearer road left uncovered; slot 12 holds the window left after the last slice
    * and bounds the sky.
    */
   private static int[] clipBottom;
   private static int[] clipLeft;
   private static int[] clipWidth;
   /**
    * Number of live laneNodes entries per node; zeroed while projecting and read when the roadside
    * pass renders each node's entries.
    */
   private static short[] nodeCount;
   private static BallPhysics[][] laneNodes;
   private static short[] nodeLaneCount;
   /**
    * Topmost row already covered by road; each painted slice raises the cover, so farther slices
    * and the sky stop above nearer road.
    */
   private static int clipY;
   /**
    * Projected left edge, row and width of the road at each node; width 0 marks a node that is not
    * drawable.
    */
   private static int[] edgeLeft;
   private static int[] edgeY;
   private static int[] edgeWidth;
   private static int wallGap;
   private static int wallShade;
   private static int wallDarkShade;
   private static int wallLightShade;
   private static int[] palette;
   /**
    * Block width and height in world units, indexed by block number; palette gives the block's
    * base colour.
    */
   private static short[] decorShift;
   private static short[] decorSpread;
   private static int lineColorA;
   private static int lineColorB;
   private static int altLineColorA;
   private static int altLineColorB;
   private static int fogTint;
   private static int coordA;
   private static int coordB;
   private static int coordC;
   private static int blendColorA;
   private static int blendColorB;
   static BallPhysics playerCar;
   static BallPhysics enemyActor;
   static BallPhysics[] actorPool;
   /**
    * Five pairs of angle (2048 steps per turn) and length term for the overlay lines drawn after
    * lap 1.
    */
   private static int[][] radarBlips;
   private static int radarScale;
   static int frameIndex;
   private static int cameraX;
   private static int cameraY2;
   /**
    * Flat triples of x, y and bottom inset; markerSets lists which triples each of the eight
    * animation frames draws.
    */
   private static int[] markerPoints;
   private static int[][] markerSets;
   private static int bgColor2;

   /**
    * Reads the camera fields nextIndex, curveAngle, camOffset, ballState, angleDelta and
    * camHeight, and writes all per-node arrays plus clipY, fuelDisplay, radarScale and bgColor2
    * along the way.
    */
   private static void renderTrack() {
      int firstX = 0;
      int nextX = 0;
      int nextZ = 0;
      int nextY = 0;
      // The walk starts at the camera segment with its heading and relative pitch; positions start
      // at minus the camera offsets, so every node comes out relative to the camera.
      int segment = nextIndex;
      int angle = curveAngle;
      int pitch = heights[segment] - camOffset;
      int posX = -ballState;
      int posZ = -angleDelta;
      int startY = -camHeight;
      // Scales the player's lateralSpeed by the cosine of its segment's relative pitch (table
      // offset 512 of a 2048-step turn), with products shifted right by 12.
      int carLift = playerCar.lateralSpeed * SoundBank.sineTable[512 - (heights[playerCar.segmentIndex] - camOffset) & 0x7ff] >> 12;
      // When the player is on another segment than the camera, a quarter of the camera segment's
      // cosine is added, since << 10 >> 12 divides by 4.
      if (playerCar.segmentIndex != nextIndex) {
         carLift += SoundBank.sineTable[512 - (heights[nextIndex] - camOffset) & 0x7ff] << 10 >> 12;
      }
      // Lowering every relative height by lift and bounce pushes projected points down the screen,
      // as if the camera rose.
      int posY = startY - (carLift + bounceOffset);
      int roadWidth = lookAhead << 1;
      int stepZ = 0;
      int node;
      // project the next 12 track nodes into screen space
      for (node = 0; node < 12; node++) {
         nodeCount[node] = 0;
         nodeLaneCount[node] = 0;
         // Step for one segment: x from minus the heading's cosine, depth from the heading's sine
         // times the pitch's sine, height from the pitch's cosine; positions advance a quarter of
         // it per node.
         int stepX = -SoundBank.sineTable[512 - angle & 0x7ff];
         stepZ = SoundBank.sineTable[angle & 0x7ff] * SoundBank.sineTable[pitch & 0x7ff] >> 12;
         short stepY = SoundBank.sineTable[512 - pitch & 0x7ff];
         // Values are stored before advancing, so node n holds a segment's near end and node n + 1
         // its far end.
         nodeIndex[node] = segment;
         laneLeft[node] = posX;
         laneRight[node] = posZ;
         rankPoints[node] = posY;
         rankTimes[node] = stepX;
         rankNames[node] = stepZ;
         rankScores[node] = stepY;
         int fromX = posX - lookAhead;
         int fromZ = posZ;
         int fromY = posY;
         posX += stepX >> 2;
         posZ += stepZ >> 2;
         posY += stepY >> 2;
         nextX = posX - lookAhead;
         nextZ = posZ;
         nextY = posY;
         edgeWidth[node] = 0;
         pathX[node] = 0;
         // Nodes whose far end is at depth 500 or less keep width 0 and scale 0 and are skipped
         // later.
         if (nextZ >= 500) {
            // clip the segment against the near plane
            if (fromZ < 500) {
               // Slides the near end along the segment to depth 500; fromZ 300 and nextZ 700 give
               // 200 / 400, half-way to the far end.
               fromX = (nextX - fromX) * (500 - fromZ) / (nextZ - fromZ) + fromX;
               fromY = (nextY - fromY) * (500 - fromZ) / (nextZ - fromZ) + fromY;
               fromZ = 500;
            }
            // Scale equals 4096 at depth focalLength; screen offsets are world offsets times scale
            // >> 12 around column 240 and row cameraHeight.
            int scale = (focalLength << 12) / fromZ;
            int screenY = cameraHeight - (fromY * scale >> 12);
            int screenX = 240 + (fromX * scale >> 12);
            int screenWidth;
            // Widths under 60 grow about their centre (40 moves left by 10 and becomes 60), so
            // node widths stay inside the 60 to 1500 range the scanline images cover.
            if ((screenWidth = roadWidth * scale >> 12) < 60) {
               screenX += screenWidth - 60 >> 1;
               screenWidth = 60;
            } else if (screenWidth > 1500) {
               int excess = screenWidth - 1500;
               screenX += (excess >> 1) + excess * ballState / (lookAhead << 1);
               screenWidth = 1500;
            }
            edgeLeft[node] = screenX;
            edgeY[node] = screenY;
            edgeWidth[node] = screenWidth;
            pathX[node] = scale;
         }
         // Segments wrap at segmentCount, and the heading then gains the new segment's curvature.
         segment++;
         if (segment >= segmentCount) {
            segment = 0;
         }
         angle += curvature[segment];
         pitch = heights[segment] - camOffset;
      }
      // Node 12 is the far end of node 11 and is projected only if it is beyond depth 500 and the
      // last step still moves forward; wide widths are not clamped here.
      edgeWidth[node] = 0;
      pathX[node] = 0;
      if (nextZ >= 500 && stepZ > 0) {
         int scale = (focalLength << 12) / nextZ;
         int screenY = cameraHeight - (nextY * scale >> 12);
         int screenX = 240 + (nextX * scale >> 12);
         int screenWidth = roadWidth * scale >> 12;
         laneLeft[node] = posX;
         laneRight[node] = posZ;
         rankPoints[node] = posY;
         if (screenWidth < 60) {
            screenX += screenWidth - 60 >> 1;
            screenWidth = 60;
         }
         edgeLeft[node] = screenX;
         edgeY[node] = screenY;
         edgeWidth[node] = screenWidth;
         pathX[node] = scale;
      }
      resetClip();
      int fog = 0;
      int extraLeft = 0;
      int extraRight = 0;
      int prevLeftLanes = 0;
      int prevRightLanes = 0;
      int leftWallX = 0;
      int rightWallX = 0;
      int inRun = 0;
      int leftWall = 0;
      int rightWall = 0;
      int segment2 = nextIndex;
      // Road pass: the covered row starts at the bottom, 320, and the window left..right starts as
      // the full 480 columns shifted by cameraX.
      Game.clipY = 320;
      int clipTop = 320;
      int left = 0 - cameraX;
      int visibleWidth = 480;
      int right = left + 480;
      graphics.setColor(16711680);
      resetClip();
      // draw the road from near to far
      for (int n = 0; n < 12; n++) {
         int leftDone = 0;
         int rightDone = 0;
         // A slice is drawn only when both its node and the next one projected.
         if (edgeWidth[n] != 0 && edgeWidth[n + 1] != 0) {
            // Records the window before this slice's walls narrow it; objects at node n are later
            // clipped to it.
            clipBottom[n] = clipTop;
            clipLeft[n] = left;
            clipWidth[n] = visibleWidth;
            int nearX = edgeLeft[n];
            int nearY = edgeY[n];
            int nearW = edgeWidth[n];
            int farX = edgeLeft[n + 1];
            int farY = edgeY[n + 1];
            int farW = edgeWidth[n + 1];
            int leftLanes = segmentFlags[segment2] >> 2 & 3;
            int rightLanes = segmentFlags[segment2] >> 4 & 3;
            int roadNearX;
            int roadFarX;
            int roadNearW;
            int roadFarW;
            // With no closed lanes the whole width is road; when closed lanes reach layerCount the
            // surface shrinks to a zero-width line at the centre.
            if (leftLanes <= 0 && rightLanes <= 0) {
               roadNearX = nearX;
               roadFarX = farX;
               roadNearW = nearW;
               roadFarW = farW;
            } else if (leftLanes + rightLanes >= layerCount) {
               roadNearX = nearX + (nearW >> 1);
               roadFarX = farX + (farW >> 1);
               roadNearW = 0;
               roadFarW = 0;
            } else {
               // For example nearW 300, layerCount 3 and one closed lane per side give a lane of
               // 100, so the surface starts 100 in and is 100 wide.
               int nearLane = nearW / layerCount;
               int farLane = farW / layerCount;
               int nearCut = nearLane * leftLanes;
               int farCut = farLane * leftLanes;
               roadNearX = nearX + nearCut;
               roadNearW = nearW - (nearCut + nearLane * rightLanes);
               roadFarX = farX + farCut;
               roadFarW = farW - (farCut + farLane * rightLanes);
            }
            // A change in closed lanes starts a new run, so wall sides are chosen again.
            if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
               inRun = 0;
            }
            prevLeftLanes = leftLanes;
            prevRightLanes = rightLanes;
            byte flags = lightFlags[segment2];
            // Only slices whose near row is at or below the top and whose far row is at or above
            // the bottom get painted.
            if (nearY >= 0 && farY <= 320) {
               int depth;
               // For example fogStart 4096 and depth 8192 give (4096 << 8) / 8192 = 128.
               if ((depth = laneRight[n]) > fogStart) {
                  fog = (depth - fogStart << 8) / (12288 - fogStart);
               } else {
                  fog = 0;
               }
               // Side walls: the first slice of a run reads bits 1 and 2 to choose sides, and
               // later slices of the run keep them.
               if ((flags & 0xc0) == 128) {
                  if (inRun == 0) {
                     leftWall = (flags & 1) != 0 ? 1 : 0;
                     rightWall = (flags & 2) != 0 ? 1 : 0;
                  }
                  int blend = (segment2 & 1) == 0 ? blendColorA : blendColorB;
                  // Even and odd segments alternate blendColorA and blendColorB, passed to
                  // blendColor with borderColor and the fog weight.
                  int color = blendColor(borderColor, blend, fog);
                  graphics.setColor(color);
                  int clipHeight = Game.clipY;
                  // The left wall fills the full height down to clipY from the screen's left (on a
                  // run's first slice or at node 0) or from the outer road edge to the inner edge,
                  // then moves the window's left bound to that inner edge.
                  if (leftWall != 0) {
                     int outer;
                     int inner;
                     if (roadNearX < roadFarX) {
                        outer = roadNearX;
                        inner = roadFarX;
                     } else {
                        outer = roadFarX;
                        inner = roadNearX;
                        // When the far edge lies left of the near edge, node n's recorded clip is
                        // narrowed to begin at the inner edge.
                        if (roadNearX > left) {
                           clipWidth[n] += clipLeft[n] - inner;
                           clipLeft[n] = inner;
                        }
                     }
                     if (inner > right) {
                        inner = right;
                     }
                     if (inner > left) {
                        if (inRun == 0 || n == 0) {
                           outer = 0 - cameraX;
                        }
                        if (outer < left) {
                           outer = left;
                        }
                        graphics.fillRect(outer, 0, inner - outer, clipHeight);
                        visibleWidth += left - inner;
                        left = inner;
                     }
                     leftDone = 1;
                  }
                  // The right wall mirrors this, using the road's right edges and ending the
                  // window at the wall's inner edge.
                  if (rightWall != 0) {
                     int outer = roadNearX + roadNearW;
                     int inner;
                     if ((inner = roadFarX + roadFarW) > outer) {
                        int swap = outer;
                        outer = inner;
                        inner = swap;
                        if (swap < right) {
                           clipWidth[n] = inner - clipLeft[n];
                        }
                     }
                     if (inner < left) {
                        inner = left;
                     }
                     if (inner < right) {
                        if (inRun == 0 || n == 0) {
                           outer = 480 - cameraX;
                        }
                        if (outer > right) {
                           outer = right;
                        }
                        graphics.fillRect(inner, 0, outer - inner, clipHeight);
                        visibleWidth = inner - left;
                     }
                     rightDone = 1;
                  }
                  inRun = 1;
               }
               // right is recomputed only after both walls have moved the window.
               right = left + visibleWidth;
               // A slice rising toward the viewer (near row above far row) paints nothing; it only
               // pulls clipTop up to just below its near row and records that as node n's bottom
               // clip.
               if (nearY < farY) {
                  if (nearY < clipTop) {
                     clipTop = nearY + 1;
                  }
                  clipBottom[n] = clipTop;
               } else if (nearY >= farY) {
                  // Painting starts at the near row, capped to just above rows already covered and
                  // to row 319; the far row is clamped to 0.
                  int row = nearY;
                  if (nearY >= Game.clipY) {
                     row = Game.clipY - 1;
                  } else if (row >= 320) {
                     row = 319;
                  }
                  if (farY < 0) {
                     farY = 0;
                  }
                  // Nothing is painted when the slice lies wholly behind nearer road or node n's
                  // window is empty.
                  if (row >= farY && clipWidth[n] > 0) {
                     int shade = (segment2 & 1) == 0 ? rumbleColorA : rumbleColorB;
                     int groundShade;
                     // The ground colour alternates rumbleColorA and rumbleColorB by segment
                     // parity and is also kept in bgColor2.
                     bgColor2 = groundShade = blendColor(fadeTo, shade, fog);
                     // Path strip: on a run's first slice its outer edges start pathWidth (scaled
                     // to node n) beyond the chosen road edges; each later slice continues from
                     // the previous far end, so the strip stays continuous across slices.
                     if ((flags & 0xc0) == 64) {
                        int path = flags & 0xf;
                        int pathColor = pathPoints[path][segment2 & 1];
                        int wallColor = blendColor(borderColor, pathColor, fog);
                        int pathWidth = pathIds[path];
                        int farScale = pathX[n + 1];
                        if (inRun == 0) {
                           leftWall = 0;
                           rightWall = 0;
                           byte sides = pathFlags[path];
                           int nearOffset = pathWidth * pathX[n] >> 12;
                           if ((sides & 1) != 0) {
                              leftWallX = roadNearX - nearOffset;
                              leftWall = 1;
                           }
                           if ((sides & 2) != 0) {
                              rightWallX = roadNearX + roadNearW + nearOffset;
                              rightWall = 1;
                           }
                           inRun = 1;
                        }
                        int farOffset = pathWidth * farScale >> 12;
                        int extraWall = 0;
                        if (leftWall != 0) {
                           int prevX = leftWallX;
                           int newX;
                           leftWallX = newX = roadFarX - farOffset;
                           int sideColor = wallColor;
                           int limit = left;
                           int top = farY;
                           int bottom = nearY;
                           int farEdge = roadFarX + 2;
                           int nearEdge = roadNearX + 2;
                           int x1 = newX;
                           int x2 = prevX;
                           int y2 = bottom;
                           int rectX;
                           int rectY;
                           int triRight;
                           // The strip is a triangle plus a rectangle reaching the window's left
                           // bound; if the strip crosses the bound, the triangle's lower corner is
                           // moved onto it, with its row found by linear interpolation.
                           if (x1 > x2) {
                              if (x2 < limit) {
                                 y2 = top + (bottom - top) * (limit - x1) / (x2 - x1) + 1;
                                 x2 = limit;
                              }
                              rectX = x2;
                              rectY = top;
                              triRight = x1;
                           } else {
                              if (x1 < limit) {
                                 x1 = limit;
                              }
                              rectX = x1;
                              rectY = bottom;
                              triRight = x2;
                           }
                           if (Math.max(nearEdge, farEdge) > limit) {
                              graphics.setColor(sideColor);
                              if (triRight > limit) {
                                 graphics.fillTriangle(x2, y2, x1, top, rectX, rectY);
                              }
                              if (rectX > limit) {
                                 graphics.fillRect(limit, top, (rectX - limit) / 2 + 1, bottom - top);
                                 graphics.fillRect(limit + (rectX - limit) / 2, top, (rectX - limit) / 2, bottom - top);
                              }
                           }
                           leftDone = 1;
                           Math.max(roadNearX, roadFarX);
                        }
                        // Same construction for the right strip, mirrored against the window's
                        // right bound.
                        if (rightWall != 0) {
                           int prevX = rightWallX;
                           int newX;
                           rightWallX = newX = roadFarX + roadFarW + farOffset;
                           int sideColor = wallColor;
                           int limit = right;
                           int top = farY;
                           int bottom = nearY;
                           int farEdge = roadFarX + roadFarW - 2;
                           int nearEdge = roadNearX + roadNearW - 2;
                           int x1 = newX;
                           int x2 = prevX;
                           int y2 = bottom;
                           int rectX;
                           int triLeft;
                           int rectY;
                           if (x1 < x2) {
                              if (x2 > limit) {
                                 y2 = top + (bottom - top) * (limit - x1) / (x2 - x1) + 1;
                                 x2 = limit;
                              }
                              rectX = x2;
                              triLeft = x1;
                              rectY = top;
                           } else {
                              if (x1 > limit) {
                                 x1 = limit;
                              }
                              rectX = x1;
                              triLeft = x2;
                              rectY = bottom;
                           }
                           if (Math.min(nearEdge, farEdge) < limit) {
                              graphics.setColor(sideColor);
                              if (triLeft < limit) {
                                 graphics.fillTriangle(x2, y2, x1, top, rectX, rectY);
                              }
                              if (rectX < limit) {
                                 graphics.fillRect(rectX, top, (limit - rectX) / 2 + 1, bottom - top);
                                 graphics.fillRect(rectX + (limit - rectX) / 2, top, (limit - rectX) / 2, bottom - top);
                              }
                           }
                           rightDone = 1;
                        }
                     }
                     // Where no wall or strip covered a side, ground colour fills from the window
                     // edge to 2 pixels past the road edge, overlapping the road.
                     if (leftDone == 0) {
                        int end = Math.min(Math.max(roadNearX, roadFarX) + 2, right);
                        if (left < end) {
                           graphics.setColor(groundShade);
                           graphics.fillRect(left, farY, end - left, nearY - farY);
                        }
                     }
                     if (rightDone == 0) {
                        int start = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 2, left);
                        if (right > start) {
                           graphics.setColor(groundShade);
                           graphics.fillRect(start, farY, right - start, nearY - farY);
                        }
                     }
                     // draw the road surface one scanline at a time
                     int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                     int wStep = (farW - nearW << 16) / (farY - nearY - 1);
                     // Starts from the capped first row, not nearY, so rows skipped by the cap are
                     // accounted for.
                     int lineX = (nearX << 16) + (row - nearY) * xStep;
                     int lineW = (nearW << 16) + (row - nearY) * wStep;
                     // Surface rows are drawn only when some lane is open; otherwise the covered
                     // row jumps straight to the far row.
                     if (leftLanes + rightLanes < layerCount) {
                        Image[] images = decorImages;
                        while (row >= farY) {
                           int lineWidth = lineW >> 16;
                           // Each row uses the image matching its width: a 140-pixel row takes
                           // index (140 - 60) >> 2 = 20, centred on the row by half the size
                           // difference.
                           int index = lineWidth - 60 >> 2;
                           int imageWidth = images[index].getWidth();
                           int drawX = (lineX >> 16) - (imageWidth - lineWidth >> 1);
                           // Closed lanes are trimmed from the image, decorOffsets[index] pixels
                           // per closed lane on each side.
                           int srcX = decorOffsets[index] * leftLanes;
                           int dstX = drawX + srcX;
                           int drawWidth = imageWidth - (srcX + decorOffsets[index] * rightLanes);
                           int overLeft;
                           // The source span is clipped against node n's window on both sides
                           // before the one-row drawRegion.
                           if ((overLeft = dstX - clipLeft[n]) < 0) {
                              drawWidth += overLeft;
                              srcX -= overLeft;
                              dstX = clipLeft[n];
                           }
                           int overRight;
                           if ((overRight = clipLeft[n] + clipWidth[n] - (dstX + drawWidth)) < 0) {
                              drawWidth += overRight;
                           }
                           if (drawWidth > 0) {
                              // Transform 0 draws unchanged, and anchor 20 is TOP | LEFT.
                              graphics.drawRegion(images[index], srcX, 0, drawWidth, 1, 0, dstX, row, 20);
                           }
                           row--;
                           lineX -= xStep;
                           lineW -= wStep;
                        }
                        // The loop leaves row at farY - 1, so the covered row becomes the far row.
                        Game.clipY = row + 1;
                     } else {
                        Game.clipY = farY;
                     }
                  }
               }
            }
            segment2++;
            if (segment2 >= segmentCount) {
               segment2 = 0;
            }
            // Flag 0x20 ends the run after this slice.
            if ((flags & 0x20) != 0) {
               inRun = 0;
            }
            int partColor = 0;
            // Group 0 is drawn over every drawable slice. Kind 0 packs red, green and blue from
            // shape[1..3]; in kind 2 each corner word's bits above 13 add a node offset to n and
            // its low 13 bits give a height. Triangles left of centre shift 2 pixels left.
            for (int part = 0; part < groupSizes[0]; part++) {
               short[] shape;
               if ((shape = groupParts[0][part])[0] == 0) {
                  partColor = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                  if (fog != 0) {
                     partColor = blendColor(borderColor, partColor, fog);
                  }
               } else if (shape[0] == 2) {
                  int nodeA = n + (shape[2] >> 14);
                  int nodeB = n + (shape[4] >> 14);
                  int nodeC = n + (shape[6] >> 14);
                  // All three corners must lie on the twelve projected nodes and on nodes with a
                  // non-zero scale.
                  if (nodeA < 12 && nodeB < 12 && nodeC < 12) {
                     int scaleA = pathX[nodeA];
                     int scaleB = pathX[nodeB];
                     int scaleC = pathX[nodeC];
                     if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                        int worldYA = (shape[2] & 0x1fff) + rankPoints[nodeA];
                        int worldYB = (shape[4] & 0x1fff) + rankPoints[nodeB];
                        int worldYC = (shape[6] & 0x1fff) + rankPoints[nodeC];
                        int worldXA = shape[1] + laneLeft[nodeA];
                        int worldXB = shape[3] + laneLeft[nodeB];
                        int worldXC = shape[5] + laneLeft[nodeC];
                        int screenXA = 240 + (worldXA * scaleA >> 12);
                        int screenXB = 240 + (worldXB * scaleB >> 12);
                        int screenXC = 240 + (worldXC * scaleC >> 12);
                        int screenYA = cameraHeight - (worldYA * scaleA >> 12);
                        int screenYB = cameraHeight - (worldYB * scaleB >> 12);
                        int screenYC = cameraHeight - (worldYC * scaleC >> 12);
                        graphics.setColor(partColor);
                        if (screenXA < 240) {
                           graphics.fillTriangle(screenXA - 2, screenYA, screenXB - 2, screenYB, screenXC - 2, screenYC);
                        } else {
                           graphics.fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                        }
                     }
                  }
               }
            }
         } else {
            segment2++;
            if (segment2 >= segmentCount) {
               segment2 = 0;
            }
         }
      }
      // Slot 12 keeps the window left after every slice; the sky is clipped to it.
      clipLeft[12] = left;
      clipWidth[12] = visibleWidth;
      resetClip();
      // sky and background
      int skyHeight = carSprite.getGlyphHeight(0);
      int skyBottom;
      if ((skyBottom = fuelDisplay + skyHeight) > Game.clipY) {
         skyHeight = Game.clipY - fuelDisplay;
         skyBottom = Game.clipY;
      } else {
         int gap;
         if ((gap = Game.clipY - skyBottom) > 2) {
            fuelDisplay += gap;
            skyBottom += gap;
         }
      }
      // The sky is skipped when the road pass left no visible columns.
      if (clipWidth[12] > 0) {
         resetClip();
         // A non-zero cameraY2 shifts the view vertically, and the exposed strip above or below is
         // filled with bgColor or accentColor.
         if (cameraY2 > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0 - cameraX, 0 - cameraY2, 241, cameraY2);
            graphics.fillRect(0 - cameraX + 240, 0 - cameraY2, 240, cameraY2);
         } else if (cameraY2 < 0) {
            graphics.setColor(accentColor);
            graphics.fillRect(0 - cameraX, 320, 240, -cameraY2);
            graphics.fillRect(0 - cameraX + 240, 320, 240, -cameraY2);
         }
         graphics.clipRect(clipLeft[12], 0, clipWidth[12], 320);
         // An 82-row band from row lastTime, and everything above it, take bgColor; farColor fills
         // from the band down to the image bottom, and the band is cut at clipY.
         int skyBand = 82;
         int bandBottom;
         if ((bandBottom = lastTime + 82) > Game.clipY) {
            skyBand = Game.clipY - lastTime;
            bandBottom = Game.clipY;
         }
         if (lastTime > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0 - cameraX, 0, 240, Math.min(lastTime, Game.clipY));
            graphics.fillRect(0 - cameraX + 240, 0, 240, Math.min(lastTime, Game.clipY));
         }
         if (bandBottom < skyBottom) {
            graphics.setColor(farColor);
            fillScreenRect(0 - cameraX, bandBottom, 480, skyBottom - bandBottom);
         } else {
            skyBand = skyBottom - lastTime;
         }
         if (skyBand > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, lastTime, 240, skyBand);
            graphics.fillRect(240, lastTime, 240, skyBand);
         }
         // The image is drawn at gearShift - cameraX + 240 for columns right of gearShift, and a
         // copy 500 pixels further left fills the columns left of it, both clipped to the sky
         // window; compactMode picks cell 1 instead of 0.
         if (skyHeight > 0) {
            int clipX;
            int clipW;
            if (cameraX + 480 < clipLeft[12]) {
               clipX = clipLeft[12];
               clipW = 0;
            } else {
               clipX = Math.max(clipLeft[12], gearShift - cameraX);
               clipW = Math.min(clipLeft[12] + clipWidth[12], cameraX + 480) - clipX;
            }
            graphics.setClip(clipX, 1, clipW, skyHeight + fuelDisplay - 1);
            if (clipW > 0) {
               if (compactMode) {
                  carSprite.drawCells(graphics, 1, gearShift - cameraX + 240, fuelDisplay, 0);
               } else {
                  carSprite.drawCells(graphics, 0, gearShift - cameraX + 240, fuelDisplay, 0);
               }
            }
            int wrapX;
            int wrapW;
            if (gearShift - cameraX < clipLeft[12]) {
               wrapX = clipLeft[12];
               wrapW = 0;
            } else {
               wrapX = Math.max(clipLeft[12], -cameraX);
               wrapW = Math.min(clipLeft[12] + clipWidth[12], gearShift - cameraX) - wrapX;
            }
            graphics.setClip(wrapX, 1, wrapW, skyHeight + fuelDisplay - 1);
            if (wrapW > 0) {
               if (compactMode) {
                  carSprite.drawCells(graphics, 1, -500 + gearShift - cameraX + 240, fuelDisplay, 0);
               } else {
                  carSprite.drawCells(graphics, 0, -500 + gearShift - cameraX + 240, fuelDisplay, 0);
               }
            }
            graphics.setClip(clipLeft[12], 0, clipWidth[12], 320);
         }
         // Rows between the image bottom and the road are filled with fadeTo.
         if (skyBottom < Game.clipY) {
            graphics.setColor(fadeTo);
            graphics.fillRect(0 - cameraX, skyBottom, 240, Game.clipY - skyBottom);
            graphics.fillRect(0 - cameraX + 240, skyBottom, 240, Game.clipY - skyBottom);
         }
      }
      // updateCar runs for each pooled actor, then for enemyActor except in game modes 2 and 3,
      // then for playerCar, between the road pass and the roadside pass that reads nodeCount and
      // laneNodes.
      for (int i = 0; i < actorPool.length; i++) {
         updateCar(actorPool[i]);
      }
      if (gameMode != 2 && gameMode != 3) {
         updateCar(enemyActor);
      }
      updateCar(playerCar);
      int mirrorA = 0;
      int mirrorB = 0;
      int mirrorC = 0;
      int prevLeft = 0;
      int prevRight = 0;
      int prevTop = 0;
      int hasPrev = 0;
      // A tenth of the lateral drift across the first three nodes, used to offset the overlay
      // lines.
      radarScale = (laneLeft[3] - laneLeft[0]) / 10;
      // draw roadside objects from far to near
      for (int n = 11; n >= 0; n--) {
         resetClip();
         graphics.clipRect(clipLeft[n], 0, clipWidth[n], clipBottom[n]);
         int seg = nodeIndex[n];
         int x = laneLeft[n];
         int z = laneRight[n];
         int y = rankPoints[n];
         int scale = pathX[n];
         int nodeFog;
         if (z > fogStart) {
            nodeFog = (z - fogStart << 8) / (12288 - fogStart);
         } else {
            nodeFog = 0;
         }
         // chequered start line
         if (seg == 0 && z > 500) {
            int topY = y + 800;
            int bottomY = y + 500;
            int lineLeft;
            int lineRight = (lineLeft = edgeLeft[n]) + edgeWidth[n];
            int screenTop = cameraHeight - (topY * scale >> 12);
            int screenBottom = cameraHeight - (bottomY * scale >> 12);
            for (int row = 0; row < 2; row++) {
               int color = row & 1;
               for (int col = 0; col < 8; col++) {
                  if (color == 0) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }
                  fillScreenRect(((lineRight - lineLeft) * col >> 3) + lineLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, (lineRight - lineLeft >> 3) + 1,
                        (screenBottom - screenTop >> 1) + 1);
                  color = color + 1 & 1;
               }
            }
            graphics.setColor(0);
            graphics.drawLine(lineLeft, screenTop, lineLeft, edgeY[n]);
            graphics.drawLine(lineRight, screenTop, lineRight, edgeY[n]);
         }
         byte flags;
         // Overhead structure: consecutive flagged nodes are joined, with hasPrev linking each
         // node to the farther one drawn just before; at node 0 the opening covers the whole
         // screen.
         if ((flags = lightFlags[seg]) != 0 && (flags & 0xc0) == 192) {
            int wallLeft;
            int wallRight;
            int wallTop;
            if (n == 0) {
               wallLeft = 0 - cameraX;
               wallRight = 480 - cameraX;
               wallTop = 0;
            } else {
               wallRight = (wallLeft = edgeLeft[n]) + edgeWidth[n];
               // The opening's top sits coordC above the road.
               wallTop = cameraHeight - ((y + coordC) * scale >> 12);
            }
            // Between this node and the previous one, the top band fills from this opening's top
            // to the previous one's, and each side fills from this edge to the previous edge, down
            // to node n + 1's road row.
            if (hasPrev != 0) {
               int sideColor;
               int topColor;
               if ((seg & 1) == 0) {
                  sideColor = lineColorA;
                  topColor = lineColorB;
               } else {
                  sideColor = altLineColorA;
                  topColor = altLineColorB;
               }
               if (nodeFog > 0) {
                  sideColor = blendColor(borderColor, sideColor, nodeFog);
                  topColor = blendColor(borderColor, topColor, nodeFog);
               }
               int belowY = edgeY[n + 1];
               graphics.setColor(topColor);
               fillScreenRect(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
               graphics.setColor(sideColor);
               fillScreenRect(wallLeft, prevTop, prevLeft - wallLeft, belowY - prevTop);
               fillScreenRect(prevRight, prevTop, wallRight - prevRight, belowY - prevTop);
            }
            prevLeft = wallLeft;
            prevRight = wallRight;
            prevTop = wallTop;
            hasPrev = 1;
            // Flag 0x10 frames the opening with pillars of width (opening width * coordA) >> 10
            // (200 wide with coordA 256 gives 50) and a lintel raised by coordB / coordC of the
            // opening height; it then clears the link, so the next nearer node starts afresh.
            if ((flags & 0x10) != 0) {
               int pillar = (wallRight - wallLeft) * coordA >> 10;
               int baseY = edgeY[n];
               int topY = wallTop - (baseY - wallTop) * coordB / coordC;
               int tint = fogTint;
               if (nodeFog > 0) {
                  tint = blendColor(borderColor, tint, nodeFog);
               }
               graphics.setColor(tint);
               fillScreenRect(wallLeft - pillar, topY, pillar, baseY - topY);
               fillScreenRect(wallRight, topY, pillar, baseY - topY);
               fillScreenRect(wallLeft, topY, wallRight - wallLeft, wallTop - topY);
               hasPrev = 0;
            }
         }
         short light;
         // Roadside objects appear only at nodes deeper than 500.
         if ((light = lightY[seg]) != 0 && z > 500) {
            // Kind 0x3000 draws shape group light & 0x7ff at this node, with all x offsets negated
            // when bit 0x800 is set.
            if ((light & 0xf000) == 12288 && n != 0 && n < 15) {
               int mirrored = (light & 0x800) != 0 ? 1 : 0;
               int group = light & 0x7ff;
               int color = 0;
               for (int part = 0; part < groupSizes[group]; part++) {
                  short[] shape;
                  if ((shape = groupParts[group][part])[0] == 0) {
                     color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                     if (nodeFog != 0) {
                        color = blendColor(borderColor, color, nodeFog);
                     }
                  } else if (shape[0] == 1) {
                     int rightX;
                     int leftX;
                     if (mirrored != 0) {
                        leftX = (rightX = -shape[1] + x) - shape[3];
                     } else {
                        rightX = (leftX = shape[1] + x) + shape[3];
                     }
                     int bottomY;
                     int topY = (bottomY = shape[2] + y) + shape[4];
                     int screenLeft = 240 + (leftX * scale >> 12);
                     int screenRight = 240 + (rightX * scale >> 12);
                     int screenTop = cameraHeight - (topY * scale >> 12);
                     int screenBottom = cameraHeight - (bottomY * scale >> 12);
                     graphics.setColor(color);
                     fillScreenRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                  } else if (shape[0] == 2) {
                     int nodeA = n + (shape[2] >> 14);
                     int nodeB = n + (shape[4] >> 14);
                     int nodeC = n + (shape[6] >> 14);
                     if (nodeA < 12 && nodeB < 12 && nodeC < 12) {
                        int scaleA = pathX[nodeA];
                        int scaleB = pathX[nodeB];
                        int scaleC = pathX[nodeC];
                        if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                           int worldYA = (shape[2] & 0x1fff) + rankPoints[nodeA];
                           int worldYB = (shape[4] & 0x1fff) + rankPoints[nodeB];
                           int worldYC = (shape[6] & 0x1fff) + rankPoints[nodeC];
                           int worldXA;
                           int worldXB;
                           int worldXC;
                           if (mirrored != 0) {
                              worldXA = -shape[1] + laneLeft[nodeA];
                              worldXB = -shape[3] + laneLeft[nodeB];
                              worldXC = -shape[5] + laneLeft[nodeC];
                           } else {
                              worldXA = shape[1] + laneLeft[nodeA];
                              worldXB = shape[3] + laneLeft[nodeB];
                              worldXC = shape[5] + laneLeft[nodeC];
                              // group 2 is drawn on both sides of the road
                              if (group == 2) {
                                 int mirrorXA = -shape[1] + laneLeft[nodeA];
                                 int mirrorXB = -shape[3] + laneLeft[nodeB];
                                 int mirrorXC = -shape[5] + laneLeft[nodeC];
                                 mirrorA = 240 + (mirrorXA * scaleA >> 12);
                                 mirrorB = 240 + (mirrorXB * scaleB >> 12);
                                 mirrorC = 240 + (mirrorXC * scaleC >> 12);
                              }
                           }
                           int screenXA = 240 + (worldXA * scaleA >> 12);
                           int screenXB = 240 + (worldXB * scaleB >> 12);
                           int screenXC = 240 + (worldXC * scaleC >> 12);
                           int screenYA = cameraHeight - (worldYA * scaleA >> 12);
                           int screenYB = cameraHeight - (worldYB * scaleB >> 12);
                           int screenYC = cameraHeight - (worldYC * scaleC >> 12);
                           graphics.setColor(color);
                           drawTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                           if (group == 2) {
                              drawTriangle(mirrorA, screenYA, mirrorB, screenYB, mirrorC, screenYC);
                           }
                        }
                     }
                  } else if (shape[0] == 3) {
                     int nodeA = n + (shape[2] >> 14);
                     int nodeB = n + (shape[4] >> 14);
                     if (nodeA <= 12 && nodeB <= 12) {
                        int scaleA = pathX[nodeA];
                        int scaleB = pathX[nodeB];
                        if (scaleA != 0 && scaleB != 0) {
                           int worldYA = (shape[2] & 0x1fff) + rankPoints[nodeA];
                           int worldYB = (shape[4] & 0x1fff) + rankPoints[nodeB];
                           int worldXA;
                           int worldXB;
                           if (mirrored != 0) {
                              worldXA = -shape[1] + laneLeft[nodeA];
                              worldXB = -shape[3] + laneLeft[nodeB];
                           } else {
                              worldXA = shape[1] + laneLeft[nodeA];
                              worldXB = shape[3] + laneLeft[nodeB];
                           }
                           int screenXA = 240 + (worldXA * scaleA >> 12);
                           int screenXB = 240 + (worldXB * scaleB >> 12);
                           int screenYA = cameraHeight - (worldYA * scaleA >> 12);
                           int screenYB = cameraHeight - (worldYB * scaleB >> 12);
                           graphics.setColor(color);
                           graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                        }
                     }
                  }
               }
            }
            // roadside block with a shaded side face
            if ((light & 0xf000) == 8192) {
               // A block's far face needs node n + 1, so node 11 is skipped.
               if (n >= 11) {
                  continue;
               }
               int mirrored = (light & 0x800) != 0 ? 1 : 0;
               int wall = light & 0x7ff;
               // The block's inner face sits wallGap beyond the road's half-width, and mirrored
               // blocks sit the same distance to the left.
               int innerX = lookAhead + wallGap;
               short wallWidth = decorShift[wall];
               if (mirrored != 0) {
                  innerX = -innerX - wallWidth;
               }
               int outerX = innerX + wallWidth;
               int screenInner = 240 + ((x + innerX) * scale >> 12);
               int screenOuter = 240 + ((x + outerX) * scale >> 12);
               int screenTop = cameraHeight - ((y + decorSpread[wall]) * scale >> 12);
               int screenBottom = cameraHeight - (y * scale >> 12);
               int farScale = pathX[n + 1];
               int farY = rankPoints[n + 1];
               int farTop = cameraHeight - ((farY + decorSpread[wall]) * farScale >> 12);
               int farBottom = cameraHeight - (farY * farScale >> 12);
               // The front face is the block's palette colour blended with 0 by wallShade, then
               // with borderColor by fog.
               int frontColor = blendColor(palette[wall], 0, wallShade);
               if (nodeFog != 0) {
                  frontColor = blendColor(borderColor, frontColor, nodeFog);
               }
               graphics.setColor(frontColor);
               fillScreenRect(screenInner, screenTop, screenOuter - screenInner, screenBottom - screenTop);
               int farOuter = 240 + ((laneLeft[n + 1] + outerX) * farScale >> 12);
               int farInner = 240 + ((laneLeft[n + 1] + innerX) * farScale >> 12);
               // If the far outer edge projects right of the near one, the outer side face shows
               // in the light blend; otherwise the inner side face is drawn in the dark blend.
               if (farOuter > screenOuter) {
                  int sideColor = blendColor(palette[wall], 16777215, wallLightShade);
                  if (nodeFog != 0) {
                     sideColor = blendColor(borderColor, sideColor, nodeFog);
                  }
                  graphics.setColor(sideColor);
                  drawTriangle(screenOuter, screenTop, farOuter, farTop, screenOuter, screenBottom);
                  drawTriangle(farOuter, farTop, screenOuter, screenBottom, farOuter, farBottom);
               } else {
                  int sideColor = blendColor(palette[wall], 0, wallDarkShade);
                  if (nodeFog != 0) {
                     sideColor = blendColor(borderColor, sideColor, nodeFog);
                  }
                  graphics.setColor(sideColor);
                  drawTriangle(farInner, farTop, screenInner, screenTop, farInner, farBottom);
                  drawTriangle(screenInner, screenTop, farInner, farBottom, screenInner, screenBottom);
               }
            }
         }
         // Objects registered in laneNodes render last at their node, so they overdraw that node's
         // scenery.
         if (n <= 12) {
            BallPhysics[] nodes = laneNodes[n];
            short count = nodeCount[n];
            for (int i = 0; i < count; i++) {
               nodes[i].render();
            }
         }
      }
      resetClip();
      // After lap 1, five radial lines surround (240, 170 + bobOffset), each starting at 20 times
      // its blip's direction; angles from 624 to 1416 of the 2048-step turn use markerColorA.
      if (playerCar.lap > 1) {
         resetClip();
         int boxHeight = 318;
         int boxWidth = 478;
         int boxX = 1;
         int boxY = 1;
         graphics.clipRect(1 - cameraX, 1 - cameraY2, 478, 318);
         for (int i = 0; i < 5; i++) {
            int dirX = SoundBank.sineTable[512 - radarBlips[i][0] & 0x7ff] << 4;
            int dirY = SoundBank.sineTable[radarBlips[i][0] & 0x7ff] << 4;
            int length = (60 - bobOffset + radarBlips[i][1]) / 10;
            if (radarBlips[i][0] >= 624 && radarBlips[i][0] <= 1416) {
               graphics.setColor(markerColorA);
            } else {
               graphics.setColor(groundColor);
            }
            graphics.drawLine(240 + (dirX * 20 >> 12), 170 + bobOffset + (dirY * 20 >> 12), 240 + radarScale + (dirX * length >> 12),
                  170 + bobOffset + (dirY * length >> 12));
         }
         // After lap 2, one of eight marker sets, advancing every second frame, draws lines from
         // each point toward (240, 125), continued down to row 320 minus the third value.
         if (playerCar.lap > 2) {
            int frame = frameIndex >> 1 & 7;
            int[] set = markerSets[frame];
            for (int i = 0; i < set.length; i++) {
               int base = set[i] * 3;
               int x1 = markerPoints[base] + playerCar.offsetX - playerCar.lane * 15;
               int y1 = markerPoints[base + 1] + playerCar.offsetY;
               int y2 = 320 - markerPoints[base + 2];
               int x2;
               // A start point on row 125 would divide by zero, so the line is drawn straight
               // down.
               if (y1 == 125) {
                  x2 = x1;
               } else {
                  // For example x1 200, y1 200 and y2 300: (40 << 12) / -75 = -2184, times -175 is
                  // 382200, >> 12 gives 93, so x2 is 147.
                  x2 = 240 - ((240 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
               }
               graphics.setColor(14600869);
               graphics.drawLine(x1, y1, x2, y2);
            }
         }
      }
   }
}
