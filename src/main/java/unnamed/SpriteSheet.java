/*
 * Loads a sprite sheet description from a binary stream and draws its frames from one shared
 * image. A frame is a list of parts, and each part names a source rectangle in partRects along
 * with flip flags and an offset. drawFrame places each part relative to an anchor, combining the
 * frame's flip with the part's own flip. drawPart then copies the source rectangle through a
 * temporary clip. load never sets sheetImage, so it must be assigned before drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public short defaultClipX                    = 0;
    public short defaultClipY                    = 0;
    public short defaultClipWidth                = 4000;
    public short defaultClipHeight               = 4000;
    
	public short anchors[];
	public short frameParts[][];
	public int sheetId;
	public short groupCounts[];
	public Image sheetImage;
	public short groupIndices[][];
	public short partRects[];

	public short clipX = defaultClipX;
	public short clipY = defaultClipY;

	/**
	 * Reads fields in a fixed order: a skipped short, the sheet id, a skipped int and string, then
	 * the part rectangles as a count followed by x, y, w, h. Next come each frame's parts as an
	 * unsigned count followed by id, flags, x and y offset, then two skipped four-bytes-per-frame
	 * tables. After that come the groups as a count followed by two shorts per entry, one skipped
	 * byte per group, and four anchor shorts per group.
	 */
	public final void load(DataInputStream dis) throws Exception {
		dis.readShort();
		this.sheetId = dis.readShort();
		dis.readInt();
		dis.readUTF();
		this.partRects = new short[dis.readShort() *4];
		readShortArray(dis, this.partRects, 0, this.partRects.length);
		int num_frames = dis.readShort();
		this.frameParts = new short[num_frames][];
		for (int i = 0; i < num_frames; i++)
        {
           	int num_parts  = dis.readUnsignedShort();
            this.frameParts[i] = new short[num_parts * 4];
            readShortArray(dis, this.frameParts[i], 0, this.frameParts[i].length);
        }		
		// two per-frame byte tables that are skipped
		readBytes(dis, num_frames * 4);
		readBytes(dis, num_frames * 4);

        //read groups
       	int num_groups = dis.readUnsignedShort();
      	this.groupCounts = new short[num_groups];
        this.groupIndices = new short[num_groups][];
        this.anchors = new short[num_groups*4];
        for (int i = 0; i < num_groups; i++)
        {
            int num_entries = dis.readUnsignedShort();
            this.groupCounts[i] = (short)num_entries;
            this.groupIndices[i] = new short[num_entries *2];
            readShortArray(dis, this.groupIndices[i], 0, this.groupIndices[i].length);
        }

		readBytes(dis, num_groups);
		readShortArray(dis, this.anchors, 0, this.anchors.length);
	}
	
	/**
	 * Returns the value of an entry in a group.
	 * @param groupIndex group index
	 * @param subIndex entry index within the group
	 * @return value at specified indexes (-1 if invalid)
	 */
	public final int getGroupValue(int groupIndex, int subIndex) {
		// Entries are stored in pairs and only the first short of each pair is returned, masked as
		// unsigned. A stored -1 therefore comes back as 65535, distinct from the -1 that marks an
		// invalid index.
		if(groupIndex < 0 || groupIndex >= this.groupCounts.length) return -1;
		if(subIndex < 0 || subIndex >= this.groupCounts[groupIndex]) return -1;
		return this.groupIndices[groupIndex][subIndex<<1] & 0xFFFF;
	}
	
	/** Returns the minimum and maximum horizontal extent of a frame. */
	public final int[] getFrameBounds(int frame) {
    	int extent[] = new int[2];

        short[] parts = frameParts[frame];

        // Offsets are taken as absolute values, so a part at -3 counts as being at 3. Parts at
        // offset -3 with width 10 and at offset 5 with width 4 give {3, 13}, and a frame with no
        // parts gives {0, 0}.
        for (int i = 0; i < parts.length; i += 4)
        {
            int partIndex = (parts[i + 0] & 0xFFFF) << 2;
            
            short partW = this.partRects[partIndex +K_PART_W];
            int partX = Math.abs(parts[i + P_OFFX]);

            if(i == 0 ) {
            	extent[0] = partX;
            	extent[1] = partX + partW;
            }
	        	
            if(extent[0] > partX ) extent[0] = partX;
	        	
            if(extent[1] < ( partX + partW ) ) extent[1] = partX + partW;
        }
        return extent;

	}
	
	public final void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
		int partId, flags, px, py, dx, dy;
        boolean partFlipH, partFlipV;
        short partX, partY, partW, partH;

        short[] parts = frameParts[frame];

        clipX = defaultClipX;
        clipY = defaultClipY;
        for (int i = 0; i < parts.length; i += 4)
        {
            partId = (parts[i + P_ID] & 0xFFFF) << 2;
            flags = parts[i + P_FLAG] & 0xFFFF;

            partX = this.partRects[partId + K_PART_X];
            partY = this.partRects[partId + K_PART_Y];

            partW = this.partRects[partId + K_PART_W];
            partH = this.partRects[partId + K_PART_H];

            // A part's flag bit flips it again on top of the frame flip, so a part with bit 0 set
            // in a horizontally flipped frame is drawn unflipped.
            partFlipH = flipH ^ (flags & 0x01) != 0;
            partFlipV = flipV ^ (flags & 0x02) != 0;

            // Flipping the frame mirrors each offset around the anchor, and a part that ends up
            // flipped is shifted back by its size. With x 50, offset 10, width 8 and a horizontal
            // flip, px is 40 and dx is 32, so the part spans 32 to 40, the mirror of 60 to 68.
            px = flipH ? x - parts[i + P_OFFX] : x + parts[i + P_OFFX];
            py = flipV ? y - parts[i + P_OFFY] : y + parts[i + P_OFFY];

            dx = px - (partFlipH ? partW : 0);
            dy = py - (partFlipV ? partH : 0);

            int transformType = getFlipFlags(partFlipH, partFlipV);
            drawPart(g, sheetId, 0, partX, partY, partW, partH, transformType, dx, dy);
        }
	}
	
	/**
	 * Both flips together map to 3 because mirroring both axes equals the 180-degree rotation that
	 * drawPart uses.
	 */
	public static final int getFlipFlags(boolean hflip, boolean vflip) {
        if(hflip == false && vflip == false) {
            return 0;
        }
        else 
        if(hflip == true && vflip == false) {
            return 2;
        }
        else
        if(hflip == false && vflip == true) {
            return 1;
        }
        return 3;
    }
	
	/**
	 * Draws one part of the sheet image.
	 * Transform: 0 none, 1 vertical flip, 2 horizontal flip, 3 rotate 180.
	 */
	public final void drawPart(Graphics g, int sheetId, int frameId, int srcX, int srcY, int width, int height, int transform, int absoluteX, int absoluteY) {
		if (g == null)
        {
            return;
        }

        int finalClipX = g.getClipX();
        int finalClipY = g.getClipY();

        int finalClipW = g.getClipWidth();
        int finalClipH = g.getClipHeight();
        
        int clipXStart = 0;
        int clipYStart = 0;
        int clipXEnd = 0;
        int clipYEnd = 0;
        
        if (transform == 0)
        {
        	// An unflipped part is clipped to where its rectangle overlaps the window that starts
        	// at clipX and clipY. This replaces the caller's clip rather than intersecting it, and
        	// the saved clip is restored at the end.
        	clipXStart = Math.max(absoluteX, clipX);
        	clipYStart = Math.max(absoluteY, clipY);
            clipXEnd = Math.min(absoluteX + width,  clipX + defaultClipWidth) - clipXStart;
            clipYEnd = Math.min(absoluteY + height,  clipY + defaultClipHeight) - clipYStart;
        }
        else
        {
        	clipXStart = clipX;
        	clipYStart = clipY;
           	clipXEnd =   defaultClipWidth;
            clipYEnd =   defaultClipHeight;
        }

        Image img = sheetImage;

        int rotation = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int img_width = 0;
        int img_height = 0;
        if (transform == 0)
        {
            g.setClip(clipXStart, clipYStart, clipXEnd, clipYEnd);
         
        }
        else
        {
            g.setClip( absoluteX,  absoluteY, width, height);
        	g.clipRect( absoluteX,  absoluteY, width, height);
            img_width = sheetImage.getWidth();
            img_height = sheetImage.getHeight();
        }

        switch (transform)
        {
            case 0:
                // The whole sheet is drawn shifted so the source rectangle lands at absoluteX,
                // absoluteY, and the clip hides the rest.
                g.drawImage(img, absoluteX - srcX, absoluteY - srcY, 0);
                break;
            case 1:
                rotation = DirectGraphics.FLIP_VERTICAL;
                // In a vertically flipped image, row srcY moves to img_height - srcY - height, so
                // the image is offset by that amount to bring the source rectangle under the clip.
                // The horizontal cases apply the same rule to x.
                dg.drawImage(img, absoluteX - srcX, absoluteY + srcY + height - img_height, 0, rotation);
                break;
            case 2:
                rotation = DirectGraphics.FLIP_HORIZONTAL;
                dg.drawImage(img, absoluteX + srcX + width - img_width, absoluteY - srcY, 0, rotation);
                break;
            case 3:
                rotation = DirectGraphics.ROTATE_180;
                dg.drawImage(img, absoluteX + srcX + width - img_width, absoluteY + srcY + height - img_height, 0, rotation);
                break;
        }

        
        g.setClip(finalClipX, finalClipY, finalClipW, finalClipH);
	}
	
	/**
     * Reads bytes.
     */
    public final static byte[] readBytes(DataInputStream is, int noBytes) throws Exception {
        byte[] bytes = new byte[noBytes];
        is.read(bytes, 0, noBytes);
        return bytes;
    }
    
    public final static void readShortArray(DataInputStream is, short[] bytes, int index,int noBytes) throws Exception {
        
        // noBytes counts shorts, not bytes, and they are stored from index onward.
        for(int i = 0 ; i < noBytes ; i++ )
        	bytes[i+index] = is.readShort();
    }
	
	
	/**
	 * Offsets within each four-short frame part: id, flags, x offset, y offset. The K_ constants
	 * index x, y, width and height within a partRects record.
	 */
	private static final char P_ID = 0;
    private static final char P_FLAG = 1;
    private static final char P_OFFX = 2;
    private static final char P_OFFY = 3;
    //
    public static final char K_PART_X = 0;
    public static final char K_PART_Y = 1;
    public static final char K_PART_W = 2;
    public static final char K_PART_H = 3;
}
