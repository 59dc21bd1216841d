/*
 * Generates ARGB pixel arrays for tiles of one colour whose four corners are softened by partial
 * transparency. Each renderer fills the array with the tile colour, then uses setSymmetricPixels
 * to write graded alpha values into a few pixels near one corner, mirrored to all four.
 * renderBevel makes the corner pixel fully transparent, while renderInset keeps it faint.
 */
package com.obvora.graphics;

public final class BevelFrame {

	// sets the pixel at (x, y) and its mirrored counterparts in the other three corners
	private static void setSymmetricPixels(int x, int y, int width, int height, int[] bitmap, int color)
    {
		// Pixels are row-major, index = x + y*width; with offsets up to 3, width and height of at
		// least 4 keep every index in range.
		int topRow = y*width;
		int rightX = width - x - 1;
		int bottomRow = (height - y - 1)*width;

		bitmap[rightX + bottomRow] = color; /* bottom-right */
		bitmap[x + bottomRow] = color; /* bottom-left */
		bitmap[topRow + rightX] = color; /* top-right */
		bitmap[x + topRow] = color; /* top-left */
    }

	public static int[] renderBevel(int width, int height, int tileColor)
    {
		// The mask after the shift keeps alpha in 0..255 even though >> sign-extends opaque
		// colours.
		int alpha = (tileColor>>24) & 0xff;
		int rgb = tileColor & 0x00ffffff;
        		
		int[] bitmap = new int[width*height];
		
        for (int i=0;i<bitmap.length; i++)
            bitmap[i]=tileColor;
        
        setSymmetricPixels(0, 0, width, height, bitmap, 0x00000000);
        // Alpha is scaled by integer arithmetic: for an opaque tile the pixels next to the corner
        // get 33, the next ones 168, then 240, and the diagonal pixel (1,1) gets 235.
        int color = rgb | (alpha*33/255 << 24);
        setSymmetricPixels(1, 0, width, height, bitmap, color);
        setSymmetricPixels(0, 1, width, height, bitmap, color);
        color = rgb | (alpha*168/255 << 24);
        setSymmetricPixels(2, 0, width, height, bitmap, color);
        setSymmetricPixels(0, 2, width, height, bitmap, color);
        color = rgb | (alpha*240/255 << 24);
        setSymmetricPixels(3, 0, width, height, bitmap, color);
        setSymmetricPixels(0, 3, width, height, bitmap, color);
        setSymmetricPixels(1, 1, width, height, bitmap, rgb | (alpha*235/255 << 24));
        
        return bitmap;
    }


	public static int[] renderInset(int width, int height, int tileColor)
    {
		int alpha = (tileColor>>24) & 0xff;
		int rgb = tileColor & 0x00ffffff;
        		
		int[] bitmap = new int[width*height];
		
        for (int i=0;i<bitmap.length; i++)
            bitmap[i]=tileColor;
                
        // For an opaque tile the inset corner gets alpha 26, its neighbours 135 and the next
        // pixels 235.
        setSymmetricPixels(0, 0, width, height, bitmap, rgb | (alpha*26/255 << 24));
        int color = rgb | (alpha*135/255 << 24);
        setSymmetricPixels(1, 0, width, height, bitmap, color);
        setSymmetricPixels(0, 1, width, height, bitmap, color);
        color = rgb | (alpha*235/255 << 24);
        setSymmetricPixels(2, 0, width, height, bitmap, color);
        setSymmetricPixels(0, 2, width, height, bitmap, color);
        
        return bitmap;
    }
}
