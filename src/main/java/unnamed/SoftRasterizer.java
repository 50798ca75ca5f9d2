package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws palette-indexed textured triangles and sprites into an int pixel buffer the size of the
 * viewport. flush copies that buffer onto an image.
 */
public final class SoftRasterizer {
	/*
	 * Current clipping rectangle and the full viewport it is reset to
	 */
	public final ClipRect clip = new ClipRect();
	public final ClipRect viewport = new ClipRect();
	
	/*
	 * Palette as ARGB colours and the index of the transparent colour
	 */
	private int[] palette = null;
	private byte transparentIndex = 0;
	
	/*
	 * The texture lookup table, where loaded textures are kept
	 */
	private final Hashtable textureCache;
	
	/*
	 * Current state for this renderer
	 */	
	private BoundsHolder frameState = null;
	private final Depth[] pendingFaces;
	private int pendingCount = 0;
	/**
	 * This table is shared by every instance and refilled by each constructor call. It is indexed
	 * with seed & 127, so its length must stay 128.
	 */
	private static final int[] noiseTable = new int[128];
	private int seed = 0;
	private int renderFlags = 0;
	
	/*
	 * Scratch buffers holding the screen vertices of a near plane clipped triangle
	 */
	private static final Point2[] spanVertices = {
		new Point2(), new Point2(), new Point2(), 
		new Point2(), new Point2(), new Point2()
	};
	// texture co-ordinate counterparts
	private static final ShortPair[] spanMappings = {
		new ShortPair(), new ShortPair(), new ShortPair(), 
		new ShortPair(), new ShortPair(), new ShortPair()
	};
	
	/*
	 * Faces that are given the extreme depths when the scene is depth sorted
	 */
	private ItemStack frontFace = null;
	private ItemStack backFace = null;
	
	/*
	 * Some local state caches for optimum performance and code size
	 */
	public Binding overrideTexture = null;
	/**
	 * These scratch objects, like the span buffers above, are static and shared by all instances.
	 * Only one render or intersectFace call may use them at a time.
	 */
	private static final Vector3 edgeVertexA = new Vector3();
	private static final Vector3 edgeVertexB = new Vector3();
	private static final Vector3 edgeVertexC = new Vector3();
	private static final Point2 splitLeft = new Point2();
	private static final Point2 splitRight = new Point2();
	private static final short[] faceIndices = new short[3];
	private static final short[] faceUvIndices = new short[3];
	
	/*
	 * Raw rendering surfaces and graphics to use for J2ME blitting
	 */
	private final Image backBuffer;
	public final Graphics offscreenGraphics;
	private final int[] pixels;
	public final int offsetX;
	public final int offsetY;
	
	/*
	 * Local ClipRect object for comparison without the overhead of creating one
	 */
	private final ClipRect tmpRect = new ClipRect();
	
	/*
	 * Public constructor
	 */
	public SoftRasterizer(String palPath, int x, int y, int width, int height, int faceCount, byte tableSize) {
		// calculate the dimensions for this object
		this.viewport.set(0, 0, width, height, width);
		this.clip.copyFrom(this.viewport);
		
		// position at which the back buffer is drawn
		this.offsetX = x;
		this.offsetY = y;
		
		// texture cache, pixel buffer and the face sorting buffer
		textureCache = new Hashtable(tableSize);
		// One int per pixel, row by row, with the viewport width as the stride.
		this.pixels = new int[width * height];
		// Depth sorting stores every face of a scene here. faceCount must be at least the slot
		// count of any scene rendered with flag 1.
		this.pendingFaces = new Depth[faceCount];
		
		// create the back buffer image and its graphics object
		backBuffer = Image.createImage(width, height);
		offscreenGraphics = backBuffer.getGraphics();
		
		// read the palette as defined in the data stream
		this.readPalette(PakStore.loadPak(palPath));
		
		// generate a set of random numbers
		Point2 cache = new Point2();
		for (int i = 0 ; i < SoftRasterizer.noiseTable.length ; i++) {
			TrigMath.nextSeed(cache);
			SoftRasterizer.noiseTable[i] = cache.x;
		}
	}
	
