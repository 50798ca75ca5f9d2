/*
 * Loads one hole of a course into a software-rendered 3D scene, one stage per call, and then draws
 * it two ways. step() moves through a fixed chain of stages: reset, background image, terrain mesh
 * and hole data, per-triangle normals, per-vertex shading, camera layout, then sprites. Each stage
 * needs the one before it, because it reads the fields that stage filled in (camera, terrainMesh,
 * holeFace, tee and hole positions). Once loaded, drawFrame renders a perspective view through
 * transform, and drawMap renders an overhead view through rotation inside the clip rectangle that
 * layoutCourse computes. Most methods share the scratch vectors and hitQuery as working storage,
 * so calls are not reentrant.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class HoleRenderer {
   /**
    * Largest x or z gap, after TrigMath.toFixed, that buildNormals allows between two triangle
    * corners before it moves one corner toward the other.
    */
   private static final int tolerance = TrigMath.toFixed(38);
   /**
    * Fill colour for the band below the background image, indexed by courseType, which
    * loadBackground only ever sets to 0 through 5.
    */
   private static final int[] bandColors = new int[]{3308196, 5797772, 6721838, 9483728, 4872195, 5079211};
   /**
    * Static, so it is shared by every instance; loadBackground sets it from the course name.
    */
   private static byte courseType = 0;
   public final Vector3 teePosition;
   public final Vector3 holePosition;
   public final Vector3 aimPoint;
   public final SoftRasterizer renderer;
   /**
    * Holds the current scene and its bounds; loadTerrain creates a fresh one for each load and
    * reset clears it. Its owner is switched between transform and rotation before each render
    * pass.
    */
   public BoundsHolder camera;
   public final Camera transform;
   public final ScaledMapper rotation;
   /**
    * Overhead-map rectangle that layoutCourse derives from the viewport; drawMap and
    * projectPointClipped clip to it.
    */
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
   /**
    * Added to every projected point so that results are in full-screen coordinates rather than
    * relative to the render area.
    */
   public final int originX;
   public final int originY;
   public final int screenWidth;
   public final int screenHeight;
   public TerrainGrid puttingGrid;
   public final Viewpoint flagSprite;
   public final Viewpoint holeBackground;
   public final Viewpoint holeIcon;
   /**
    * Terrain face under the hole, found by layoutCourse; it carries the hole background and flag
    * sprites.
    */
   public ItemStack holeFace;
   /**
    * First water (8) or cliff (9) group in the terrain data. It is added to the scene as the last
    * slot and passed to renderModel in drawFrame.
    */
   public ItemStack specialFace;
   private final Binding unlitMaterial;
   /**
    * Starts at 100, so the first step() call resets and begins a load at stage 5.
    */
   public int state;
   public Scene terrainMesh;
   public Image backgroundImage;
   /**
    * Filled by loadTerrain from the hole data and consumed once by placeTrees, which sets both
    * arrays back to null.
    */
   public Viewpoint[] treeSprites;
   public Point2[] treePositions;
   /**
    * Shared working vectors. A method that writes one of these must not also receive it as an
    * argument, or it overwrites its own input.
    */
   public final Vector3 scratchA;
   public final Vector3 scratchB;
   public final Vector3 scratchC;
   public final Vector3 centroid;
   public final Point2 projection;
   /**
    * Static name of the course whose background is currently loaded; it lets loadBackground skip
    * reloading for the next hole on the same course.
    */
   private static String loadedName;
   /**
    * Distinct packed normals collected by buildNormals. It starts with 350 entries and doubles
    * when full; every slot is kept filled because entries are overwritten with copyFrom.
    */
   private Triplet[] surfaceNormals;
   /**
    * Reused query: options carries the probe point into SoftRasterizer.intersectFace and is read
    * back as the hit point.
    */
   private final SessionState hitQuery;

   public HoleRenderer(int x, int y, int width, int height) {
      int[] bounds = new int[]{0, 0, 0, 0};
      this.teePosition = new Vector3();
      this.holePosition = new Vector3();
      this.aimPoint = new Vector3();
      this.camera = null;
      this.transform = new Camera();
      this.rotation = new ScaledMapper();
      this.puttingGrid = null;
      this.holeFace = null;
      this.specialFace = null;
      this.unlitMaterial = new Binding();
      this.state = 100;
      this.terrainMesh = null;
      this.backgroundImage = null;
      this.treeSprites = null;
      this.treePositions = null;
      this.scratchA = new Vector3();
      this.scratchB = new Vector3();
      this.scratchC = new Vector3();
      this.centroid = new Vector3();
      this.projection = new Point2();
      this.surfaceNormals = new Triplet[350];
      this.hitQuery = new SessionState();

      this.renderer = new SoftRasterizer("default.pal", x, y, width, height, 178, (byte)13);
      this.originX = x;
      this.originY = y;
      this.screenWidth = width;
      this.screenHeight = height;

      // Fill every slot now, because buildNormals copies into existing entries instead of
      // allocating new ones.
      for(int index = 0; index < this.surfaceNormals.length; ++index) {
         this.surfaceNormals[index] = new Triplet();
      }

      this.renderer.loadTexture("tree0.raw");
      this.renderer.loadTexture("cliff.raw");
      this.renderer.loadTexture("fairway_a.raw");
      this.renderer.loadTexture("rough.raw");
      this.renderer.loadTexture("sandtrap.raw");
      this.renderer.loadTexture("sandtrap_outer.raw");
      this.renderer.loadTexture("tee.raw");
      this.renderer.loadTexture("trees.raw");
      this.renderer.loadTexture("water.raw");
      // The first nine results are not kept here; only these four textures are held, for the unlit
      // material and the three hole sprites.
      Bitmap unlitTexture = this.renderer.loadTexture("nolight.raw");
      Bitmap flagTexture = this.renderer.loadTexture("flag3d.raw");
      Bitmap holeBgTexture = this.renderer.loadTexture("holebg.raw");
      Bitmap holeIconTexture = this.renderer.loadTexture("hole2d.raw");
      this.flagSprite = new Viewpoint(flagTexture);
      this.holeBackground = new Viewpoint(holeBgTexture);
      this.holeIcon = new Viewpoint(holeIconTexture);
      // drawMap swaps this material in as renderer.overrideTexture for its first pass.
      this.unlitMaterial.request = unlitTexture;
   }

   // Advances hole loading by one stage; returns the new state, or -1 on failure.
   public final int step(String course, String holeFile, int teeIndex) {
      // Order of stages: 100 resets and goes to 5, then 5 loads the background, 10 the terrain, 20
      // the normals, 30 the shading, 40 the layout, 50 moves straight to 60, 60 places sprites,
      // and 80 goes back to 100. Callers keep calling until 100 comes back or a failure is
      // reported.
      switch(this.state) {
      case 5:
         this.state = this.loadBackground(course, holeFile)?10:-1;
         // A garbage collection is requested after every stage that allocates, before the next
         // stage allocates more.
         System.gc();
         break;
      case 10:
         this.terrainMesh = this.loadTerrain(course, holeFile, teeIndex);
         System.gc();
         this.state = (short)(this.terrainMesh != null?20:-1);
         break;
      case 20:
         this.buildNormals(this.terrainMesh);
         System.gc();
         this.state = 30;
         break;
      case 30:
         computeShading(this.terrainMesh);
         System.gc();
         this.state = 40;
         break;
      case 40:
         this.layoutCourse();
         System.gc();
         this.state = 50;
         break;
      // Stage 50 does no work; it only takes one extra call.
      case 50:
         this.state = 60;
         break;
      case 60:
         this.state = this.placeTrees(course)?80:-1;
         System.gc();
         break;
      case 80:
         // Only this field is dropped; the scene stays reachable through camera.scene, and drawing
         // uses it from there.
         this.terrainMesh = null;
         System.gc();
         this.state = 100;
         break;
      case 100:
         this.reset();
         System.gc();
         this.state = 5;
         break;
      default:
         break;
      }

      // On failure, reset() leaves state at 0. Later calls then fall into the default branch and
      // return 0 until state is set from outside, for example to 100.
      if(-1 == this.state) {
         this.reset();
         return -1;
      } else {
         return this.state;
      }
   }

   /**
    * Projects through the perspective camera: projectFixed writes camera-space coordinates into
    * scratchA, and projectToScreen maps them to pixels. Screen is only shifted by the origin when
    * projection succeeds.
    */
   public final boolean projectPoint(Vector3 point, Point2 screen) {
      this.transform.projectFixed(point, this.scratchA);
      if(this.transform.projectToScreen(this.scratchA, screen)) {
         screen.x += this.originX;
         screen.y += this.originY;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same as projectPoint, except the first conversion goes through projectFloat.
    */
   public final boolean projectPointInverse(Vector3 point, Point2 screen) {
      this.transform.projectFloat(point, this.scratchA);
      if(this.transform.projectToScreen(this.scratchA, screen)) {
         screen.x += this.originX;
         screen.y += this.originY;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Projects with the overhead mapper while the renderer is clipped to the map rectangle. The
    * clip is reset on both return paths, so later drawing is not confined to the map.
    */
   public final boolean projectPointClipped(Vector3 point, Point2 screen) {
      this.renderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      this.rotation.projectToScreenPoint(point, this.scratchA);
      if(this.rotation.projectToScreen(this.scratchA, screen)) {
         this.renderer.resetClip();
         screen.x += this.originX;
         screen.y += this.originY;
         return true;
      } else {
         this.renderer.resetClip();
         return false;
      }
   }

   public final void drawFrame(ItemStack highlight) {
      // The background scrolls with the camera's projected point. For example, with an image 240
      // wide, projected.x 100 gives left -100 and second 140; projected.x -100 gives left 100 and
      // second -140. Either way, two copies cover the width.
      Point2 projected = this.transform.projected;
      int left = -projected.x % this.backgroundImage.getWidth();
      // The unary minus applies before the shift, so projected.y 60 gives -40 >> 1 = -20.
      int top = -(projected.y - 20) >> 1;
      int second = projected.x > 0?left + this.backgroundImage.getWidth():left - this.backgroundImage.getWidth();
      this.renderer.offscreenGraphics.drawImage(this.backgroundImage, left, top, 0);
      this.renderer.offscreenGraphics.drawImage(this.backgroundImage, second, top, 0);
      int bandTop = top + this.backgroundImage.getHeight();
      this.renderer.offscreenGraphics.setColor(bandColors[courseType]);
      // The height passed is the full screen height, which reaches beyond the bottom edge whenever
      // bandTop is greater than zero.
      this.renderer.offscreenGraphics.fillRect(0, bandTop, this.screenWidth, this.screenHeight);
      // The camera must be switched back to the perspective transform, because drawMap and
      // layoutCourse leave it pointing at other owners.
      this.camera.owner = this.transform;
      this.renderer.fillPixels(16711935);
      this.renderer.renderModel(this.camera, highlight, this.specialFace, 1);
   }

   public final void drawMap() {
      this.camera.owner = this.rotation;
      // The first pass uses the unlit material with the clip moved one pixel left and one down.
      // The second pass with real materials is then drawn over it inside the exact map rectangle.
      this.renderer.setClip(this.clipX - 1, this.clipY + 1, this.clipWidth, this.clipHeight);
      this.renderer.overrideTexture = this.unlitMaterial;
      this.renderer.renderModel(this.camera, null, null, 6);
      // The override is cleared straight away so that no later render pass inherits the unlit
      // material.
      this.renderer.overrideTexture = null;
      this.renderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      this.renderer.renderModel(this.camera, null, null, 0);
      this.renderer.resetClip();
   }

   /**
    * Bit 0 of flags decides whether the flag sprite is shown. This relies on placeTrees having
    * pushed holeBackground first and flagSprite second, so two sprites means the flag is present.
    * holeFace must be non-null, which is only true after a successful load.
    */
   public final void showFlag(byte flags) {
      if((flags & 1) != 0) {
         if(this.holeFace.spriteCount == 1) {
            this.holeFace.push(this.flagSprite);
         }
      } else if(this.holeFace.spriteCount == 2) {
         this.holeFace.pop();
      }

   }

   /**
    * Finds the point on segment start→end closest to the hole, with t = dot(hole − start, d) /
    * |d|² kept as projection.x / projection.y. The test accepts only a non-zero |d|² with 0 ≤
    * numerator ≤ |d|², so 0 ≤ t ≤ 1. For example, start (0,0,0), end (10,0,0) and hole (4,0,3)
    * give 40/100 and the point (4,0,0).
    */
   public final boolean snapToLine(Vector3 start, Vector3 end, Vector3 result) {
      this.scratchA.x = end.x - start.x;
      this.scratchA.y = end.y - start.y;
      this.scratchA.z = end.z - start.z;
      this.projection.x = (this.holePosition.x - start.x) * this.scratchA.x + (this.holePosition.y - start.y) * this.scratchA.y + (this.holePosition.z - start.z) * this.scratchA.z;
      this.projection.y = this.scratchA.x * this.scratchA.x + this.scratchA.y * this.scratchA.y + this.scratchA.z * this.scratchA.z;
      if(this.projection.y != 0 && (this.projection.x >= 0 || this.projection.y <= 0) && (this.projection.x <= 0 || this.projection.y >= 0) && this.projection.y >= this.projection.x) {
         this.scratchB.x = start.x + this.scratchA.x * this.projection.x / this.projection.y;
         this.scratchB.y = start.y + this.scratchA.y * this.projection.x / this.projection.y;
         this.scratchB.z = start.z + this.scratchA.z * this.projection.x / this.projection.y;
         // The point must be under 16 units from aimPoint in 3D and within 277 in the converted
         // horizontal metric. In the example above, aimPoint (4,16,3) gives 0 + 256 + 9 = 265, so
         // the point is rejected.
         if(distanceSq(this.aimPoint, this.scratchB) < 256 && distanceSqXZ(this.aimPoint, this.scratchB) <= 277) {
            result.copyFrom(this.scratchB);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Delegates to the face intersection against the current camera's scene; the callers in this
    * class treat null as no hit.
    */
   public final ItemStack hitTest(SessionState query) {
      return SoftRasterizer.intersectFace(this.camera, query);
   }

   /**
    * backgroundImage and loadedName are kept, so loadBackground can reuse the image for the next
    * hole on the same course.
    */
   private final void reset() {
      this.state = 0;
      this.treePositions = null;
      this.treeSprites = null;
      this.holeFace = null;
      this.specialFace = null;
      this.camera = null;
   }

   /**
    * Returns codes 1 to 10, or 0 for any other name. loadTerrain rejects 0, treats 8 and 9 as the
    * special face, and placeTrees grows sprites on faces whose material status is 7.
    */
   private static byte terrainCode(String name) {
      if(name.equals("fairway_a")) {
         return 2;
      } else if(name.equals("water")) {
         return 8;
      } else if(name.equals("trees")) {
         return 7;
      } else if(name.equals("green")) {
         return 3;
      } else if(name.equals("sandtrap")) {
         return 5;
      } else if(name.equals("sandtrap_outer")) {
         return 6;
      } else if(name.equals("rough")) {
         return 4;
      } else if(name.equals("tee")) {
         return 1;
      } else if(name.equals("cliff")) {
         return 9;
      } else {
         return (byte)(name.equals("desert")?10:0);
      }
   }

   /**
    * Data layout: three signature bytes, then a 16-bit vertex count, then vertices, then texture
    * names, then triangle groups, then a 24-byte tee/hole block, then trees. All 16-bit values are
    * little-endian. A wrong signature returns null, which step() turns into failure.
    */
   private final Scene loadTerrain(String course, String holeFile, int teeIndex) {
      int offset = 0;
      short[] coords = new short[]{0, 0, 0};
      this.camera = new BoundsHolder();
      String prefix = course != null && course.length() != 0?new StringBuffer().append(course).append("/").toString():"";
      String path = new StringBuffer().append(prefix).append(holeFile).toString();
      byte[] data = PakStore.loadPak(path);
      if(data[0] == 72 && data[1] == 71 && data[2] == 79) {
         offset += 3;
         int vertexCount = data[3] & 255 | (data[4] & 255) << 8;
         offset += 2;
         RecordPointTable vertices = new RecordPointTable(vertexCount);
         if(vertexCount >= 3) {
            for(int vertex = 0; vertex < vertexCount; ++vertex) {
               // Each coordinate is a signed little-endian 16-bit value. The low byte goes to bits
               // 16–23 and the high byte to bits 24–31, and the arithmetic shift right by 16
               // sign-extends. For example, bytes FE FF give -2.
               coords[0] = (short)(((data[offset] & 255) << 16 | (data[offset + 1] & 255) << 24) >> 16);
               coords[1] = (short)(((data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24) >> 16);
               coords[2] = (short)(((data[offset + 4] & 255) << 16 | (data[offset + 5] & 255) << 24) >> 16);
               offset += 6;
               vertices.setRecord(vertex, coords[0], coords[1], coords[2]);
            }

            int textureCount = data[offset] & 255 | (data[offset + 1] & 255) << 8;
            offset += 2;
            Bitmap[] textures = new Bitmap[textureCount];
            String[] terrainNames = new String[textureCount];

            for(int texture = 0; texture < textureCount; ++texture) {
               byte nameLength = data[offset];
               ++offset;
               terrainNames[texture] = new String(data, offset, nameLength);
               offset += nameLength;
               // Two names are served by other textures: green uses tee.raw and desert uses
               // sandtrap.raw. Every other name maps to name + ".raw".
               String textureName = terrainNames[texture].equals("green")?"tee.raw":(terrainNames[texture].equals("desert")?"sandtrap.raw":(new StringBuffer()).append(terrainNames[texture]).append(".raw").toString());
               textures[texture] = this.renderer.loadTexture(textureName);
            }

            int groupCount = data[offset] & 255 | (data[offset + 1] & 255) << 8;
            offset += 2;
            Scene scene = new Scene(vertices, groupCount);

            for(int group = 0; group < groupCount; ++group) {
               Binding material = null;
               ShortArray indices = null;
               byte terrainIndex = data[offset];
               ++offset;
               byte terrain;
               if((terrain = terrainCode(terrainNames[terrainIndex])) == 0) {
                  throw new RuntimeException("Null terrain in 3d data");
               }

               int triangleCount = data[offset] & 255 | (data[offset + 1] & 255) << 8;
               offset += 2;
               // A group with no triangles gets no material or index array, so its face is built
               // with both null.
               if(triangleCount > 0) {
                  (material = new Binding()).status = terrain;
                  material.request = textures[terrainIndex];
                  indices = new ShortArray(triangleCount * 3);
               }

               for(int triangle = 0; triangle < triangleCount; ++triangle) {
                  short first;
                  short second;
                  short third;
                  // Index width depends on vertex count: 8, 9 or 10 bits per index.
                  if(vertexCount <= 256) {
                     first = (short)(data[offset] & 255);
                     second = (short)(data[offset + 1] & 255);
                     third = (short)(data[offset + 2] & 255);
                     offset += 3;
                  } else if(vertexCount <= 512) {
                     // For 257 to 512 vertices, the fourth byte holds bit 8 of each index: bit 0
                     // for the first, bit 1 for the second, bit 2 for the third. For example, a
                     // low byte of 3 with a fourth byte of 1 gives a first index of 259.
                     first = (short)(data[offset] & 255 | (data[offset + 3] & 1) << 8);
                     second = (short)(data[offset + 1] & 255 | (data[offset + 3] & 2) << 7);
                     third = (short)(data[offset + 2] & 255 | (data[offset + 3] & 4) << 6);
                     offset += 4;
                  } else {
                     if(vertexCount > 1024) {
                        throw new RuntimeException("Out of range vertex count!");
                     }

                     // For up to 1024 vertices, each index takes two high bits from the fourth
                     // byte, at bits 0–1, 2–3 and 4–5 in that order.
                     first = (short)(data[offset] & 255 | (data[offset + 3] & 3) << 8);
                     second = (short)(data[offset + 1] & 255 | (data[offset + 3] & 12) << 6);
                     third = (short)(data[offset + 2] & 255 | (data[offset + 3] & 48) << 4);
                     offset += 4;
                  }

                  indices.setValue(triangle * 3, first);
                  indices.setValue(triangle * 3 + 1, second);
                  indices.setValue(triangle * 3 + 2, third);
               }

               ItemStack face = new ItemStack(scene, indices, material);
               // Only the first water or cliff group is held back; any later one is added in file
               // order like the other groups.
               if(terrain != 9 && terrain != 8) {
                  scene.addSlot(face);
               } else if(null == this.specialFace) {
                  this.specialFace = face;
               } else {
                  scene.addSlot(face);
               }
            }

            // The held-back face is added after all other groups, so it is always the last slot
            // when present.
            if(null != this.specialFace) {
               scene.addSlot(this.specialFace);
            }

            this.camera.scene = scene;
            // Only the upper bound is clamped. Entries 0–2 of the block are tee points and entries
            // 3–5 are hole points, each an (x, z) pair. For example, teeIndex 1 reads the tee from
            // offset+4 and the hole from offset+16.
            if(teeIndex > 2) {
               teeIndex = 2;
            }

            // Only x and z are read here. The heights are set when layoutCourse snaps these points
            // onto the terrain.
            this.teePosition.x = ((data[offset + teeIndex * 4] & 255) << 16 | (data[offset + teeIndex * 4 + 1] & 255) << 24) >> 16;
            this.teePosition.z = ((data[offset + teeIndex * 4 + 2] & 255) << 16 | (data[offset + teeIndex * 4 + 3] & 255) << 24) >> 16;
            this.holePosition.x = ((data[offset + (teeIndex + 3) * 4] & 255) << 16 | (data[offset + (teeIndex + 3) * 4 + 1] & 255) << 24) >> 16;
            this.holePosition.z = ((data[offset + (teeIndex + 3) * 4 + 2] & 255) << 16 | (data[offset + (teeIndex + 3) * 4 + 3] & 255) << 24) >> 16;
            offset += 24;
            int treeCount = data[offset] & 255;
            ++offset;
            if(treeCount > 0) {
               // The count is capped at 128, and the offset only moves past the entries that are
               // actually read.
               if(treeCount > 128) {
                  treeCount = 128;
               }

               this.treeSprites = new Viewpoint[treeCount];
               this.treePositions = new Point2[treeCount];

               for(int tree = 0; tree < treeCount; ++tree) {
                  this.treePositions[tree] = new Point2();
                  // Trees are stored as (x, z) pairs, with z kept in the Point2's y field.
                  this.treePositions[tree].x = ((data[offset] & 255) << 16 | (data[offset + 1] & 255) << 24) >> 16;
                  this.treePositions[tree].y = ((data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24) >> 16;
                  offset += 4;
               }
            }

            return scene;
         } else {
            throw new RuntimeException("Vertex list has less than 3 vertices");
         }
      } else {
         return null;
      }
   }

   /**
    * Computes one unit normal per triangle, keeps only distinct ones, and stores a normal index
    * per triangle in face.normalIndices.
    */
   private final void buildNormals(Scene scene) {
      Vector3 normal = new Vector3();
      Triplet packed = new Triplet();
      Vector3 edgeA = new Vector3();
      Vector3 edgeB = new Vector3();
      int normalCount = 0;
      RecordPointTable vertices = scene.source;

      for(int slot = 0; slot < scene.slotCount(); ++slot) {
         ItemStack face = scene.getSlot(slot);
         ShortArray indices = face.ids;
         int triangleCount = indices.size() / 3;
         ShortArray normalIndices = new ShortArray(triangleCount);

         for(int triangle = 0; triangle < triangleCount; ++triangle) {
            this.scratchA.copyFrom(vertices.getRecord(indices.getValue(triangle * 3)));
            this.scratchB.copyFrom(vertices.getRecord(indices.getValue(triangle * 3 + 1)));
            this.scratchC.copyFrom(vertices.getRecord(indices.getValue(triangle * 3 + 2)));

            // Each loop moves one corner halfway along its edge until the x and z gaps are within
            // tolerance. The corner stays on the original edge line, so the triangle stays in its
            // own plane and the normal direction is unchanged; only the size of the cross product
            // shrinks.
            while(Math.abs(this.scratchA.x - this.scratchB.x) > tolerance || Math.abs(this.scratchA.z - this.scratchB.z) > tolerance) {
               this.scratchA.x = this.scratchA.x + this.scratchB.x >> 1;
               this.scratchA.y = this.scratchA.y + this.scratchB.y >> 1;
               this.scratchA.z = this.scratchA.z + this.scratchB.z >> 1;
            }

            while(Math.abs(this.scratchB.x - this.scratchC.x) > tolerance || Math.abs(this.scratchB.z - this.scratchC.z) > tolerance) {
               this.scratchB.x = this.scratchB.x + this.scratchC.x >> 1;
               this.scratchB.y = this.scratchB.y + this.scratchC.y >> 1;
               this.scratchB.z = this.scratchB.z + this.scratchC.z >> 1;
            }

            while(Math.abs(this.scratchC.x - this.scratchA.x) > tolerance || Math.abs(this.scratchC.z - this.scratchA.z) > tolerance) {
               this.scratchC.x = this.scratchC.x + this.scratchA.x >> 1;
               this.scratchC.y = this.scratchC.y + this.scratchA.y >> 1;
               this.scratchC.z = this.scratchC.z + this.scratchA.z >> 1;
            }

            edgeA.copyFrom(this.scratchC);
            edgeB.copyFrom(this.scratchA);
            edgeA.subtract(this.scratchB);
            edgeB.subtract(this.scratchB);
            // The cross product of (C−B) and (A−B) is shifted right by 3, and the components below
            // are scaled to length 8192 by dividing by sqrt1024 of the squared length plus one.
            normal.x = edgeA.y * edgeB.z - edgeA.z * edgeB.y >> 3;
            normal.y = edgeA.z * edgeB.x - edgeA.x * edgeB.z >> 3;
            normal.z = edgeA.x * edgeB.y - edgeA.y * edgeB.x >> 3;
            int length;
            if((length = TrigMath.sqrt1024(normal.x * normal.x + normal.y * normal.y + normal.z * normal.z)) > 0) {
               ++length;
               packed.valueA = (short)((normal.x << 13) / length);
               packed.valueB = (short)((normal.y << 13) / length);
               packed.valueC = (short)((normal.z << 13) / length);
            } else {
               packed.valueA = 0;
               packed.valueB = 255;
               packed.valueC = 0;
            }

            // Reuse an identical normal if one was already stored.
            int existing;
            for(existing = 0; existing < normalCount; ++existing) {
               if(this.surfaceNormals[existing].sameAs(packed)) {
                  normalIndices.setValue(triangle, (short)existing);
                  break;
               }
            }

            // existing only reaches normalCount when the search found no match.
            if(existing >= normalCount) {
               // a bumpier mesh than the table holds: make it twice as long
               if(normalCount == this.surfaceNormals.length) {
                  Triplet[] grown = new Triplet[normalCount << 1];
                  System.arraycopy(this.surfaceNormals, 0, grown, 0, normalCount);
                  for(int index = normalCount; index < grown.length; ++index) {
                     grown[index] = new Triplet();
                  }
                  this.surfaceNormals = grown;
               }
               this.surfaceNormals[normalCount].copyFrom(packed);
               normalIndices.setValue(triangle, (short)normalCount);
               ++normalCount;
            }
         }

         face.normalIndices = normalIndices;
      }

      // The final table holds only the distinct normals in use, in first-seen order, so normal
      // indices assigned above stay valid.
      RecordTable normals = new RecordTable(normalCount);

      for(int index = 0; index < normals.size(); ++index) {
         Triplet stored = this.surfaceNormals[index];
         normals.setRecord(index, stored.valueA, stored.valueB, stored.valueC);
      }

      scene.normals = normals;
   }

   /**
    * Gives each vertex one shade from the average valueC of every triangle that uses it, across
    * all slots. The work grows with vertices times triangles.
    */
   private static void computeShading(Scene scene) {
      int vertexCount = scene.source.size();
      PairTable shades = new PairTable(vertexCount);
      ShortPair pair = new ShortPair();
      RecordTable normals = scene.normals;

      for(int vertex = 0; vertex < vertexCount; ++vertex) {
         pair.first = 0;
         int shade = 0;
         int count = 0;

         for(int slot = 0; slot < scene.slotCount(); ++slot) {
            ItemStack face = scene.getSlot(slot);
            ShortArray indices = face.ids;
            ShortArray normalIndices = face.normalIndices;

            for(int index = 0; index < indices.size(); index += 3) {
               if(indices.getValue(index) == vertex || indices.getValue(index + 1) == vertex || indices.getValue(index + 2) == vertex) {
                  shade += normals.getRecord(normalIndices.getValue(index / 3)).valueC;
                  ++count;
               }
            }
         }

         if(count > 0) {
            // For example, two triangles with valueC 20 and 40 give 100 − 60·3/2 = 10. A vertex
            // used by no triangle keeps shade 0, which is then clamped.
            shade = 100 - shade * 3 / count;
         }

         // Shades are clamped to the range 8 to 248.
         if(shade < 8) {
            shade = 8;
         }

         if(shade > 248) {
            shade = 248;
         }

         pair.second = (short)shade;
         shades.setPair(vertex, pair.first, pair.second);
      }

      for(int slot = 0; slot < scene.slotCount(); ++slot) {
         ItemStack face = scene.getSlot(slot);
         ShortArray indices = face.ids;
         // Binds each face's material to the shared shade table together with that face's indices.
         face.material.bind(shades, indices);
      }

   }

   /**
    * Snaps the hole and tee onto the terrain, aims the perspective camera from the tee toward the
    * hole, fits the overhead mapper to the scene bounds, and sizes the map rectangle.
    */
   private final void layoutCourse() {
      this.hitQuery.options.copyFrom(this.holePosition);
      // If nothing lies under the hole, holeFace stays null; placeTrees then fails and step()
      // reports -1.
      if((this.holeFace = SoftRasterizer.intersectFace(this.camera, this.hitQuery)) != null) {
         this.holePosition.copyFrom(this.hitQuery.options);
         // Makes room for the two sprites placeTrees pushes: the background first, then the flag.
         this.holeFace.allocate(2, false);
      }

      this.hitQuery.options.copyFrom(this.teePosition);
      if(SoftRasterizer.intersectFace(this.camera, this.hitQuery) != null) {
         this.teePosition.copyFrom(this.hitQuery.options);
      }

      this.aimPoint.copyFrom(this.holePosition);
      this.aimPoint.y += 16;
      this.camera.owner = this.transform;
      this.transform.setAnchor(this.renderer.clip, this.renderer.clip.height * 3 / 2, this.renderer.clip.height);
      this.transform.setOrigin(TrigMath.toFixed4(this.teePosition.x), TrigMath.toFixed4(this.teePosition.y), TrigMath.toFixed4(this.teePosition.z));
      this.transform.setNearPlane(TrigMath.toFixed(1));
      this.transform.setFocalLength(TrigMath.toFixed(1));
      // The yaw is atan2(dx, dz) from tee to hole, with no pitch.
      this.transform.setRotation(TrigMath.atan2(this.holePosition.x - this.teePosition.x, this.holePosition.z - this.teePosition.z), 0);
      // The overhead origin sits over the centre of the bounds in x and z, toFixed(100) above the
      // highest point.
      this.rotation.setOrigin(TrigMath.toFixed4((this.camera.getMin().x + this.camera.getMax().x) / 2), TrigMath.toFixed4(this.camera.getMax().y + TrigMath.toFixed(100)), TrigMath.toFixed4((this.camera.getMin().z + this.camera.getMax().z) / 2));
      // Takes the larger of two extent-based scales, each weighted by its share of width+height.
      // For example, an x-extent of 1000 and a z-extent of 500 on a 176×208 clip give 1000·176/384
      // = 458, then ·2.71 = 1241; and 500·208/384 = 270, then ·6.417 = 1732. The scale used is
      // 1732.
      int scale = TrigMath.fromFixedAlt(this.camera.getMax().x - this.camera.getMin().x) * this.renderer.clip.width / (this.renderer.clip.width + this.renderer.clip.height) * 2710 / 1000;
      int depthScale;
      if((depthScale = TrigMath.fromFixedAlt(this.camera.getMax().z - this.camera.getMin().z) * this.renderer.clip.height / (this.renderer.clip.width + this.renderer.clip.height) * 6417 / 1000) > scale) {
         scale = depthScale;
      }

      this.rotation.setScale(TrigMath.toFixed(scale));
      this.rotation.setAnchor(this.renderer.clip, this.renderer.clip.height, this.renderer.clip.height);
      this.rotation.setFocalLength(TrigMath.toFixed(4));
      this.rotation.setRotation(TrigMath.toFixed2(90), TrigMath.toFixed2(90));
      ClipRect viewport = this.renderer.viewport;
      // On a 176×208 viewport this gives width 47, x 128 (flush right with a one-pixel margin), y
      // 16 and height 156.
      this.clipWidth = viewport.width * 27 / 100;
      this.clipX = viewport.width - this.clipWidth - 1;
      this.clipY = viewport.height * 8 / 100;
      this.clipHeight = viewport.height * 75 / 100;
   }

   /**
    * Adds sprites to the scene: one per triangle of every status-7 face, one for each tree
    * position listed in the hole data, and the hole background and flag. It fails when no scene or
    * hole face exists, or when the first tree texture cannot be loaded.
    */
   private final boolean placeTrees(String course) {
      if(this.camera != null && this.holeFace != null) {
         Scene scene = this.camera.scene;
         if(null == scene) {
            return false;
         } else {
            if(course != null && course.length() != 0) {
               new StringBuffer().append(course).append("/").toString();
            }

            Bitmap[] treeTextures = new Bitmap[1];
            RecordPointTable vertices = scene.source;
            Point2 seed;
            (seed = new Point2()).y = vertices.size();

            for(int slot = 0; slot < scene.slotCount(); ++slot) {
               ItemStack face = scene.getSlot(slot);
               if(face.material.status == 7) {
                  ShortArray indices = face.ids;
                  int indexCount = indices.size();
                  face.allocate(indexCount / 3, true);

                  for(int index = 0; index < indexCount; index += 3) {
                     // index / 3 % 1 is always 0, so only slot 0 of treeTextures is used and only
                     // tree0.raw is requested.
                     if(null == treeTextures[index / 3 % 1]) {
                        String textureName = new StringBuffer().append("tree").append(index / 3 % 1).append(".raw").toString();
                        treeTextures[index / 3 % 1] = this.renderer.loadTexture(textureName);
                        if(null == treeTextures[index / 3 % 1]) {
                           return false;
                        }
                     }

                     Bitmap texture = treeTextures[index / 3 % 1];
                     this.scratchA.copyFrom(vertices.getRecord(indices.getValue(index)));
                     this.scratchB.copyFrom(vertices.getRecord(indices.getValue(index + 1)));
                     this.scratchC.copyFrom(vertices.getRecord(indices.getValue(index + 2)));
                     this.centroid.x = (this.scratchA.x + this.scratchB.x + this.scratchC.x) / 3;
                     this.centroid.y = (this.scratchA.y + this.scratchB.y + this.scratchC.y) / 3;
                     this.centroid.z = (this.scratchA.z + this.scratchB.z + this.scratchC.z) / 3;
                     TrigMath.nextSeed(seed);
                     // Each size is a base value plus the seed's x modulo a span: toFixed(10) plus
                     // a share of toFixed(4) for height, and toFixed(7) plus a share of toFixed(1)
                     // for width.
                     int height = TrigMath.toFixed(10) + seed.x % TrigMath.toFixed(4);
                     TrigMath.nextSeed(seed);
                     int width = TrigMath.toFixed(7) + seed.x % TrigMath.toFixed(1);
                     Viewpoint sprite;
                     (sprite = new Viewpoint(texture)).setView(this.centroid, (short)50, (short)100, width, height, true);
                     face.push(sprite);
                  }
               }
            }

            if(null != this.treePositions) {
               for(short tree = 0; tree < this.treePositions.length; tree = (short)(tree + 1)) {
                  // The stored (x, z) pair becomes the probe, and the hit point written back into
                  // options is where the sprite is placed.
                  this.hitQuery.options.x = this.treePositions[tree].x;
                  this.hitQuery.options.z = this.treePositions[tree].y;
                  ItemStack hit = SoftRasterizer.intersectFace(this.camera, this.hitQuery);
                  if(null != hit) {
                     // A hit face that has no sprite storage yet gets room for two.
                     if(hit.stack == null) {
                        hit.allocate(2, true);
                     }

                     String textureName = new StringBuffer().append("tree").append(tree % 1).append(".raw").toString();
                     treeTextures[tree % 1] = this.renderer.loadTexture(textureName);
                     TrigMath.nextSeed(seed);
                     int height = TrigMath.toFixed(10) + seed.x % TrigMath.toFixed(4);
                     TrigMath.nextSeed(seed);
                     int width = TrigMath.toFixed(7) + seed.x % TrigMath.toFixed(1);
                     this.treeSprites[tree] = new Viewpoint(treeTextures[tree % 1]);
                     this.treeSprites[tree].setView(this.hitQuery.options, (short)50, (short)100, width, height, true);
                     hit.push(this.treeSprites[tree]);
                  }
               }

               // The tree arrays are consumed here and cleared, so a later step() stage cannot
               // place these trees again.
               this.treeSprites = null;
               this.treePositions = null;
            }

            this.flagSprite.setView(this.holePosition, (short)6, (short)100, TrigMath.fromFixed12(4260) + 8, TrigMath.fromFixed(512), true);
            this.holeBackground.setView(this.holePosition, (short)50, (short)85, 5, 3, false);
            this.holeIcon.setView(this.holePosition, (short)50, (short)50, 8, 8, true);
            // This order matters: showFlag treats a sprite count of 2 as meaning the flag is
            // present.
            this.holeFace.push(this.holeBackground);
            this.holeFace.push(this.flagSprite);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Loads the course background unless the same course was loaded last. If no course image
    * exists, it keeps any image already held, or falls back to peb.png with no course. On success,
    * it records the course name and the band colour index.
    */
   private final boolean loadBackground(String course, String holeFile) {
      if(HoleRenderer.loadedName != null && HoleRenderer.loadedName.equals(course)) {
         return true;
      } else {
         // The name drops the extension and the two characters before it. For example, abc12.dat
         // gives lastIndexOf('.') = 5, substring(0, 3) = abc, and so abc.png.
         byte[] data = PakStore.load(course, new StringBuffer().append(holeFile.substring(0, holeFile.lastIndexOf(46) - 2)).append(".png").toString());
         if(null == data) {
            // This path returns success without updating loadedName or courseType, so the next
            // call tries the course image again.
            if(null != this.backgroundImage) {
               return true;
            }

            data = PakStore.load(null, "peb.png");
            if(null == data) {
               return false;
            }
         }

         try {
            this.backgroundImage = Image.createImage(data, 0, data.length);
         } catch (Exception e) {
            return false;
         }

         HoleRenderer.loadedName = course;
         byte type;
         if("bay".equals(HoleRenderer.loadedName)) {
            type = 1;
         } else if("pin".equals(HoleRenderer.loadedName)) {
            type = 2;
         } else if("saw".equals(HoleRenderer.loadedName)) {
            type = 3;
         } else if("sco".equals(HoleRenderer.loadedName)) {
            type = 4;
         } else if("tor".equals(HoleRenderer.loadedName)) {
            type = 5;
         } else {
            type = 0;
         }

         courseType = type;
         return true;
      }
   }

   /**
    * Squared horizontal distance, with each coordinate converted by TrigMath.toFixedAlt before
    * subtracting; y is ignored.
    */
   private static int distanceSqXZ(Vector3 from, Vector3 to) {
      return (TrigMath.toFixedAlt(to.x) - TrigMath.toFixedAlt(from.x)) * (TrigMath.toFixedAlt(to.x) - TrigMath.toFixedAlt(from.x)) + (TrigMath.toFixedAlt(to.z) - TrigMath.toFixedAlt(from.z)) * (TrigMath.toFixedAlt(to.z) - TrigMath.toFixedAlt(from.z));
   }

   /**
    * Squared 3D distance in raw coordinate units, with no conversion.
    */
   private static int distanceSq(Vector3 from, Vector3 to) {
      return (to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y) + (to.z - from.z) * (to.z - from.z);
   }
}
