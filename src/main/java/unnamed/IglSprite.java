package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet whose frames are laid out in a grid of columns inside the region set by offsets;
 * offsetX and offsetY are the anchor.
 */
public final class IglSprite extends Asset {
    private Picture image;
    public short frameWidth;
    public short frameHeight;
    private short[] offsets;
    private short animCount;
    private Entry[] animations;
    private short columns;
    public int offsetX;
    public int offsetY;

    public static final class Entry {
        public String name;
        public int duration;
        public short count;
        public short[] frames;
    }

    public final void draw(Graphics graphics, int x, int y, int frame) {
        // Frame index to grid cell. With frameWidth 16, columns 4 and offsets[0] 0, frame 6 is
        // column 2, row 1, so srcX = 32.
        int srcX = this.frameWidth * (frame % this.columns) + this.offsets[0];
        int srcY = this.frameHeight * (frame / this.columns) + this.offsets[1];

        // Subtracting the anchor places the anchor point, not the frame's corner, at x and y.
        this.image.drawClipped(
                graphics,
                x - this.offsetX,
                y - this.offsetY,
                this.frameWidth,
                this.frameHeight,
                srcX,
                srcY
        );
    }

    /**
     * Loads animation script
     * @param script animation script
     * @return animation reader or null if it fails
     */
    public final TextTyper loadAnimation(String script) {
        TextTyper reader = new TextTyper(this);
        if (!reader.init(script)) {
            return null;
        }

        return reader;
    }

    /**
     * Searches animation
     * @param name animation name
     * @return animation or null if none matches
     */
    public final IglSprite.Entry findAnimation(String name) {
        // Linear scan; the first entry whose name matches wins.
        for (int i = 0; i < this.animCount; i++) {
            if (this.animations[i].name.equals(name)) {
                return this.animations[i];
            }
        }

        return null;
    }

    /**
     * Builds and returns a new sprite; this instance is left unchanged. Layout is "IGL", a kind
     * byte, a version byte and a name-length byte, then the image name. Six big-endian shorts
     * follow (frame size, four offsets), then an animation count byte and the entries.
     */
    public final Asset load(byte[] data, String basePath) {
        byte byteSize = 1;
        byte formatOffset = 4;
        byte magicLength = 3;

        String magic = new String(data, 0, magicLength);

        if (!magic.equals("IGL")) {
            System.out.println("not an IGL file");
            return null;
        }

        if (data[magicLength] != ResourceCache.KIND_SCENE.intValue()) {
            System.out.println("iglSprite: not a valid sprite image");
            return null;
        }

        IglSprite sprite = new IglSprite();
        // Starts at 6, just past the name-length byte at 5.
        int pos = 5 + byteSize;
        byte nameLength = data[5];
        String imageName = new String(data, 5 + byteSize, nameLength);

        String imagePath = new StringBuffer().append(basePath).append("/").append(imageName)
                .toString();

        pos += nameLength;
        sprite.image = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, imagePath);

        if (sprite.image == null) {
            System.out.println("the image doesn't exist");
            return null;
        }

        sprite.frameWidth = PakStore.readShort(data, pos);
        pos += 2;
        sprite.frameHeight = PakStore.readShort(data, pos);
        pos += 2;
        sprite.offsets[0] = PakStore.readShort(data, pos);
        pos += 2;
        sprite.offsets[1] = PakStore.readShort(data, pos);
        pos += 2;
        sprite.offsets[2] = PakStore.readShort(data, pos);
        pos += 2;
        sprite.offsets[3] = PakStore.readShort(data, pos);
        pos += 2;
        // Region width over frame width; 64 / 16 gives 4 columns. A frameWidth of 0 throws
        // ArithmeticException.
        sprite.columns = (short) (sprite.offsets[2] / sprite.frameWidth);
        // Counts and lengths are signed single bytes, so values above 127 read as negative.
        sprite.animCount = PakStore.readByte(data, pos++);

        int j;
        if (sprite.animCount > 0) {
            sprite.animations = new IglSprite.Entry[sprite.animCount];
            for (int i = 0; i < sprite.animCount; ++i) {
                sprite.animations[i] = new IglSprite.Entry();
                IglSprite.Entry entry = sprite.animations[i];
                short entryNameLength = PakStore.readByte(data, pos++);
                entry.name = new String(data, pos, entryNameLength);
                pos += entryNameLength;
                entry.duration = PakStore.readShort(data, pos);
                pos += 2;
                entry.count = PakStore.readByte(data, pos++);
                entry.frames = new short[entry.count];
                for (j = 0; j < entry.count; ++j) {
                    // Each frame index is stored in one signed byte.
                    entry.frames[j] = PakStore.readByte(data,
                            pos++);
                }
            }
        }

        // newer formats carry the anchor as a percentage of the frame size
        if (data[formatOffset] > 1) {
            // The & 0xff reads the percentage unsigned; a width of 32 at 50 percent gives an
            // anchor of 16.
            sprite.offsetX = sprite.frameWidth * (PakStore.readByte(data, pos) & 0xff) / 100;

            pos += byteSize;
            sprite.offsetY = sprite.frameHeight * (PakStore.readByte(data, pos) & 0xff) / 100;
        }

        return sprite;
    }

    /**
     * Initializes instance
     */
    public IglSprite() {
        this.offsetX = 0;
        this.offsetY = 0;

        this.offsets = new short[4];
    }
}