	/*
	 * This function attempts to load a texture or graphic from the given path. If the file has been
	 * loaded before, the entry is taken from the texture cache local to this renderer; otherwise
	 * PakStore loads the file and the result is stored in the cache.
	 */
	public final Bitmap loadTexture(String path) {
		// try to find the item in the internal cache
		Bitmap result = null;
		Bootstrap key = new Bootstrap();
		key.key = StringHash.hash(path);
		if (null != (result = (Bitmap) this.textureCache.get(key))) {
			return result;
		}
		
		// read the texture header to determine its width and height
		byte[] data = PakStore.loadPak(path);
		// Header bytes 5-6 and 7-8 hold the width and height as big-endian 16-bit values, and
		// texel indices start at byte 9. Bytes 0x01, 0x00 give 256.
		int textureWidth = (0x0000FF00 & data[5] << 8) | (0x000000FF & data[6]);
		int textureHeight = (0x0000FF00 & data[7] << 8) | (0x000000FF & data[8]);
		
		// load the texture using the Bitmap class and store in cache
		Bitmap t = new Bitmap((short)textureWidth, (short)textureHeight, data, 9);
		if (null == t) return null;
		this.textureCache.put(key, t);
		return t;
	}
	
	/*
	 * This function will read a palette from the binary stream 
	 */
	private int[] readPalette(byte[] data) {		
		// Byte 5 must be 0, otherwise the stream is rejected. RGB triples for 256 entries follow
		// from byte 7, so at least 775 bytes are read.
		if (data[5] != 0) {
			throw new RuntimeException("Palette data stream specified less than 256 colors");
		}
		
		// See if we can find an index that maps to 0xFF00FF, which will be our transparent color
		int[] result = this.palette;
		for (int i = 0 ; i < (256 * 3) ; i += 3) {
			int color = (0x00FF0000 & (data[5 + 2 + i] << 16)) | (0x0000FF00 & (data[5 + 2 + i + 1] << 8)) | (0x000000FF & data[5 + 2 + i + 2]);
			// The last entry equal to magenta wins. With no match, the index keeps its previous
			// value, which starts at 0.
			if (0xFF00FF == color) {
				this.transparentIndex = (byte)(i / 3);
			}
		}
		
		// Prepare the local palette and convert from RGB to ARGB while caching for quick lookup
		this.palette = new int[256];
		for (int i = 0 ; i < 256 ; i++) {
			this.palette[i] = 0xFF000000 | (0x00FF0000 & ((data[5 + 2 + i * 3] & 0xFF) << 16)) | (0x0000FF00 & ((data[5 + 2 + i * 3 + 1] & 0xFF) << 8)) | (0x000000FF & (data[5 + 2 + i * 3 + 2] & 0xFF));
		}
		// The transparent entry becomes 0 including alpha, so createRGBImage in flush treats those
		// pixels as fully transparent.
		this.palette[this.transparentIndex & 0xFF] = 0;
		return result;
	}
	
	/*
	 * This update function is used to change the clipping range for this buffer. The new clip is only
	 * applied if it lies entirely within the viewport; the returned value tells whether it was applied.
	 * Functions that call upon this method may need to call resetClip() after the call has been made
	 * to return the clipping range to its expected size.
	 */
	public final boolean setClip(int x, int y, int width, int height) {
		// first, check if the new clip is entirely enclosed within this buffer's clipping bounds
		this.tmpRect.set(x, y, width, height, width);
		if (!this.viewport.contains(this.tmpRect)) return false;
		// The stride stays the viewport width rather than the clip width, because rows are still
		// addressed in the full-size pixel buffer.
		this.clip.set(x, y, width, height, this.viewport.width);
		return true;
	}
	
	/*
	 * Restores the relevant clip rect to its original value (full buffer dimension values)
	 */
	public final void resetClip() {
		this.clip.copyFrom(this.viewport);
	}
	
	/*
	 * Draws the bitmap of a Viewpoint scaled to the given size at the given screen position, clipped
	 * to the current clip rect. Texels holding the transparent palette index are skipped. The position
	 * is moved onto the clip rect when it lies outside of it.
	 */
	public final void drawSprite(Viewpoint v, Point2 dp, short width, short height) {
		// prepare to texture map the polygon to the rasterized output
		int pu = 0, pv = 0;
		int w = width, h = height;
		byte transparentIndex = (byte) (this.transparentIndex & 0xFF);
		// Texture steps are 16.16 fixed point. A 32-texel-wide texture drawn 64 pixels wide gives
		// du 0x8000, half a texel per pixel. Width and height must be non-zero.
		int du = (v.world.width << 16) / w;
		int dv = (v.world.height << 16) / h;
		
		// clip the viewpoint properly for an overlap based on position
		if (dp.x < this.clip.x) {
			// A sprite ending left of the clip draws nothing. Otherwise pu skips the texels of the
			// columns that are cut off.
			if (dp.x + w < this.clip.x) return;
			pu = 0 + du * (this.clip.x - dp.x);
			w -= (this.clip.x - dp.x);
			// The caller's point is moved in place.
			dp.x = this.clip.x;
		}
		if (dp.y < this.clip.y) {
			if (dp.y + h < this.clip.y) return;
			pv = 0 + dv * (this.clip.y - dp.y);
			h -= (this.clip.y - dp.y);
			dp.y = this.clip.y;
		}
		
		// clip the vertex buffer to fit given its dimensions
		if (dp.x + w - 1 > this.clip.right) w = (this.clip.right - dp.x) + 1; 
		if (dp.y + h - 1 > this.clip.bottom) h = (this.clip.bottom - dp.y) + 1;
		
		// fill the internal pixel buffer relative to this viewpoint's visible dimensions
		for (int skip = this.clip.stride - w, p = ((dp.y * this.clip.stride) + dp.x), y1=0; y1<h; p += skip, y1++, pv += dv) {
			for (int x1=0, u = pu, v1 = pv; x1<w; ++x1, ++p, u += du) {
				byte index = 0;
				// check if there is a texture index at the current u, v coordinate for this polygon
				if ((index = v.world.pixels[(v.world.width * (v1 >> 16)) + (u >> 16)]) == transparentIndex) {
					continue;
				}
				// The byte index is masked because Java bytes are signed.
				this.pixels[p] = this.palette[index & 0xFF];
			}
		}
	}
	
