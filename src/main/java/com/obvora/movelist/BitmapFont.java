package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * A 256-glyph font indexed by character code. Characters above 0xFF are skipped when measuring and
 * drawing.
 */
public final class BitmapFont {
    private final byte[][] glyphs;	// Glyph bounds
    private int[] offsets;	// value -> (offset, ...)
    private int height;		// Height of the font
    private int spacing;
    private short[] glyphData;	// Glyph pixel data
    private Bitmap glyphBitmap;
    private int[] pixelRow;
    private int[] palette;
    
    public BitmapFont() {
	offsets = new int[256];
	glyphs = new byte[256][5];
    }
    
    public static BitmapFont load(InputStream in) throws IOException {
	// The format byte must be 2. Anything else, including end of stream, is rejected.
	if(in.read() != 2) {
	    throw new IOException();
	}
	BitmapFont self = new BitmapFont();
	// Read font metadata
	self.height = (byte)in.read();
	self.spacing = (byte)in.read();
	// Read glyph properties
	byte[][] glyphs = self.glyphs;
	for(int i = 0; i < glyphs.length; ++i) {
	    glyphs[i][0] = (byte)in.read();	// width
	    glyphs[i][1] = (byte)in.read();	// height
	    glyphs[i][2] = (byte)in.read();	// dy
	    glyphs[i][3] = (byte)in.read();	// dx
	    // Advance is width + dx + the extra stored byte + spacing, kept as a byte.
	    glyphs[i][4] = (byte)(glyphs[i][0]+glyphs[i][3]+in.read()+self.spacing); // advance
	}
	// Build glyph offset addressing table
	int[] offsets = self.offsets;
	offsets[0] = 0;
	int maxWidth = 0, area = 0, dataSize = 0;
	for(int i = 0; i < glyphs.length; ++i) {
	    int a = glyphs[i][0]*glyphs[i][1];
	    area += a;
	    if(dataSize < a) {
		dataSize = a;
	    }
	    if(i+1 < glyphs.length) {
		// Running sum of glyph areas. A 5x7 glyph at offset 0 puts the next glyph at 35.
		offsets[i+1] = offsets[i]+a;
	    }
	    if(maxWidth < glyphs[i][0]) {
		maxWidth = glyphs[i][0];
	    }
	}
	// Create a temporary bitmap to use for drawing
	self.pixelRow = new int[dataSize];
	self.glyphBitmap = Bitmap.createBitmap(maxWidth, self.height, Bitmap.Config.ARGB_8888);
	// Read glyph data
	self.glyphData = new short[area];
	for(int i = 0; i < area; ++i) {
	    // Each pixel is a big-endian 16-bit value: the high byte is alpha, the low byte a palette
	    // index.
	    self.glyphData[i] = (short)(((in.read()&0xFF)<<8)|(in.read()&0xFF));
	}
	return self;
    }
    
    /**
     * Generates a pixel palette for text.
     */
    public static int[] buildPalette(int color) {
	int mode2 = 0;
	int cRed = (color>>16)&0xFF;
	int cGreen = (color>>8)&0xFF;
	int cBlue = (color)&0xFF;
	int red, green, blue;
	int[] palette = new int[256];
	for(int i = 0; i < 256; ++i) {
	    // Linear ramp from black to color. Alpha is left at zero and comes from the glyph. For
	    // example, 0xFF8000 at i = 128 gives 0x804000.
	    red = ((cRed-mode2)*i/255) + mode2;
	    green = ((cGreen-mode2)*i/255) + mode2;
	    blue = ((cBlue-mode2)*i/255) + mode2;
	    palette[i] = (red<<16)|(green<<8)|blue;
	}
	return palette;
    }
    
    /**
     * Retrieves the line height for this font.
     */
    public final int getHeight() {
	return height;
    }
    
    /**
     * Computes width of a string.
     */
    public final int measureText(String string) {
	int x = 0;
	for(int i = 0; i < string.length(); ++i) {
	    char c = string.charAt(i);
	    if(c <= 0xFF) {
		x += glyphs[c][4];
	    }
	}
	// The last glyph's spacing is not part of the width. An empty string measures 0.
	if(x > 0) {
	    x -= spacing;
	}
	return x;
    }
    
    /**
     * Computes width of a range.
     */
    public final int measureRange(String text, int offset, int length) {
	// offset + length must stay within text.
	int x = 0;
	for(int i = 0; i < length; ++i) {
	    char c = text.charAt(i+offset);
	    if(c <= 0xFF) {
		x += glyphs[c][4];
	    }
	}
	if(x > 0) {
	    x -= spacing;
	}
	return x;
    }
    
    /**
     * Synchronized because every call shares pixelRow, glyphBitmap and the current palette.
     * setPalette must be called first.
     */
    public synchronized final void drawText(Canvas dc, String text, int x, int y) {
	for(int i = 0; i < text.length(); ++i) {
	    char c = text.charAt(i);
	    if(c <= 0xFF) {
		
		// Look up the glyph
		int offset = offsets[c];
		byte[] glyph = this.glyphs[c];
		short[] branch = this.glyphData;
		int[] data = this.pixelRow;
		int[] palette = this.palette;
		int m = glyph[0]*glyph[1];
		for(int j = 0; j < m; ++j) {
		    // Apply color palette
		    int k = branch[offset+j];
		    data[j] = ((k<<16)&0xFF000000)|palette[k&0xFF];
		}
		
		// Draw glyph at coordinates
		dc.save();
		dc.clipRect(x+glyph[3], y+glyph[2], x+glyph[3]+glyph[0], y+glyph[2]+glyph[1]);
		// Clearing drops pixels left by the previous, possibly larger glyph. The clip keeps only
		// this glyph's box.
		glyphBitmap.eraseColor(0x00000000);
		glyphBitmap.setPixels(data, 0, glyph[0], 0, 0, glyph[0], glyph[1]);
		dc.drawBitmap(glyphBitmap, x+glyph[3], y+glyph[2], null);
		dc.restore();
		
		// Advance to next character
		x += glyph[4];
		
	    }
	}
    }
    
    /**
     * Set rendering palette.
     */
    public final void setPalette(int[] pal) {
	palette = pal;
    }

}
