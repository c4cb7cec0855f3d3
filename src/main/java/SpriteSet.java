/*
 * Holds sprite animation data decoded from a binary stream and draws its frames with MIDP
 * graphics. Either load or loadVersioned fills the tables. These are a flat region table that
 * locates rectangles in source images, frames whose parts point into that table, per-frame boxes
 * with horizontally mirrored copies, and actions made of value pairs. draw depends on one of the
 * loaders having run first. It walks one frame's parts, looks up each part's region and paints it
 * relative to a given point, flipping it for the mirror flag or the part's own transform bits.
 * Both loaders close the stream when they finish.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

	/**
	 * Five shorts per region: image index, source x, source y, width and height. Width and height
	 * come from unsigned bytes, so they range from 0 to 255.
	 */
	private short[] regions;

	/**
	 * Indexed by frame. Each part takes four entries: region number, transform bits, then x and y
	 * offsets from the draw position.
	 */
	private short[][] frames;

	/**
	 * Indexed by action. Each item is a pair whose first entry is a short and second a signed
	 * byte, so an action of 3 items holds 6 entries.
	 */
	short[][] actions;

	/**
	 * Item count of each action, stored as a byte, so a count of 200 reads back as -56.
	 */
	byte[] actionLengths;

	/**
	 * Copies of the boxes reflected about x = 0: entries 0 and 2 are swapped and negated, while
	 * entries 1 and 3 are kept.
	 */
	short[][] mirroredBoxes;

	short[][] mirroredAltBoxes;

	/**
	 * Four entries per frame. Entries 0 and 2 form the horizontal pair that mirroring flips.
	 */
	short[][] boxes;

	short[][] altBoxes;

	boolean finished;

	/**
	 * Full-screen size used to reset the clip after an unflipped part is drawn.
	 */
	private static int screenWidth = 240;

	private static int screenHeight = 320;

	/**
	 * Reads the unversioned layout in this order: regions, per-frame boxes, per-frame parts, then
	 * actions. Any exception stops reading silently and leaves the fields partly filled.
	 */
	public final void load(DataInputStream in) {
		try {
			int numOfRegions = in.readUnsignedShort();
			this.regions = new short[numOfRegions * 5];

			for (int i = 0; i < numOfRegions; i++) {
				this.regions[i * 5] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 1] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 2] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 3] = (short) in.readUnsignedByte();
				this.regions[i * 5 + 4] = (short) in.readUnsignedByte();
			}

			int frameCount = in.readUnsignedShort();
			this.frames = new short[frameCount][];
			this.boxes = new short[frameCount][];
			this.altBoxes = new short[frameCount][];
			this.mirroredBoxes = new short[frameCount][];
			this.mirroredAltBoxes = new short[frameCount][];

			int i;
			// All four box arrays are allocated for every frame before any reading, so the read
			// loop and mirror loop can index straight into them.
			for (i = 0; i < frameCount; i++) {
				this.boxes[i] = new short[4];
				this.mirroredBoxes[i] = new short[4];
				this.altBoxes[i] = new short[4];
				this.mirroredAltBoxes[i] = new short[4];
			}

			// The stream stores each frame's two boxes together, boxes before altBoxes, as eight
			// signed shorts per frame.
			for (i = 0; i < frameCount; i++) {
				this.boxes[i][0] = in.readShort();
				this.boxes[i][1] = in.readShort();
				this.boxes[i][2] = in.readShort();
				this.boxes[i][3] = in.readShort();
				this.altBoxes[i][0] = in.readShort();
				this.altBoxes[i][1] = in.readShort();
				this.altBoxes[i][2] = in.readShort();
				this.altBoxes[i][3] = in.readShort();
			}

			// Example: a box whose entries 0 and 2 are -10 and 6 becomes -6 and 10, which is the
			// same span reflected around x = 0.
			for (i = 0; i < this.boxes.length; i++) {
				this.mirroredBoxes[i][0] = (short) -this.boxes[i][2];
				this.mirroredBoxes[i][2] = (short) -this.boxes[i][0];
				this.mirroredBoxes[i][1] = this.boxes[i][1];
				this.mirroredBoxes[i][3] = this.boxes[i][3];
				this.mirroredAltBoxes[i][0] = (short) -this.altBoxes[i][2];
				this.mirroredAltBoxes[i][2] = (short) -this.altBoxes[i][0];
				this.mirroredAltBoxes[i][1] = this.altBoxes[i][1];
				this.mirroredAltBoxes[i][3] = this.altBoxes[i][3];
			}

			for (i = 0; i < frameCount; i++) {
				int partCount = in.readUnsignedByte();
				// Each part takes four shorts, so a byte count of 3 gives a 12-entry array.
				this.frames[i] = new short[partCount << 2];

				for (int j = 0; j < partCount << 2; j++) {
					this.frames[i][j] = in.readShort();
				}
			}

			int actionCount = in.readUnsignedShort();
			this.actionLengths = new byte[actionCount];
			this.actions = new short[actionCount][];

			for (i = 0; i < actionCount; i++) {
				int numOfItems = in.readUnsignedByte();
				this.actionLengths[i] = (byte) numOfItems;
				// Each action item takes two shorts: a short value followed by a signed byte.
				this.actions[i] = new short[numOfItems << 1];

				for (int j = 0; j < numOfItems << 1; j++) {
					if (j % 2 == 0) {
						this.actions[i][j] = in.readShort();
					} else {
						this.actions[i][j] = in.readByte();
					}
				}
			}

			in.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads a byte-packed layout. It starts with a version byte and one skipped byte, then
	 * regions, then each frame's boxes as four signed bytes followed by its parts, then actions.
	 * An exception prints a stack trace and stops reading.
	 */
	public final void loadVersioned(DataInputStream in) {
		try {
			// The version selects which box sets exist and are read from the stream: 1 only boxes,
			// 2 only altBoxes, 3 both.
			byte ver = in.readByte();
			in.readByte();
			int regionCount = in.readUnsignedShort();
			this.regions = new short[regionCount * 5];

			for (int i = 0; i < regionCount; i++) {
				this.regions[i * 5] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 1] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 2] = (short) in.readUnsignedShort();
				this.regions[i * 5 + 3] = (short) in.readUnsignedByte();
				this.regions[i * 5 + 4] = (short) in.readUnsignedByte();
			}

			int frameCount = in.readUnsignedShort();
			this.frames = new short[frameCount][];
			// Box data is buffered as raw bytes during the frame loop and is only widened into the
			// short arrays after all frames are read.
			byte[][] boxBytes = new byte[frameCount][];
			byte[][] altBoxBytes = new byte[frameCount][];
			byte[][] mirroredBoxBytes = new byte[frameCount][];
			byte[][] mirroredAltBoxBytes = new byte[frameCount][];
			switch (ver) {
				case 1:
					this.boxes = new short[frameCount][];
					this.mirroredBoxes = new short[frameCount][];
					boxBytes = new byte[frameCount][];
					mirroredBoxBytes = new byte[frameCount][];
					break;
				case 2:
					this.altBoxes = new short[frameCount][];
					this.mirroredAltBoxes = new short[frameCount][];
					altBoxBytes = new byte[frameCount][];
					mirroredAltBoxBytes = new byte[frameCount][];
					break;
				case 3:
					this.boxes = new short[frameCount][];
					this.altBoxes = new short[frameCount][];
					this.mirroredBoxes = new short[frameCount][];
					this.mirroredAltBoxes = new short[frameCount][];
					boxBytes = new byte[frameCount][];
					altBoxBytes = new byte[frameCount][];
					mirroredBoxBytes = new byte[frameCount][];
					mirroredAltBoxBytes = new byte[frameCount][];
			}

			for (int frame = 0; frame < frameCount; frame++) {
				switch (ver) {
					// Versions 1 to 3 fall through into the default branch so the part list is
					// still read after the boxes.
					case 1:
					case 3:
						this.boxes[frame] = new short[4];
						this.mirroredBoxes[frame] = new short[4];
						boxBytes[frame] = new byte[4];
						mirroredBoxBytes[frame] = new byte[4];
						in.read(boxBytes[frame], 0, 4);
					case 2:
						if (ver != 1) {
							this.altBoxes[frame] = new short[4];
							this.mirroredAltBoxes[frame] = new short[4];
							altBoxBytes[frame] = new byte[4];
							mirroredAltBoxBytes[frame] = new byte[4];
							in.read(altBoxBytes[frame], 0, 4);
						}
					default:
						// In this layout a part's region number is a short, but its transform and
						// both offsets are single signed bytes, so an offset ranges from -128 to
						// 127.
						int partCount = in.readUnsignedByte();
						this.frames[frame] = new short[partCount << 2];

						for (int part = 0; part < partCount << 2; part++) {
							if (part % 4 == 0) {
								this.frames[frame][part] = in.readShort();
							} else {
								this.frames[frame][part] = in.readByte();
							}
						}
				}
			}

			// The action count is read here, before the boxes are widened, because in the stream
			// it directly follows the last frame.
			int actionCount = in.readUnsignedShort();

			int j;
			// A box set that the version leaves out stays null and is skipped.
			for (j = 0; this.boxes != null && j < this.boxes.length; j++) {
				for (int i = 0; i < this.boxes[0].length; i++) {
					// Assigning a byte to a short sign-extends it, so each box keeps its signed
					// value.
					this.boxes[j][i] = boxBytes[j][i];
				}
			}

			for (j = 0; this.mirroredBoxes != null && j < this.mirroredBoxes.length; j++) {
				for (int i = 0; i < this.mirroredBoxes[0].length; i++) {
					this.mirroredBoxes[j][i] = mirroredBoxBytes[j][i];
				}
			}

			for (j = 0; this.altBoxes != null && j < this.altBoxes.length; j++) {
				for (int i = 0; i < this.altBoxes[0].length; i++) {
					this.altBoxes[j][i] = altBoxBytes[j][i];
				}
			}

			for (j = 0; this.mirroredAltBoxes != null && j < this.mirroredAltBoxes.length; j++) {
				for (int i = 0; i < this.mirroredAltBoxes[0].length; i++) {
					this.mirroredAltBoxes[j][i] = mirroredAltBoxBytes[j][i];
				}
			}

			for (j = 0; j < frameCount; j++) {
				if (this.boxes != null) {
					// The byte cast keeps the negated value in byte range, the same range the
					// boxes were read in.
					this.mirroredBoxes[j][0] = (byte) -this.boxes[j][2];
					this.mirroredBoxes[j][2] = (byte) -this.boxes[j][0];
					this.mirroredBoxes[j][1] = this.boxes[j][1];
					this.mirroredBoxes[j][3] = this.boxes[j][3];
				}
				if (this.altBoxes != null) {
					this.mirroredAltBoxes[j][0] = (byte) -this.altBoxes[j][2];
					this.mirroredAltBoxes[j][2] = (byte) -this.altBoxes[j][0];
					this.mirroredAltBoxes[j][1] = this.altBoxes[j][1];
					this.mirroredAltBoxes[j][3] = this.altBoxes[j][3];
				}
			}

			this.actionLengths = new byte[actionCount];
			this.actions = new short[actionCount][];

			for (int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
				int itemCount = in.readUnsignedByte();
				this.actionLengths[actionIndex] = (byte) itemCount;
				this.actions[actionIndex] = new short[itemCount << 1];

				for (int itemIndex = 0; itemIndex < itemCount << 1; itemIndex++) {
					if (itemIndex % 2 == 0) {
						this.actions[actionIndex][itemIndex] = in.readShort();
					} else {
						this.actions[actionIndex][itemIndex] = in.readByte();
					}
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Paints every part of the given frame relative to (_x, _y). When mirror is set, the whole
	 * frame is reflected horizontally about _x. images is indexed by each region's image index.
	 */
	public final void draw(Graphics graphics, Image[] images, int _x, int _y, int frame, boolean mirror, boolean pixelate) {

		short[] fr = this.frames[frame];
		short[] reg = this.regions;

		int frlen = fr.length;
		for (int i = 0; i < frlen; i += 4) {
			// The mask reads the region number as unsigned before it is scaled to a table offset.
			// For example, region 3 starts at entry 15.
			int id = (fr[i] & 0xFFFF) * 5;
			int tr = fr[i + 1] & 0xFF;
			short imageIndex = reg[id];
			short srcX = reg[id + 1];
			short srcY = reg[id + 2];
			short width = reg[id + 3];
			short height = reg[id + 4];
			// Mirroring inverts the part's own horizontal flip bit, so a part that is already
			// flipped is drawn unflipped when the frame is mirrored.
			boolean flipX = mirror ^ (tr & 1) != 0;
			boolean flipY = (tr & 2) != 0;
			// Example with _x 100, part offset 10 and width 20. Unmirrored, the part covers 110 to
			// 130. Mirrored, destx is 90 and the flip shifts xDest to 70, so the part covers 70 to
			// 90, its reflection about x = 100.
			int destx = mirror ? _x - fr[i + 2] : _x + fr[i + 2];
			int desty = _y + fr[i + 3];
			int xDest = destx - (flipX ? width : 0);
			int yDest = desty - (flipY ? height : 0);

			byte paint = 0;
			if (flipX == false && flipY == false) {
				paint = 0;
			} else if (flipX && !flipY) {
				paint = 1;
			} else if (!flipX && flipY) {
				paint = 2;
			} else {
				paint = 3;
			}
			// anchor is always 0, so no offset is ever applied
			int anchor = 0;
			int offsetX = 0;
			int offsetY = 0;
			switch (anchor) {
				case 3:
					offsetX = width >> 1;
					offsetY = height >> 1;
					break;
				case 6:
					offsetY = height >> 1;
					break;
				case 10:
					offsetX = width;
					offsetY = height >> 1;
					break;
				case 17:
					offsetX = width >> 1;
					break;
				case 24:
					offsetX = width;
					break;
				case 33:
					offsetX = width >> 1;
					offsetY = height;
					break;
				case 36:
					offsetY = height;
					break;
				case 40:
					offsetX = width;
					offsetY = height;
			}
			xDest += -offsetX;
			yDest += -offsetY;

			// The clip confines drawing to the part's rectangle. The drawImage branch depends on
			// it to show only the region out of the whole source image.
			graphics.setClip(xDest, yDest, width, height);
			// Remaps the flip code to MIDP Sprite transform constants: horizontal-only becomes 2
			// (TRANS_MIRROR), vertical-only becomes 1 (TRANS_MIRROR_ROT180), and both stays 3
			// (TRANS_ROT180).
			if (paint != 0) {
				if (paint != 2) {
					if (paint == 1) {
						paint = 2;
					}
				} else {
					paint = 1;
				}

				try {
					// An exception from drawRegion skips only this part, and the loop moves on.
					graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, paint, xDest, yDest, 0);
				} catch (Exception e) {
				}
			} else {
				// Shifts the whole source image so the region's top-left corner lands on (xDest,
				// yDest). The clip hides the rest of the image, and then it is reset to the full
				// screen.
				graphics.drawImage(images[imageIndex], xDest - srcX, yDest - srcY, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}

	}

}