	/*
	 * Renders the scene of the given owner. The two given faces get the extreme depths when the faces
	 * are depth sorted. Flag 1 enables depth sorting, flag 2 uses the override texture for every face
	 * and flag 4 skips the sprites.
	 */
	public final void renderModel(BoundsHolder owner, ItemStack front, ItemStack back, int flags) {
		// prepare some variables that we'll need for the draw operation at hand, then draw the model
		this.seed = owner.owner.projected.x;
		// The noise sequence for this frame starts at the owner's projected x.
		this.frontFace = front;
		this.backFace = back;
		this.renderFlags = flags;
		this.frameState = owner;
		this.renderBranch(this.frameState.scene);
		
		// clear all cached variables
		this.frontFace = null;
		this.backFace = null;
		this.renderFlags = 0;
		this.frameState = null;
		// The override texture is cleared after every call, so it must be set again before each
		// render that passes flag 2.
		this.overrideTexture = null;
	}
	
	/*
	 * Initialize the whole pixel buffer with a given value
	 */
	public final void fillPixels(int value) {
		// fill the buffer by repeatedly doubling the filled part with System.arraycopy
		this.pixels[0] = value;
		// Each copy doubles the filled prefix, and the last copy fills the remainder. For 10
		// pixels, 1, 2, 4 and then 8 are filled, followed by 2 more. The buffer needs at least two
		// pixels, since the first copy writes index 1.
		int i = 1;
		do {
			System.arraycopy(this.pixels, 0, this.pixels, i, i);
			i <<= 1;
		} while (this.pixels.length > (i << 1));
		System.arraycopy(this.pixels, 0, this.pixels, i, this.pixels.length - i);
	}
	
	/*
	 * Finally, the flush function. Copies the pixel buffer onto the back buffer image.
	 */
	public final void flush() {
		// With alpha processing on, pixels holding 0 leave the back buffer's existing content
		// visible.
		this.offscreenGraphics.drawImage(Image.createRGBImage(this.pixels, this.viewport.width, this.viewport.height, true), 0, 0, 0);
	}
	
	/*
	 * Draws the back buffer onto the given graphics at this renderer's offset
	 */
	public final void paint(Graphics g) {
		g.drawImage(this.backBuffer, this.offsetX, this.offsetY, 0);
	}
	
	/*
	 * Finds the face of the owner's scene that contains the position held by the given state, tested
	 * on the XZ plane. On a hit the height at that position is solved from the face normal and stored
	 * in the state together with the normal and the face status, and the face is returned. Returns
	 * null when no face contains the position.
	 */
	public static ItemStack intersectFace(BoundsHolder owner, SessionState restore) {
		// disable the collision
		restore.mode = 0;
		
		// store some temporary variables that we'll need for spatial collision
		Triplet[] records = owner.scene.source.records;
		ItemStack encased = null;
		
		// Faces are tested in slot order and the first containing triangle wins. On a miss, mode
		// stays 0 and the other fields of restore are left unchanged.
		for (int slotCount = owner.scene.slots.length, i = 0; i < slotCount; i++) {		
			encased = owner.scene.slots[i];
			
			// skip faces whose bounds don't contain the position
			if (restore.options.x > encased.max.x || restore.options.x < encased.min.x
			  || restore.options.z > encased.max.z || restore.options.z < encased.min.z) continue;
			
			// test every triangle of this face
			int idCount = encased.ids.values.length;
			short[] ids = encased.ids.values;
			for(int k1 = 0; k1 < idCount; k1 += 3) {
				// Only X and Z decide the hit. A point exactly on an edge counts as inside, since
				// only a strict > rejects. Triangles must wind the way these tests expect.
				edgeVertexA.copyFrom(records[ids[k1]]);
				edgeVertexB.copyFrom(records[ids[k1+1]]);
				edgeVertexC.copyFrom(records[ids[k1+2]]);
				
				// the position must lie on the inner side of all three edges
				if ((edgeVertexA.x - edgeVertexC.x) * (restore.options.z - edgeVertexC.z) > (edgeVertexA.z - edgeVertexC.z) * (restore.options.x - edgeVertexC.x)
				  || (edgeVertexB.x - edgeVertexA.x) * (restore.options.z - edgeVertexA.z) > (edgeVertexB.z - edgeVertexA.z) * (restore.options.x - edgeVertexA.x)
				  || (edgeVertexC.x - edgeVertexB.x) * (restore.options.z - edgeVertexB.z) > (edgeVertexC.z - edgeVertexB.z) * (restore.options.x - edgeVertexB.x)) {
					continue;
				}
				
				// finally, this is technically an intersection over X, now solve for the linear equation to determine Y
				short n_id = encased.normalIndices.values[k1 / 3];
				Triplet storedNormal = owner.scene.normals.records[n_id];
				// With A made relative to the position, the plane through A gives y = (nA*(Ax-x) +
				// nB*Ay + nC*(Az-z)) / nB. Four extra bits are kept through the division and then
				// dropped. valueB must be non-zero.
				edgeVertexA.x -= restore.options.x;
				edgeVertexA.z -= restore.options.z;
				restore.options.y = storedNormal.valueA * (edgeVertexA.x << 4) + storedNormal.valueB * (edgeVertexA.y << 4) + storedNormal.valueC * (edgeVertexA.z << 4);
				restore.options.y /= storedNormal.valueB;
				restore.options.y >>= 4;
				// store the normal and the status of the hit face
				restore.normal.copyFrom(storedNormal);
				restore.mode = encased.material.status;
				return encased;
			}
		}
		
		return null;
	}
	
	/*
	 * Transforms and projects every vertex of the scene, then draws its faces, depth sorted when
	 * flag 1 is set and in scene order otherwise.
	 */
	private final void renderBranch(Scene branch) {
		// collect data local to this case in regards to the pixel solution
		RecordPointTable source = branch.source;
		Triplet[] srcFaces = source.records;
		Vector3[] cache = source.points;
		Camera model = this.frameState.owner;
		
		int i = 0;
		int itemCount = branch.slots.length;
		
		// transform and project every vertex of the scene
		for (i = 0 ; i < source.records.length ; i++) {
			// After this loop the points cache holds screen coordinates rather than camera space,
			// and drawPolygon relies on that.
			model.projectRef(srcFaces[i], cache[i]);
			model.projectToScreenPoint(cache[i], cache[i]);
		}
		
		// depth sort the faces before drawing them
		if ((this.renderFlags & 1) != 0) {
			// for sorting purposes, keep a linear chain of the polys that we wish to sort
			for (i = 0 ; i < itemCount ; i++) {
				ItemStack key = branch.slots[i];
				model.projectFixed(key.center, this.edgeVertexA);
				// Depth is the negated camera-space z of the face centre.
				key.depth = -this.edgeVertexA.z;
				this.pendingFaces[this.pendingCount] = key;
				this.pendingCount++;
			}
			// give the sentinel faces the extreme depths
			if(null != this.frontFace)
				this.frontFace.depth = Integer.MAX_VALUE;
			if(null != this.backFace)
				this.backFace.depth = Integer.MIN_VALUE;
			// The sentinel depths are set after the loop so that they override the computed ones.
			TrigMath.sortItems(0, this.pendingCount - 1, this.pendingFaces);
			// draw all polys in the waiting chain to the pixel buffer that we loaded
			for (i = 0 ; i < this.pendingCount ; i++) {
				this.drawPolygon((ItemStack) this.pendingFaces[i]);
				// Entries are cleared so the buffer holds no face references between frames.
				this.pendingFaces[i] = null;
			}
			this.pendingCount = 0;
		} else {
			// draw the faces in scene order
			for (i = 0 ; i < itemCount ; i++) {
				this.drawPolygon(branch.slots[i]);
			}
		}
	}
	
	/*
	 * Clips every triangle of the face against the near plane, projects the result and rasterizes it
	 * as one or two triangles into the local pixel buffer. Afterwards the sprites of the face are drawn,
	 * unless flag 4 is set.
	 */
	private final void drawPolygon(ItemStack item) {
		Vector3[] points = item.scene.source.points;
		Triplet[] records = item.scene.source.records;
		ShortArray ids = item.ids;
		Binding binding = item.material;
		Bitmap bitmap = item.material.request;
		int v_COUNT = ids.size();
		short[] ix = SoftRasterizer.faceIndices;
		short[] iu = SoftRasterizer.faceUvIndices;
		
		// use the override texture if requested
		if ((this.renderFlags & 2) != 0) {
			bitmap = this.overrideTexture.request;
		}
		
		ShortPair[] mappings = binding.listener.items;
		for (int fill = 0 ; fill < v_COUNT ; fill += 3) {
			int spanCount = 0;
			int clipped = 0;
			// retrieve the proper faces and vertices along with mappings
			System.arraycopy(ids.values, fill, ix, 0, 3);
			System.arraycopy(binding.target.values, fill, iu, 0, 3);
			// clip every edge of the triangle against the near plane
			for (int edge = 0, edge2 = 0; edge < 3; edge++) {
				if ((edge2 = edge + 1) >= 3) edge2 = 0;
				// An edge crossing the near plane adds an intersection vertex, and its end vertex
				// is kept if it lies in front. A triangle therefore yields 0, 3 or 4 vertices.
				boolean lead = points[ix[edge]].z >= this.frameState.owner.nearPlane;
				boolean trail = points[ix[edge2]].z >= this.frameState.owner.nearPlane;
				// the edge crosses the near plane, add the intersection point
				if(lead != trail) {
					int clipScale = points[ix[edge2]].z - points[ix[edge]].z;
					int clipUnit = (this.frameState.owner.nearPlane - points[ix[edge]].z);
					// renderBranch left the points in screen space, so both ends are projected
					// back to camera space for the interpolation and returned to screen space
					// afterwards.
					this.frameState.owner.projectRef(records[ix[edge]], points[ix[edge]]);
					this.frameState.owner.projectRef(records[ix[edge2]], points[ix[edge2]]);
					// The crossing lies clipUnit/clipScale of the way along the edge from its
					// start.
					int dx = TrigMath.mulDiv(points[ix[edge2]].x - points[ix[edge]].x, clipUnit, clipScale);
					int dy = TrigMath.mulDiv(points[ix[edge2]].y - points[ix[edge]].y, clipUnit, clipScale);
					this.edgeVertexA.x = points[ix[edge]].x  + dx;
					this.edgeVertexA.y = points[ix[edge]].y  + dy;
					this.edgeVertexA.z = this.frameState.owner.nearPlane;
					this.frameState.owner.projectToScreen(this.edgeVertexA, SoftRasterizer.spanVertices[spanCount]);
					this.frameState.owner.projectToScreenPoint(points[ix[edge]], points[ix[edge]]);
					this.frameState.owner.projectToScreenPoint(points[ix[edge2]], points[ix[edge2]]);
					// interpolate the texture mapping at the intersection
					SoftRasterizer.spanMappings[spanCount].second = (short) (mappings[iu[edge]].second + (TrigMath.mulDiv(mappings[iu[edge2]].second - mappings[iu[edge]].second, clipUnit, clipScale)));
					// Marks the triangle as clipped; drawTexturedSpan then moves every left edge
					// one pixel to the left.
					clipped = 1;
					spanCount++;
				}	
				// keep the end vertex if it lies in front of the near plane
				if (trail) {
					SoftRasterizer.spanVertices[spanCount].x = points[ix[edge2]].x;
					SoftRasterizer.spanVertices[spanCount].y = points[ix[edge2]].y;
					SoftRasterizer.spanMappings[spanCount].copyFrom(mappings[iu[edge2]]);
					spanCount++;
				}
			}
			// Zero vertices means the whole triangle lies behind the near plane.
			if (spanCount < 3) continue;
			// draw the first triangle if it touches the clip rect and faces the viewer
			if ((SoftRasterizer.spanVertices[0].x >= this.clip.x || SoftRasterizer.spanVertices[1].x >= this.clip.x || SoftRasterizer.spanVertices[2].x >= this.clip.x)
			  && (SoftRasterizer.spanVertices[0].x <= this.clip.right || SoftRasterizer.spanVertices[1].x <= this.clip.right || SoftRasterizer.spanVertices[2].x <= this.clip.right)
			  && (SoftRasterizer.spanVertices[0].y >= this.clip.y || SoftRasterizer.spanVertices[1].y >= this.clip.y || SoftRasterizer.spanVertices[2].y >= this.clip.y)
			  && (SoftRasterizer.spanVertices[0].y <= this.clip.bottom || SoftRasterizer.spanVertices[1].y <= this.clip.bottom || SoftRasterizer.spanVertices[2].y <= this.clip.bottom)
			  && (SoftRasterizer.spanVertices[0].x - SoftRasterizer.spanVertices[1].x) * (SoftRasterizer.spanVertices[2].y - SoftRasterizer.spanVertices[1].y) < (SoftRasterizer.spanVertices[0].y - SoftRasterizer.spanVertices[1].y) * (SoftRasterizer.spanVertices[2].x - SoftRasterizer.spanVertices[1].x)) {
				// The triangle is skipped only when all three vertices lie beyond the same clip
				// edge. The last test culls the opposite winding.
				this.drawTexturedSpan(SoftRasterizer.spanVertices, SoftRasterizer.spanMappings, bitmap, 0, clipped);
			}
			if (spanCount <= 3) continue;
			// the clipped polygon has four vertices: draw the second triangle from the first vertex
			SoftRasterizer.spanVertices[1].copyFrom(SoftRasterizer.spanVertices[0]);
			// Vertex 0 overwrites vertex 1, making the fan triangle 0, 2, 3. This must follow the
			// first draw, which still needs vertex 1. The cull below mirrors the first one.
			if ((SoftRasterizer.spanVertices[1].x < this.clip.x && SoftRasterizer.spanVertices[2].x < this.clip.x && SoftRasterizer.spanVertices[3].x < this.clip.x)
			  || (SoftRasterizer.spanVertices[1].x > this.clip.right && SoftRasterizer.spanVertices[2].x > this.clip.right && SoftRasterizer.spanVertices[3].x > this.clip.right)) continue;
			if ((SoftRasterizer.spanVertices[1].y < this.clip.y && SoftRasterizer.spanVertices[2].y < this.clip.y && SoftRasterizer.spanVertices[3].y < this.clip.y)
			  || (SoftRasterizer.spanVertices[1].y > this.clip.bottom && SoftRasterizer.spanVertices[2].y > this.clip.bottom && SoftRasterizer.spanVertices[3].y > this.clip.bottom)) continue;
			if((SoftRasterizer.spanVertices[1].x - SoftRasterizer.spanVertices[2].x) * (SoftRasterizer.spanVertices[3].y - SoftRasterizer.spanVertices[2].y) >= (SoftRasterizer.spanVertices[1].y - SoftRasterizer.spanVertices[2].y) * (SoftRasterizer.spanVertices[3].x - SoftRasterizer.spanVertices[2].x)) continue;
			SoftRasterizer.spanMappings[1].copyFrom(SoftRasterizer.spanMappings[0]);
			this.drawTexturedSpan(SoftRasterizer.spanVertices, SoftRasterizer.spanMappings, bitmap, 1, clipped);
		}
		
		// draw the sprites of this face
		if (null != item.stack && (this.renderFlags & 4) == 0) {
			Point2 pv = SoftRasterizer.splitLeft;
			Point2 pv2 = SoftRasterizer.splitRight;
			int x_SCALE = 0, y_SCALE = 0;
			int stackSize = item.spriteCount;
			Viewpoint vp;
			Camera model = this.frameState.owner;
			// project the sprites with the near plane moved to the focal length
			int previousNear = model.nearPlane;
			// Sprites project with the near plane at the focal length. The old value is restored
			// at the end, so no exit may skip that.
			model.nearPlane = model.focalLength;
			for(int n = 0 ; n < stackSize ; n++) {
				vp = item.stack[n];
				model.projectFixed(vp.position, vp.target);
				// This depth feeds the optional sort of the sprite stack.
				vp.depth = -vp.target.z;
			}
			if ('\0' < model.getOrthoFlag()) {
				// sprites are sized from their width and centred on their position
				for(int n = 0 ; n < stackSize ; n++) {
					vp = item.stack[n];
					if (!model.projectToScreen(vp.target, pv)) {
						continue;
					}
					SoftRasterizer.edgeVertexA.copyFrom(vp.position);
					SoftRasterizer.edgeVertexA.y += vp.scaleX;
					model.projectFixed(SoftRasterizer.edgeVertexA, SoftRasterizer.edgeVertexA);
					if (!model.projectToScreen(SoftRasterizer.edgeVertexA, pv2)) {
						continue;
					}
					// The screen height of the raised point sets the width, and the height keeps
					// the sprite's aspect. scaleX 16, scaleY 32 and 10 pixels give 10 by 20.
					// scaleX must be non-zero.
					x_SCALE = (short) (pv.y - pv2.y + 1);
					y_SCALE = (short) (vp.scaleY * x_SCALE / vp.scaleX);
					if(x_SCALE <= 0 || y_SCALE <= 0) {
						continue;
					}
					// Centres the sprite on its projected point.
					pv.x -= (x_SCALE >> 1);
					pv.y -= (y_SCALE >> 1);
					this.drawSprite(vp, pv, (short) x_SCALE, (short) y_SCALE);
				}
			} else {
				if (item.sortSprites) {
					TrigMath.sortItems(0, stackSize - 1, item.stack);
				}
				for(int n = 0 ; n < stackSize ; n++) {
					vp = item.stack[n];
					if (!model.projectToScreen(vp.target, pv)) {
						continue;
					}
					if (vp.visible) {
						SoftRasterizer.edgeVertexA.copyFrom(vp.position);
						SoftRasterizer.edgeVertexA.y += vp.scaleY;
						model.projectFixed(SoftRasterizer.edgeVertexA, SoftRasterizer.edgeVertexA);
						if (!model.projectToScreen(SoftRasterizer.edgeVertexA, pv2)) {
							continue;
						}
						y_SCALE = (short) (pv.y - pv2.y + 1);
						if (y_SCALE <= 0) {
							continue;
						}
						x_SCALE = (short) (vp.scaleX * y_SCALE / vp.scaleY);
						if (x_SCALE <= 0) {
							continue;
						}
					}
					else {
						SoftRasterizer.edgeVertexA.copyFrom(vp.position);
						SoftRasterizer.edgeVertexA.y += vp.scaleX;
						model.projectFixed(SoftRasterizer.edgeVertexA, SoftRasterizer.edgeVertexA);
						if (!model.projectToScreen(SoftRasterizer.edgeVertexA, pv2)) {
							continue;
						}
						x_SCALE = (short) (pv.y - pv2.y + 1);
						if (x_SCALE <= 0) {
							continue;
						}
						y_SCALE = (short) (vp.scaleY * x_SCALE / vp.scaleX);
						if (y_SCALE <= 0) {
							continue;
						}
					}
					// size holds the anchor as a percentage of the sprite. 50 with a width of 40
					// moves it 20 pixels left, centring it.
					pv.x -= (x_SCALE * vp.size.first) / 100;
					pv.y -= (y_SCALE * vp.size.second) / 100;
					// if this sprite is completely off the screen then do not draw it
					if (((pv.x < model.anchor.x && pv.x + x_SCALE < model.anchor.x) || (pv.x > model.anchor.right && pv.x - x_SCALE > model.anchor.right))) {
						continue;
					}
					this.drawSprite(vp, pv, (short) x_SCALE, (short) y_SCALE);
				}
			}
			model.nearPlane = previousNear;
		}
	}
	
	/*
	 * Rasterizes the triangle starting at the given offset in the vertex and mapping buffers. The
	 * vertices are rotated so that the topmost comes first, then every scanline within the clip rect
	 * is walked between its left and right edge and textured from the bitmap. The last parameter is
	 * subtracted from the left edge of every scanline.
	 */
	private final void drawTexturedSpan(Point2[] vs, ShortPair[] sp, Bitmap t, int offset, int horizon) {
		int cursor = 0;
		int leading = 0;
		// vertex positions of the triangle
		int va_x = vs[offset].x;
		int va_y = vs[offset].y;
		int vb_x = vs[offset+1].x;
		int vb_y = vs[offset+1].y;
		int vc_x = vs[offset+2].x;
		int vc_y = vs[offset+2].y;
		int borderStart = 0;
		int borderEnd = 0;
		
		// texture dimensions, per-vertex texture offsets and the masks for the texel lookup
		byte[] texels = t.pixels;
		short width = t.width;
		short height = t.height;
		// Vertex coordinates use 256 per full texture height. Scaling by the negated area and
		// masking with vp_b_v gives a row counted down from the wrap. With 64 by 32 texels, a
		// second of 8 gives row 31.
		int bw = width * (-height);
		int vp_a_u = sp[offset].second * bw;
		int vp_b_u = sp[offset+1].second * bw;
		int vp_c_u = sp[offset+2].second * bw;
		// Masks for the column and the row offset, with 8 fraction bits. Wrapping only works for
		// power-of-two width and height.
		int vp_a_v = (width - 1) << 8;
		int vp_b_v = ((width) * (height - 1)) << 8;
		
		// rotate the vertices so that the topmost one comes first
		if (vb_y < va_y && vb_y <= vc_y) {
			cursor = va_y; va_y = vb_y; vb_y = vc_y; vc_y = cursor;
			cursor = va_x; va_x = vb_x; vb_x = vc_x; vc_x = cursor;
			cursor = vp_a_u; vp_a_u = vp_b_u; vp_b_u = vp_c_u; vp_c_u = cursor;
		} else if (vc_y < va_y && vc_y <= vb_y) {
			cursor = va_y; va_y = vc_y; vc_y = vb_y; vb_y = cursor;
			cursor = va_x; va_x = vc_x; vc_x = vb_x; vb_x = cursor;
			cursor = vp_a_u; vp_a_u = vp_c_u; vp_c_u = vp_b_u; vp_b_u = cursor;
		}
		
		// walk the scanlines of the triangle that lie within the clip rect
		int endLine = (vb_y > vc_y) ? vb_y : vc_y;
		int startLine = va_y;
		// Lines above the clip are skipped, but interpolation still measures from the original top
		// vertex.
		if (va_y < this.clip.y) {
			startLine = this.clip.y;
		}
		if (endLine > this.clip.bottom) {
			endLine = this.clip.bottom;
		}
		for (int dx = 0, dx2 = 0, ui = 0, ustart = 0, uend = 0, edge_u = 0; startLine <= endLine; startLine++) {
			borderStart = va_x;
			ustart = vp_a_u;
			// When vb is above vc, one border runs from a to c and the other from a to b, then b
			// to c. Otherwise one runs from a to c, then c to b, and the other from a to b. Equal
			// y values skip the division.
			if (vb_y < vc_y) {
				if (vc_y != va_y) {
					dx = (vc_x - va_x) * (startLine - va_y);
					borderStart += (dx / (vc_y - va_y));
					dx2 = (vp_c_u - vp_a_u) * (startLine - va_y);
					ustart += (dx2 / (vc_y - va_y));
				}
				// assign end
				if (startLine >= vb_y) {
					borderEnd = vb_x;
					uend = vp_b_u;
					if (vc_y != vb_y) {
						dx = (vc_x - vb_x) * (startLine - vb_y);
						borderEnd += (dx / (vc_y - vb_y));
						dx2 = (vp_c_u - vp_b_u) * (startLine - vb_y);
						uend += (dx2 / (vc_y - vb_y));
					}
				} else {
					borderEnd = va_x;
					uend = vp_a_u;
					if (vb_y != va_y) {
						dx = (vb_x - va_x) * (startLine - va_y);
						borderEnd += (dx / (vb_y - va_y));
						dx2 = (vp_b_u - vp_a_u) * (startLine - va_y);
						uend += (dx2 / (vb_y - va_y));
					}
				}
			} else {
				if (startLine < vc_y) {
					if (vc_y != va_y) {
						dx = (vc_x - va_x) * (startLine - va_y);
						borderStart += (dx / (vc_y - va_y));
						dx2 = (vp_c_u - vp_a_u) * (startLine - va_y);
						ustart += (dx2 / (vc_y - va_y));
					}
				} else {
					borderStart = vc_x;
					ustart = vp_c_u;
					if (vb_y != vc_y) {
						dx = (vb_x - vc_x) * (startLine - vc_y);
						borderStart += (dx / (vb_y - vc_y));
						dx2 = (vp_b_u - vp_c_u) * (startLine - vc_y);
						ustart += (dx2 / (vb_y - vc_y));
					}
				}
				// assign ending border
				borderEnd = va_x;
				uend = vp_a_u;
				if (vb_y != va_y) {
				dx = (vb_x - va_x) * (startLine - va_y);
				borderEnd += (dx / (vb_y - va_y));
				dx2 = (vp_b_u - vp_a_u) * (startLine - va_y);
				uend += (dx2 / (vb_y - va_y));
				}
			}
			edge_u = uend;
			// horizon is 0 or 1, as passed by drawPolygon.
			borderStart = borderStart - horizon;
			
			// skip scanlines that are empty or lie outside the clip rect
			if ((borderEnd <= this.clip.x) || (borderStart > this.clip.right) || (borderStart >= borderEnd)) {
				continue;
			}
			
			// texture step per pixel, then clip the scanline horizontally
			int ushift = (edge_u - ustart) / (borderEnd - borderStart);
			int lead_u_part = 0;
			if (borderStart < this.clip.x) {
				// Clipped pixels still advance the column and the row, so the texture stays fixed
				// on screen.
				lead_u_part = 0 + 256 * (this.clip.x - borderStart);
				ustart += ushift * (this.clip.x - borderStart);
				borderStart = this.clip.x;
			}
			if (borderEnd > this.clip.right) {
				// The exclusive end is one past the right edge.
				borderEnd = this.clip.right + 1;
			}

			// fill the scanline, starting the horizontal texture offset at a noise value
			ui = lead_u_part + SoftRasterizer.noiseTable[this.seed & 127];
			this.seed++;
			int line_stride = startLine * this.clip.stride;
			int n = line_stride + borderEnd;
			for (leading = line_stride + borderStart; leading < n; leading++) {
				// Row bits come from ustart and column bits from ui. The index is masked because
				// bytes are signed.
				this.pixels[leading] = this.palette[texels[(ustart & vp_b_v | ui & vp_a_v) >> 8] & 255];
				ui += 256;
				ustart += ushift;
			}
		}
	}
}
